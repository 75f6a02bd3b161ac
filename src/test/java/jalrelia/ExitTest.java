package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitStoresThePresetsAndStopsTheFetcher() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        phone.openFirstCamera(view);
        view.keyPressed('5');
        Phone.await("the preset to be assigned", () -> TrafficView.getTitle(view).startsWith("5: "));
        phone.command("Exit");
        assertTrue((Boolean) Phone.get(Phone.get(view, "fetcher"), "stopped"));
        RecordStore store = RecordStore.openRecordStore("presets", false);
        byte[] record = store.getRecord(1);
        assertEquals(1, record[0]);
        assertEquals(5, record[1]);
        assertEquals("Cnp-h1", new String(record, 3, record[2]));
    }
}
