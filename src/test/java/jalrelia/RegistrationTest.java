package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RegistrationTest {

    @Test
    public void askMeLaterStoresTheKeyAndApnButNotRegisteredThenChecksForUpdates() throws Exception {
        Phone phone = Phone.boot();
        phone.await(RegistrationScreen.class);
        phone.command("Continue");
        phone.awaitLog("update_handler.php?action=update_available");
        String key = Settings.getResource(Settings.LICENSE_KEY);
        assertEquals(1, phone.countLog("registered key " + key + " "));
        assertEquals(1, phone.countLog("action=update_available&key=" + key + "&"));
        assertEquals("0", Settings.getResource(Settings.APN));
        assertNotEquals("1", Settings.getResource(Settings.REGISTERED));
    }

    @Test
    public void registerNowSendsTheAnswersAndMarksTheInstallRegistered() throws Exception {
        Phone phone = Phone.boot();
        RegistrationScreen form = answer(phone, "98101");
        phone.command("Continue");
        phone.awaitLog("update_available");
        assertEquals(1, phone.countLog("register&did=1001&v=2.1.2&a=2&s=F&z=98101"));
        assertEquals("1", Settings.getResource(Settings.REGISTERED));
        assertEquals(4, form.size());
    }

    @Test
    public void aMissingAnswerShowsTheAlertAndSendsNothing() throws Exception {
        Phone phone = Phone.boot();
        answer(phone, " ");
        phone.command("Continue");
        assertEquals("Missing data:", phone.await(Alert.class).getTitle());
        phone.command("Ok");
        phone.await(RegistrationScreen.class);
        assertEquals(0, phone.countLog("ota_handler"));
    }

    @Test
    public void aServerUnreachableOnEveryGatewayEndsInFailedToConnect() throws Exception {
        Phone phone = Phone.boot();
        phone.await(RegistrationScreen.class);
        phone.server.stop();
        phone.command("Continue");
        Phone.await("the failure alert", () -> phone.current() instanceof Alert);
        assertEquals("Failed to connect", phone.current().getTitle());
        assertEquals(RegistrationScreen.NETWORK_GATEWAYS.length,
                ((RegistrationScreen) Phone.get(phone.midlet, "registrationScreen")).currentGateway);
        assertTrue(Settings.getResource(Settings.APN).isEmpty());
    }

    /** Chooses "Register now" and answers age 18-30, Female and the zip code. */
    private static RegistrationScreen answer(Phone phone, String zip) {
        RegistrationScreen form = phone.await(RegistrationScreen.class);
        ChoiceGroup register = (ChoiceGroup) form.get(0);
        register.setSelectedIndex(1, true);
        form.itemStateChanged(register);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
        ((TextField) form.get(3)).setString(zip);
        return form;
    }
}
