package jalrelia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CameraTest {

    @Test
    public void aCameraPlaysItsClipsAndBrowsesToItsNeighbour() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        VideoFrames clip = phone.openFirstCamera(view);
        assertEquals(phone.midlet.getFrameCount(), clip.getFrameCount());
        assertEquals(clip.getFrameCount() * (Integer) Phone.get(view, "panelWidth"), clip.getImage().getWidth());
        assertEquals("Harbour Road at Pier 1", TrafficView.getTitle(view));
        // The clip moves: its task steps through the frames.
        Phone.await("the clip to move", () -> TrafficView.getVideoTask(view).getTick() > 1);
        // Continuous refresh asks for the next clip with this one's cookie.
        phone.awaitLog("to=Cnp-h1&browse=Cnp-h1&frames=4&delay=0.3&quality=35&video=" + clip.getCookie() + "&");

        view.keyPressed(view.getKeyCode(Canvas.RIGHT));
        assertEquals("Browse: Harbour Road at Fish Market", TrafficView.getTitle(view));
        phone.command("Select");
        phone.awaitClip(view, "Cnp-h2");

        phone.command("Camera");
        phone.awaitList(view, "Gnp-harbour");
    }
}
