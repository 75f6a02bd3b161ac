package jalrelia;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import jalrelia.io.IMessage;
import jalrelia.io.IMessengerListener;
import jalrelia.messages.RegistrationMessage;

/**
 * A screen for first time users that collects some general information from the
 * users to be registered to the traffic cam server.
 * 
 */
public class RegistrationScreen
    extends Form
    implements CommandListener, IMessengerListener, ItemStateListener {

  /** Reference to the midlet to exit application. */
  private JalreLiaMidlet midlet;

  /** String buffer for the request URL. */
  private StringBuffer requestUrl;

  /** Font to be used... small! :) */
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_SMALL);

  /** Canvas to show the user when registering. */
  private RegistrationProgressCanvas progressCanvas;

  /** Indicates what network gateway we are currently testing. */
  public int currentGateway = 0;

  /** Indicates whether there are more network gateways to try. */
  private boolean hasMoreGateways = false;

  /** Different gateways to use to send. */
  public static final String[] NETWORK_GATEWAYS = {
      "",
      ";WapGatewayIP=153.114.115.100;WapGatewayPort=9203",
      ";WapGatewayAPN=blackberry.net;WapGatewayIP=66.209.11.61;"
          + "WapGatewayPort=9203",
      ";WapGatewayAPN=wap.voicestream.com;WapGatewayIP=216.155.165.50;"
          + "WapGatewayPort=9201",
      ";WapGatewayIP=12.168.70.74;WapGatewayPort=9201" };

  private int popupType = ChoiceGroup.POPUP;

  // Questions to ask the user.

  private final ChoiceGroup registerChoice = new ChoiceGroup(
      "First, tell us a little about yourself:", ChoiceGroup.EXCLUSIVE,
      new String[] { "Ask me later", "Register now" }, null);

  private final ChoiceGroup ageChoice = new ChoiceGroup("Age: ",
      popupType, new String[] { "Please Choose...", "0-18",
          "18-30", "30+" }, null);

  private final ChoiceGroup sexChoice = new ChoiceGroup("Sex: ",
      popupType, new String[] { "Please Choose...", "Male", "Female" },
      null);

  private final TextField zipField = new TextField("Zip code: ", "",
      15, TextField.ANY);

  /** CONSTRUCTOR. */
  public RegistrationScreen(JalreLiaMidlet midlet) {
    // The form has no title.
    super(null);
    this.midlet = midlet;
    // Screen code 1 makes startApp show this form again when the app resumes after a pause.
    this.midlet.setActiveScreen((byte) 1);
    // Registers for onStart/onEnd callbacks. The listener is dropped again after a successful
    // registration or in clean().
    this.midlet.getMessanger().addListener(this);

    // Setup the progressCanvas.
    this.progressCanvas = new RegistrationProgressCanvas();

    // Establish the naming of our request property.
    this.requestUrl = new StringBuffer();
    // The base URL is built once. Each send adds a gateway suffix to toString(), which leaves the
    // buffer itself unchanged. The answers are added later in commandAction.
    this.requestUrl.append(midlet.getAppProperty("OTA")
        + "/ota_handler.php?action=register");
    this.requestUrl.append("&did="
        + midlet.getAppProperty("Download-ID"));
    this.requestUrl.append("&v="
        + midlet.getAppProperty("MIDlet-Version"));
    // getResource gives "" when nothing is stored, so &id is only added once a key has been saved
    // by a successful registration.
    if (Settings.getResource(Settings.LICENSE_KEY).length() > 0) {
      this.requestUrl.append("&id="
          + Settings.getResource(Settings.LICENSE_KEY));
    }

    // Set the layout and font of the form elements.
    this.ageChoice.setLayout(ChoiceGroup.LAYOUT_2
        | ChoiceGroup.LAYOUT_NEWLINE_AFTER
        | ChoiceGroup.LAYOUT_VCENTER
        | ChoiceGroup.LAYOUT_LEFT);
    // setFont applies only to element 0, the "Please Choose..." placeholder.
    this.ageChoice.setFont(0, this.font);
    // Index 0 is the placeholder. commandAction treats index 0 as unanswered.
    this.ageChoice.setSelectedIndex(0, true);

    this.sexChoice.setLayout(ChoiceGroup.LAYOUT_2
        | ChoiceGroup.LAYOUT_NEWLINE_AFTER
        | ChoiceGroup.LAYOUT_VCENTER
        | ChoiceGroup.LAYOUT_LEFT);
    this.sexChoice.setFont(0, this.font);
    this.sexChoice.setSelectedIndex(0, true);

    // The LAYOUT constants are inherited from Item, so the ChoiceGroup names work for a TextField
    // too.
    this.zipField.setLayout(ChoiceGroup.LAYOUT_2
        | ChoiceGroup.LAYOUT_NEWLINE_AFTER
        | ChoiceGroup.LAYOUT_VCENTER
        | ChoiceGroup.LAYOUT_LEFT);

    // "Ask me later" is the default. The questions are only added to the form when
    // itemStateChanged sees "Register now".
    this.registerChoice.setSelectedIndex(0, true);

    this.append(this.registerChoice);
    this.addCommand(new Command("Continue", Command.OK, 1));
    this.addCommand(new Command("Exit", Command.EXIT, 2));
    this.setCommandListener(this);
    this.setItemStateListener(this);
  }

  /** Immediate commandAction method implemented for CommandListener. */
  public void commandAction(Command c, Displayable form) {
    // Continue and Exit are told apart by command type, not by label.
    if (c.getCommandType() == Command.OK) {
      // Answers added by an earlier Continue are cut off, so each request carries them once.
      int answers = this.requestUrl.toString().indexOf("&a=");
      if (answers > 0) {
        this.requestUrl.setLength(answers);
      }
      // User must wish to share a little bit.
      if (this.registerChoice.getSelectedIndex() > 0) {
        // Make sure they either picked an answer or gave one
        if (this.ageChoice.getSelectedIndex() > 0
            && this.sexChoice.getSelectedIndex() > 0
            && this.zipField.getString().trim().length() >= 1) {
          // Set the relevant values.
          this.requestUrl.append("&a="
              + this.ageChoice.getSelectedIndex());
          // Sex is sent as the first letter of its label, e.g. "Female" gives &s=F. Age was sent
          // above as its index, 1 to 3, not as its label.
          this.requestUrl.append("&s="
              + this.sexChoice.getString(
                  this.sexChoice.getSelectedIndex()).charAt(0));
          // The zip is sent trimmed, the same way the non-empty check above tested it.
          this.requestUrl.append("&z="
              + this.zipField.getString().trim());

          // Do the request
          this.progressCanvas.startAnimation();
          // The progress canvas stays on screen until onEnd stops it.
          Display.getDisplay(this.midlet).setCurrent(this.progressCanvas);
          this.sendRegistration();
        }

        // If one is empty, tell the user.
        else {
          // With Alert.FOREVER the alert stays until Ok is pressed. Ok returns to the same form,
          // so answers already entered are kept.
          Alert emptyAlert = new Alert(
              "Missing data:",
              "All fields must be filled before submitting.",
              null, AlertType.INFO);
          emptyAlert.setTimeout(Alert.FOREVER);
          emptyAlert.addCommand(new Command("Ok", Command.OK, 0));
          emptyAlert.setCommandListener(new CommandListener() {
            /** Goes back to the registration form. **/
            public final void commandAction(Command c, Displayable d) {
              Display.getDisplay(
                  RegistrationScreen.this.midlet).setCurrent(
                  RegistrationScreen.this);
            }
          });
          Display.getDisplay(this.midlet).setCurrent(emptyAlert);
        }
      }

      // The user chose not to share any details.
      else {
        // Just do the request
        this.progressCanvas.startAnimation();
        Display.getDisplay(this.midlet).setCurrent(this.progressCanvas);
        this.sendRegistration();
      }
    }

    // Exit application.
    else if (c.getCommandType() == Command.EXIT) {
      // destroyApp saves traffic presets if a traffic view exists, then ends the app.
      this.midlet.destroyApp(true);
    }
  }

  /** Do stuff depending on widget states. */
  public void itemStateChanged(Item currentItem) {

    // Change view.
    if (currentItem instanceof ChoiceGroup
        && currentItem.getLabel().startsWith("First")) {
      // The selection is read before the form is cleared.
      int selected = this.registerChoice.getSelectedIndex();
      // The form is rebuilt from empty so the order is always the register choice first, then the
      // questions.
      while (this.size() > 0) {
        this.delete(0);
      }
      // User want's to register
      if (selected == 1) {
        this.registerChoice.setSelectedIndex(1, true);
        this.append(this.registerChoice);
        this.append(this.ageChoice);
        this.append(this.sexChoice);
        this.append(this.zipField);
      } else {
        this.registerChoice.setSelectedIndex(0, true);
        this.append(this.registerChoice);
      }
    }
  }

  /** Sends the register request to the server. */
  private void sendRegistration() {
    // Only a scan of the gateways below sets the flag again; a stored gateway is tried once.
    this.hasMoreGateways = false;
    // A stored apn is the index of the gateway that worked before, and only that gateway is used.
    // A non-numeric or out-of-range value throws inside the try, and nothing is sent.
    if (Settings.getResource(Settings.APN).length() > 0) {
      try {
        this.midlet.getMessanger().sendMessage(
            new RegistrationMessage(this.requestUrl.toString()
                + RegistrationScreen.NETWORK_GATEWAYS[Integer.parseInt(Settings
                    .getResource(Settings.APN))]));
      } catch (Exception e) {
      }
    } else {

      // Find a gateway to test.
      // Without a stored apn, gateways are tried in array order from currentGateway. Each send
      // moves currentGateway one step past the entry it used.
      if (this.currentGateway < RegistrationScreen.NETWORK_GATEWAYS.length) {
        // Example with five entries: sending index 4 leaves currentGateway at 5. hasMoreGateways
        // stays false, so the next error in onEnd shows the failure alert instead of trying again.
        // The flag is set before the send, since onEnd may run on the messenger thread at once.
        if (this.currentGateway + 1 < RegistrationScreen.NETWORK_GATEWAYS.length) {
          this.hasMoreGateways = true;
        }
        this.midlet.getMessanger().sendMessage(
            new RegistrationMessage(this.requestUrl.toString()
                + RegistrationScreen.NETWORK_GATEWAYS[this.currentGateway++]));
      }
    }
  }

  /** Not used in registration screen. */
  public void onStart(IMessage msg) {
  }

  /** Parse response from the request and try different gateways. */
  public void onEnd(IMessage msg) {
    // The animation is stopped before any branch is taken.
    this.progressCanvas.stopAnimation();

    // If result is an error.
    if (((RegistrationMessage) msg).getErrorMessage() != null
        && ((RegistrationMessage) msg).getErrorMessage().length() > 0) {

      // Try again with a new gateway.
      if (this.hasMoreGateways) {
        // currentGateway was already advanced by the previous send, so this tries the next entry.
        this.progressCanvas.startAnimation();
        this.sendRegistration();
      }

      // We tried all gateways, but something is still wrong, abort...and
      // tell the user.
      else {
        Alert errorAlert = new Alert(
            "Failed to connect",
            "Could not connect to the Internet, "
                + "please check your Internet settings and try again. Error code NET0408RR.",
            null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        errorAlert.addCommand(new Command("Exit", Command.EXIT, 0));
        errorAlert.addCommand(new Command("Retry", Command.SCREEN, 1));
        errorAlert.setCommandListener(new CommandListener() {
          public final void commandAction(Command c, Displayable d) {
            // These alert commands are told apart by label.
            if (c.getLabel().equals("Retry")) {
              // Retry scans the gateways again from the first entry.
              RegistrationScreen.this.currentGateway = 0;
              RegistrationScreen.this.progressCanvas.startAnimation();
              Display.getDisplay(
                  RegistrationScreen.this.midlet).setCurrent(
                  RegistrationScreen.this.progressCanvas);
              RegistrationScreen.this.sendRegistration();
            } else if (c.getLabel().equals("Exit")) {
              RegistrationScreen.this.midlet.destroyApp(true);
            }
          }
        });
        Display.getDisplay(this.midlet).setCurrent(errorAlert);
      }
    }

    // Everything is good...store the license key ...from the server and
    // get on with it.
    else {

      // The gateway is stored only on the first success. currentGateway is one past the entry that
      // worked, e.g. success on index 2 leaves it at 3, and "2" is stored.
      if (Settings.getResource(Settings.APN) == null
          || Settings.getResource(Settings.APN).length() < 1) {
        // Store the apn
        Settings.setResource(Settings.APN, Integer
            .toString(--this.currentGateway));
      }

      // ..id is 0 only if the server had a problem.
      if (((RegistrationMessage) msg).getResult() == 0) {
        // A result of 0 counts as a server-side failure. Retry returns to the form instead of
        // sending again.
        Alert serverProblemAlert = new Alert(
            "Problem when registering",
            "There were some problems when registering. Please try again.",
            null, AlertType.INFO);
        serverProblemAlert.setTimeout(Alert.FOREVER);
        serverProblemAlert.addCommand(new Command("Retry", Command.OK, 0));
        serverProblemAlert.addCommand(new Command("Exit", Command.EXIT, 1));
        serverProblemAlert.setCommandListener(new CommandListener() {
          public final void commandAction(Command c, Displayable d) {
            if (c.getCommandType() == Command.OK) {
              Display.getDisplay(RegistrationScreen.this.midlet)
                  .setCurrent(RegistrationScreen.this);
            } else {
              RegistrationScreen.this.midlet.destroyApp(true);
            }
          }
        });
        Display.getDisplay(this.midlet)
            .setCurrent(serverProblemAlert);
      }

      // Everything is COOL!!
      else {
        // Messenger events stop reaching this screen before it is replaced.
        this.midlet.getMessanger().dropListener(this);
        // With "Ask me later" the flag is not set, so startApp shows this form again on the next
        // launch. The key below is still stored and is then sent as &id.
        if (this.registerChoice.getSelectedIndex() == 1) {
          Settings.setResource(Settings.REGISTERED, "1");
        }

        // The result is stored as a decimal string and is sent back later as &id.
        Settings.setResource(Settings.LICENSE_KEY, Integer
            .toString(((RegistrationMessage) msg).getResult()));
        Display.getDisplay(this.midlet).setCurrent(
            new UpdateCheckScreen(this.midlet));
      }
    }
  }

  /** Drops this screen as a messenger listener. */
  public void clean() {
    this.midlet.getMessanger().dropListener(this);
  }

  /**
   * A progress bar canvas that is displayed when a registration request is
   * being sent to the server.
   */
  final class RegistrationProgressCanvas
      extends Canvas
      implements CommandListener {

    /** How far in the animation we are now. */
    private int animationStep = 3;

    /** Logo to display in the form. */
    private Image splashImage;

    /** Reference to the timer doing the paints. */
    private Timer animationTimer;

    /** CONSTRUCTOR. */
    public RegistrationProgressCanvas() {

      // Set commands to this component and share the love.
      this.addCommand(new Command("Exit", Command.EXIT, 0));
      this.setCommandListener(this);

      // Grab image from settings.
      this.splashImage = Settings.getImage();
    }

    /** Starts the animation timer. */
    public final void startAnimation() {
      // A fresh Timer is created on each start, because a cancelled java.util.Timer cannot be
      // scheduled again.
      this.animationTimer = new Timer();
      // Repaints start at once and repeat every 400 ms. Each paint moves the dots one step, so a
      // full cycle of four frames takes 1.6 s.
      this.animationTimer.schedule(new TimerTask() {
        /** Simply forces a repaint. */
        public final void run() {
          repaint();
        }
      }, 0, 400);
    }

    /** Stopps the timer that iterates the progress bar. */
    public final void stopAnimation() {
      // The timer is null until the first start.
      if (this.animationTimer != null) {
        this.animationTimer.cancel();
      }
    }

    /** Paints the progress bar to the screen. */
    public final void paint(Graphics g) {
      // Clear the background
      g.setColor(0xEFEBEF);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_SMALL));

      // Draw the image centered at the top of the canvas.
      if (this.splashImage != null) {
        // Anchor 0 is the top-left corner. Example: on a 176-pixel-wide canvas a 100-pixel-wide
        // logo is drawn at x = 88 - 50 = 38.
        g.drawImage(this.splashImage,
            (this.getWidth() / 2) - (this.splashImage.getWidth() / 2),
            0, 0);
      }

      // Draw a little text at the bottom of the canvas
      g.setColor(0);
      // animationStep characters are cut from the 14-character text. Step 3 shows "Registering"
      // and step 0 shows all three dots.
      g.drawString("Registering...".substring(0,
          "Registering...".length() - this.animationStep), 1, this
          .getHeight()
          - g.getFont().getHeight(), 0);

      // Step the animation, starting over when it reaches zero.
      this.animationStep = (this.animationStep > 0) ? this.animationStep - 1
          : 3;
    }

    /** Listens for the command not to register. */
    public final void commandAction(Command c, Displayable d) {
      // The timer is cancelled first so its thread stops repainting before the app ends.
      if (this.animationTimer != null) {
        this.animationTimer.cancel();
      }
      RegistrationScreen.this.midlet.destroyApp(true);
    }
  }
}
