/*
 * Runs the update check after Continue on the registration form and checks each outcome the tests
 * expect. With Phone.boot() it goes on to the traffic view and stores a splash as wide as that
 * view. With boot("2.2.0", false) it reports a newer version and offers Ok. With boot("2.2.0",
 * true) it asks for a phone number, rejects Ok without one, then requests the download by SMS for
 * the stored key. A key stored without being issued must read as invalid.
 */
package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class UpdateCheckTest {

    @Test
    public void theLatestVersionOpensTheTrafficViewAndStoresTheSplash() throws Exception {
        Phone phone = Phone.boot();
        phone.command("Continue");
        TrafficView view = phone.await(TrafficView.class);
        Image splash = Settings.getImage();
        assertNotNull(splash);
        assertEquals(view.getWidth(), splash.getWidth());
        // Exactly one logged request may carry the view's width together with the splash's height,
        // so the check asks once, for a splash that fits the screen.
        assertEquals(1, phone.countLog("&w=" + view.getWidth() + "&h=" + splash.getHeight()));
    }

    @Test
    public void aNewerVersionShowsTheUpdateTextAndOk() throws Exception {
        Phone phone = Phone.boot("2.2.0", false);
        phone.command("Continue");
        UpdateCheckScreen screen = phone.await(UpdateCheckScreen.class);
        Phone.await("the update text", () -> Phone.findCommand(screen, "Ok") != null);
        assertTrue(((String) Phone.get(screen, "statusText")).startsWith("A newer version of JalreLia is available"));
    }

    @Test
    public void anUpdateBySmsAsksForTheNumberThenSendsIt() throws Exception {
        Phone phone = Phone.boot("2.2.0", true);
        phone.command("Continue");
        Phone.await("the phone number form", () -> phone.current().getClass() == Form.class);
        Form form = (Form) phone.current();
        StringItem prompt = (StringItem) form.get(0);
        phone.command("Ok");
        assertTrue(prompt.getText().contains("VALID"));
        ((TextField) form.get(1)).setString("5550100");
        phone.command("Ok");
        phone.awaitLog("SMS to 5550100");
        assertEquals(1, phone.countLog("action=download&key=" + Settings.getResource(Settings.LICENSE_KEY) + "&msisdn=5550100"));
        assertEquals("5550100", Settings.getResource(Settings.MSISDN));
        assertNotNull(Phone.findCommand(form, "Exit"));
    }

    @Test
    public void aKeyTheServerNeverIssuedIsInvalid() throws Exception {
        Phone phone = Phone.boot();
        Settings.setResource(Settings.REGISTERED, "1");
        // 12345 is stored directly, with no registration handing it out.
        Settings.setResource(Settings.LICENSE_KEY, "12345");
        phone.midlet.startApp();
        UpdateCheckScreen screen = phone.await(UpdateCheckScreen.class);
        Phone.await("the answer", () -> Phone.get(screen, "statusText") != null);
        assertTrue(((String) Phone.get(screen, "statusText")).startsWith("Your license key is invalid."));
    }
}
