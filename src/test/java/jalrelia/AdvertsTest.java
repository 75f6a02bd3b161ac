package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import jalrelia.advert.Advert;
import jalrelia.advert.AdvertManager;

public class AdvertsTest {

    @Test
    public void anAdvertFitsThePanelAndItsCommandReportsClicksOrAsksForANumber() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        Object manager = Phone.get(view, "advertManager");
        Phone.await("the first advert", () -> Phone.get(manager, "advert") != null);
        phone.openFirstCamera(view);
        Advert advert = TrafficView.getAdvert(view);
        Image image = advert.getAdvertImage();
        assertEquals(Phone.get(view, "panelWidth"), image.getWidth());
        assertEquals(Phone.get(view, "panelHeight"), image.getHeight());
        assertNotNull(Phone.findCommand(view, "Cafe Corner"));
        phone.command("Cafe Corner");
        phone.awaitLog("advert click: id 101");

        // The next advert has no link, so its command asks for a phone number.
        phone.openNextCamera(view, "Cnp-h2");
        phone.command("Tyre Shop");
        Phone.await("the number form", () -> phone.current().getClass() == Form.class);
        Form form = (Form) phone.current();
        phone.command("Ok");
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Please enter your cellphone number"));
        ((TextField) form.get(1)).setString("5550123");
        phone.command("Ok");
        phone.awaitLog("advert click: id 102, send details to 5550123");
        assertEquals("5550123", Settings.getResource(Settings.MSISDN));
    }

    @Test
    public void askingForTheNextAdvertLeavesTheAdvertFreeForTheMessengersReply() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        AdvertManager manager = (AdvertManager) Phone.get(view, "advertManager");
        Thread ui = new Thread(manager::getAdvert);
        MonitorInfo[] held;
        // The messenger calls onEnd, which takes the manager's lock, under its own lock: the view
        // must not wait for the messenger while it holds the manager's lock.
        synchronized (phone.midlet.getMessanger()) {
            ui.start();
            Phone.await("the view to wait for the messenger", () -> ui.getState() == Thread.State.BLOCKED);
            held = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] { ui.getId() }, true, false)[0].getLockedMonitors();
        }
        ui.join();
        for (MonitorInfo monitor : held)
            assertNotEquals(System.identityHashCode(manager), monitor.getIdentityHashCode());
    }
}
