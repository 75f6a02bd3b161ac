package jalrelia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PresetsTest {

    @Test
    public void holdingADigitAssignsAndPressingItRecalls() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        phone.openFirstCamera(view);
        view.keyPressed('3');
        Phone.await("the preset to be assigned", () -> "3: Harbour Road at Pier 1".equals(TrafficView.getTitle(view)));
        view.keyReleased('3');
        phone.openNextCamera(view, "Cnp-h2");
        Phone.press(view, '3');
        phone.awaitClip(view, "Cnp-h1");

        // On the Presets screen Cancel returns and Select recalls the highlighted slot.
        phone.openNextCamera(view, "Cnp-h2");
        phone.command("Presets");
        assertEquals(2, TrafficView.getMode(view));
        phone.command("Cancel");
        assertEquals(0, TrafficView.getMode(view));
        phone.command("Presets");
        view.keyPressed(view.getKeyCode(Canvas.UP));
        view.keyPressed(view.getKeyCode(Canvas.DOWN));
        phone.command("Select");
        phone.awaitClip(view, "Cnp-h1");

        view.storePresets();
        phone.midlet.startFetcher();
        Phone.await("a new traffic view", () -> phone.current() instanceof TrafficView && phone.current() != view);
        TrafficView next = (TrafficView) phone.current();
        CameraInfo[] presets = (CameraInfo[]) Phone.get(next, "presets");
        assertEquals("Cnp-h1", presets[3].getId());
        assertEquals("Harbour Road at Pier 1", presets[3].getName());
    }
}
