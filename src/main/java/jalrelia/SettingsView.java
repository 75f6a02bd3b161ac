/*
 * Shows a settings form with two checkboxes, continuous refresh and travel mode, each ticked from
 * its stored "1" or "0" value. On OK it writes both flags back, calls the traffic view's
 * setTravelMode only when travel mode changed, then shows the traffic view again and calls its
 * screenComplete.
 */
package jalrelia;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsView extends Form implements CommandListener {
  private static final Command okCommand = new Command("OK", Command.OK, 1);

  private ChoiceGroup settingsGroup = null;
  private Display display = null;
  private TrafficView trafficView = null;

  public SettingsView(Display display, TrafficView trafficView) {
    super("Settings");
    this.display = display;
    this.trafficView = trafficView;
    settingsGroup = new ChoiceGroup(null,
        ChoiceGroup.MULTIPLE);
    settingsGroup.append("Continuous Refresh", null);
    // Position matters: commandAction reads flags[0] as AUTO_RELOAD and flags[1] as TRAVEL_MODE,
    // so the append order must not change.
    settingsGroup.setSelectedIndex(0, Settings
        .getBooleanValue(Settings.getResource(Settings.AUTO_RELOAD)));
    settingsGroup.append("Travel Mode", null);
    settingsGroup.setSelectedIndex(1, Settings
        .getBooleanValue(Settings.getResource(Settings.TRAVEL_MODE)));
    append(settingsGroup);
    addCommand(SettingsView.okCommand);
    setCommandListener(this);
  }

  public void commandAction(Command receivedCommand,
      Displayable displayable) {

    /* handle settings here */

    if (receivedCommand == SettingsView.okCommand) {
      boolean[] flags = new boolean[settingsGroup.size()];

      settingsGroup.getSelectedFlags(flags);
      // Read before the writes below; read afterwards it would always equal flags[1], so
      // setTravelMode would never be called.
      boolean wasTravelMode = Settings.getBooleanValue(Settings
          .getResource(Settings.TRAVEL_MODE));

      Settings.setResource(Settings.AUTO_RELOAD, flags[0]);
      Settings.setResource(Settings.TRAVEL_MODE, flags[1]);

      if (wasTravelMode != flags[1]) {
        this.trafficView.setTravelMode(flags[1]);
      }

      this.display.setCurrent(this.trafficView);
      this.trafficView.screenComplete();
    }
  }
}
