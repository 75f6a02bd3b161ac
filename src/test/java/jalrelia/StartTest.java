/*
 * Checks which screen startApp shows and that resuming keeps it. An unregistered start shows the
 * registration form with Continue and Exit. After a pause while another screen is current,
 * startApp must bring back that same form object. Once REGISTERED is "1", a start shows the update
 * check, which a pause and resume must also keep.
 */
package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {

    @Test
    public void unregisteredGetsTheFormAndRegisteredTheUpdateCheckAndResumeKeepsTheScreen() throws Exception {
        Phone phone = Phone.boot();
        RegistrationScreen form = phone.await(RegistrationScreen.class);
        assertEquals("First, tell us a little about yourself:", ((ChoiceGroup) form.get(0)).getLabel());
        assertNotNull(Phone.findCommand(form, "Continue"));
        assertNotNull(Phone.findCommand(form, "Exit"));

        pauseElsewhere(phone);
        phone.midlet.startApp();
        assertSame(form, phone.settle());

        // A start with the install registered goes straight to the update check.
        Settings.setResource(Settings.REGISTERED, "1");
        // This start has no pause before it, yet it must still leave the form for the update
        // check.
        phone.midlet.startApp();
        Displayable check = phone.await(UpdateCheckScreen.class);
        pauseElsewhere(phone);
        phone.midlet.startApp();
        assertSame(check, phone.settle());
    }

    /** Pauses the MIDlet while the phone shows another screen. */
    private static void pauseElsewhere(Phone phone) {
        phone.midlet.pauseApp();
        Display.getDisplay(phone.midlet).setCurrent(new Form("elsewhere"));
        // Checking the title makes sure the other form is really current before the MIDlet
        // resumes, so the later assertSame shows that startApp put its own screen back.
        assertEquals("elsewhere", phone.settle().getTitle());
    }
}
