/*
 * Drives the settings screen from the top traffic list. With the first choice group set to entry 1
 * only, OK must store AUTO_RELOAD "0" and TRAVEL_MODE "1". The view then loads the GTravelMode
 * city list, and key '2' followed by Select must open the Southbay top list and post to its city
 * path.
 */
package jalrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void okStoresTheSettingsAndTravelModeOpensACity() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        phone.command("Settings");
        SettingsView settings = phone.await(SettingsView.class);
        ChoiceGroup group = (ChoiceGroup) settings.get(0);
        group.setSelectedIndex(0, false);
        group.setSelectedIndex(1, true);
        phone.command("OK");
        assertEquals("0", Settings.getResource(Settings.AUTO_RELOAD));
        assertEquals("1", Settings.getResource(Settings.TRAVEL_MODE));

        phone.await(TrafficView.class);
        phone.awaitList(view, "GTravelMode");
        Generation cities = (Generation) Phone.get(view, "currentList");
        assertEquals("Southbay", cities.getChildName(1));
        // Southbay sits at child index 1, so the test expects key '2' to pick it.
        view.keyPressed('2');
        phone.command("Select");
        phone.awaitList(view, "Gtop");
        assertEquals("Southbay", ((Generation) Phone.get(view, "currentList")).getTitle());
        assertTrue(phone.countLog("POST /ts/southbay") > 0);
    }
}
