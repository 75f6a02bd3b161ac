package jalrelia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import jalrelia.io.HttpMessenger;
import jalrelia.io.IMessenger;

/**
 * Initial boot class for the Java Traffic Cam project.
 * 
 */
public class JalreLiaMidlet
    extends MIDlet
    implements CommandListener {

  /** Release flag that should be set when posting final versions. */
  public static final String STAMP_RELEASE_FLAG = "TRUE";

  /**
   * Stamp used on final release of the client.
   */
  public static final String STAMP_ABOUT_MESSAGE = "Live Mobile Traffic Cam"
      + " v2.1.2";

  /** Messenger handling the HTTP requests. */
  private IMessenger messenger = null;

  /**
   * How many frames per set to display before flipping the list of each.
   */
  private int frameCount;

  /** Flag indiciating if this client with previously paused or not. */
  private boolean paused = false;

  /** Indicates what screen is displayed when exiting this client. */
  private byte activeScreen = 0;

  // Reference to the diffrent components that gets activated.

  private UpdateCheckScreen updateCheckScreen = null;

  private RegistrationScreen registrationScreen = null;

  private TrafficView trafficView = null;

  /**
   * Notifies the application that it has been created and is being made
   * active. All startup will begin with the first form.
   */
  public void startApp() {

    // Startup from scratch if we are not returning from the minimized state.
    if (!this.paused) {
      // How many frames for every Image set we display.
      long totalMem = Runtime.getRuntime().totalMemory() / 1024;
      // totalMem is in KB. Anything below 1049 KB gives one frame per set, and more gives four,
      // e.g. 2048 KB gives 4.
      this.frameCount = (totalMem < 816) ? 1
          : ((totalMem >= 816 && totalMem < 1049) ? 1 : 4);

      // Message handle to do all the HTTP work.
      this.messenger = new HttpMessenger();
      // The messenger is created and started only on a fresh start. A resume keeps the existing
      // one.
      this.messenger.start();

      // Load settings from persistance storage.
      Settings.loadSettings();

      // Do we show the registration screen or jump right to the auto update?
      if (Settings.getResource(Settings.REGISTERED).equals("1")) {
        // Screens are created lazily and kept, so a resume shows the same instance.
        if (null == this.updateCheckScreen) {
          this.updateCheckScreen = new UpdateCheckScreen(this);
        }

        Display.getDisplay(this).setCurrent(this.updateCheckScreen);
      } else {
        if (null == this.registrationScreen) {
          this.registrationScreen = new RegistrationScreen(this);
        }

        Display.getDisplay(this).setCurrent(this.registrationScreen);
      }
    }

    // Pick up where left off.
    else {
      // Screen codes are 1 for registration, 2 for update check and 3 for the traffic view. Code 0
      // leaves the display as it is.
      this.paused = false;
      if (this.activeScreen == 1) {
        Display.getDisplay(this).setCurrent(this.registrationScreen);
      } else if (this.activeScreen == 2) {
        Display.getDisplay(this).setCurrent(this.updateCheckScreen);
      } else if (this.activeScreen == 3) {
        Display.getDisplay(this).setCurrent(this.trafficView);
      }
    }
  }

  /** Starts the main component of the application. */
  public void startFetcher() {
    // A new TrafficView is created on each call. The midlet listens to its commands, handles Exit
    // itself and forwards the rest.
    this.trafficView = new TrafficView(this);
    this.trafficView.setCommandListener(this);
    Display.getDisplay(this).setCurrent(this.trafficView);
  }

  /**
   * Gives the number of frames to show within each set.
   * 
   * @return Frame count.
   */
  public int getFrameCount() {
    return this.frameCount;
  }

  /**
   * Gives the messenger used to talk to the traffic cam servers.
   * 
   * @return Messenger.
   */
  public IMessenger getMessanger() {
    return this.messenger;
  }

  /**
   * Flag this as paused so that the pause-resume does what we want, not just
   * start :)
   */
  public void pauseApp() {
    this.paused = true;
    // Presets are saved on pause as well as in destroyApp.
    if (this.trafficView != null) {
      this.trafficView.storePresets();
    }
  }

  /** Shutdown all the active components of this client. */
  public void destroyApp(boolean unconditional) {
    if (this.trafficView != null) {
      this.trafficView.storePresets();
      this.trafficView.stop();
    }

    // notifyDestroyed tells the platform the app has ended itself. Exit handlers call destroyApp
    // directly.
    this.notifyDestroyed();
  }

  /** Control the exit command. */
  public void commandAction(Command c, Displayable d) {
    if (null == c) {
      return;
    }

    String label = c.getLabel();
    if (null == label) {
      return;
    }

    // Matching by label means any command labelled "Exit" ends the app, whatever its type.
    if (label.equals("Exit")) {
      this.destroyApp(true);
      return;
    }

    if (null != this.trafficView) {
      this.trafficView.commandAction(c, d);
    }
  }

  /**
   * Which screen is active at present? Mainly used to properly return to the
   * screen when minimizing the client.
   */
  public void setActiveScreen(byte screen) {
    // Uses the same codes startApp checks when resuming: 1, 2 or 3.
    this.activeScreen = screen;
  }
}
