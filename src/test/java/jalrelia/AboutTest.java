package jalrelia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndBackReturns() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        phone.command("About");
        Dialog about = phone.await(Dialog.class);
        assertEquals("About", about.getTitle());
        assertEquals("Live Mobile Traffic Cam v2.1.2", ((StringItem) about.get(0)).getText());
        phone.command("Back");
        phone.await(TrafficView.class);
        assertEquals(view, phone.current());
    }
}
