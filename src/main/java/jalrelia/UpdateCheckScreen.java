/*
 * Checks a server for a newer version of the application and drives the user through the result.
 * The constructor builds a query URL from app properties and stored settings, registers the screen
 * as a messenger listener and sends an UpdateRequestMessage, while a timer repaints to animate a
 * "Checking for updates..." line. When the reply arrives, onEnd stops the timer and uses the
 * integer result to set a status text, start the fetcher, offer an Ok download command or open a
 * phone-number form. paint draws either the animation or the status text wrapped by splitToLines,
 * and commandAction handles Ok and Exit.
 */
package jalrelia;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import jalrelia.io.IMessage;
import jalrelia.io.IMessengerListener;
import jalrelia.messages.UpdateDownloadMessage;
import jalrelia.messages.UpdateRequestMessage;

public class UpdateCheckScreen extends Canvas implements CommandListener, IMessengerListener
{

	private JalreLiaMidlet midlet;
	private final String updateMessage;

	private boolean checking = true;
	private String statusText;
	private Image logo = null;
	private final Command okCommand = new Command("Ok", Command.SCREEN, 0);
	private final Timer timer;
	private int dotCount = 3;

	public UpdateCheckScreen(final JalreLiaMidlet aMidlet)
	{
		midlet = aMidlet;
		midlet.setActiveScreen((byte) 2);
		
		logo = Settings.getImage();
		
		updateMessage = 
			"A newer version of " + midlet.getAppProperty("MIDlet-Name") + 
			" is available for download. Please select Ok " +
			"from the menu to accept the download or select Exit " +
			"to exit the application.";

		StringBuffer urlToCheck = new StringBuffer();
		
		urlToCheck.append(midlet.getAppProperty("OTA") + "/update_handler.php?action=update_available");
		urlToCheck.append("&key=" + Settings.getResource(Settings.LICENSE_KEY));
		urlToCheck.append("&version=" + midlet.getAppProperty("MIDlet-Version"));
		
		// Width and height are sent only when no splash image is stored; the height leaves out one
		// small-font line plus one pixel, the strip at the bottom where paint draws the checking
		// text.
		if (!Settings.resourceExists(Settings.SPLASH_IMAGE))
		{
			urlToCheck.append("&w=" + getWidth());
			urlToCheck.append("&h=" + (getHeight() - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 1));
		}
		
		timer = new Timer();
		// Repaints every 400 ms, starting at once, to drive the dot animation. It is started before
		// the send, so that onEnd, which cancels it, always finds it.
		timer.schedule(new TimerTask()
				{
				public final void run()
				{
					repaint();
				}
			}, 0, 400);

		// The listener is added before the message is sent, so a reply delivered to listeners
		// reaches onEnd.
		midlet.getMessanger().addListener(this);
		midlet.getMessanger().sendMessage(new UpdateRequestMessage(urlToCheck.toString()));

		addCommand(new Command("Exit", Command.SCREEN, 2));
		setCommandListener(this);
	}

	public void paint(final Graphics g)
	{
		// Draw background
		g.setColor(0x00efebef);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		if (checking)
		{
			if (logo != null)
			{
				g.drawImage(logo, (getWidth() / 2) - (logo.getWidth() / 2), 0, 0);
			}

			g.setColor(0);

			// The string ends in three dots, so dotCount removes that many of them: 3 shows
			// "Checking for updates", 0 shows all three dots. The decrement below cycles it 3, 2,
			// 1, 0, 3, one step per paint.
			final String text = "Checking for updates...".substring(0, "Checking for updates...".length() - dotCount);

			g.drawString(text,
				1, getHeight() - g.getFont().getHeight(),
				0);

			if (dotCount > 0)
			{
				dotCount--;
			}
			else
			{
				dotCount = 3;
			}
			
			return;
		}

		g.setColor(0);

		// Lines are drawn from the top, one font height apart; a null or empty statusText yields
		// no lines and a blank screen.
		final Vector lines = splitToLines(statusText, ' ', g.getFont(), getWidth());

		for (int i =0;i<lines.size();i++)
		{
			final String line = (String)lines.elementAt(i);

			g.drawString(line, 1, (i* g.getFont().getHeight() + 1), Graphics.TOP | Graphics.LEFT);
		}

	}

	public void onStart(final IMessage aMessage)
	{

	}

	public void onEnd(final IMessage aMessage)
	{
		// The timer is assigned before the request is sent.
		if (timer != null)
		{
			timer.cancel();
		}

		// The message delivered here must be an UpdateRequestMessage, or the cast throws
		// ClassCastException.
		final int result = ((UpdateRequestMessage)aMessage).getResult();

		// Dropped before the result is handled, since the phone-number form below sends another
		// message through the same messenger.
		midlet.getMessanger().dropListener(this);

		checking = false;

		// Results 1 and 3 leave statusText unset because they hand over to the fetcher or to a
		// form; any value outside 0 to 4 gets the same text as 0.
		switch (result)
		{
		case 0:
			statusText = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";
			break;
		case 1:
			midlet.startFetcher();
			break;
		case 2:
			statusText = updateMessage;
			// okCommand is added only for result 2, so the Ok branch of commandAction can run on
			// this screen only after that result.
			addCommand(okCommand);
			break;
		case 3:
			showPhoneNumberForm();
			break;
		case 4:
			statusText = "Your license key is invalid. An SMS will be sent to your phone with installation instructions.";
			break;
		default:
			statusText = "Cannot contact server. Error Code: UPDATE30234. Please try again later.";
			break;
		}

		repaint();
	}


	/**
	 * The field is prefilled with the stored MSISDN and accepts up to 20 numeric characters.
	 */
	private void showPhoneNumberForm()
	{
		
		final Form form = new Form(null);
		
		final StringItem promptItem = new StringItem(null, "To receive an update, please enter your cellphone number to receive an SMS with a link to the update: ");
		final TextField phoneField = new TextField(null, Settings.getResource(Settings.MSISDN), 20, TextField.NUMERIC);
		
		final Command okButton = new Command("Ok", Command.SCREEN, 0);
		final Command cancelButton = new Command("Cancel", Command.SCREEN, 1);
		
		form.append(promptItem);
		final int fieldIndex = form.append(phoneField);
		form.addCommand(okButton);
		form.addCommand(cancelButton);
		
		form.setCommandListener(new CommandListener(){
			
			public final void commandAction(final Command command, final Displayable displayable)
			{
				// Commands are told apart by label; any command not labelled "Ok", either Cancel
				// or the Exit added after a send, ends the application.
				if (command.getLabel().equals("Ok"))
				{
					if ((phoneField.getString() == null) || (phoneField.getString().length() < 1))
					{
						promptItem.setText("To receive an update, please enter a VALID cellphone number to receive an SMS with a link to the update: ");
						return;
					}
					
					final StringBuffer urlToRequest = new StringBuffer();
					urlToRequest.append(midlet.getAppProperty("OTA") + "/update_handler.php?action=download");
					urlToRequest.append("&key=" + Settings.getResource(Settings.LICENSE_KEY));
					urlToRequest.append("&msisdn=" + phoneField.getString().trim());
					
					midlet.getMessanger().sendMessage(new UpdateDownloadMessage(urlToRequest.toString()));
					
					// The trimmed number is saved so that the next time this form opens, it is
					// prefilled.
					Settings.setResource(Settings.MSISDN, phoneField.getString().trim());
					
					promptItem.setText("An SMS has been sent to you with a link to the installation. If you have any problems with the update, please contact technical support on " + midlet.getAppProperty("Support-Number") + " option 0.");
					
					// Removing the field and both commands and adding Exit turns the form into a
					// plain message whose only command reaches the else branch.
					form.delete(fieldIndex);
					form.removeCommand(okButton);
					form.removeCommand(cancelButton);
					form.addCommand(new Command("Exit", Command.SCREEN, 1));
				}
				else
				{
					midlet.destroyApp(true);
				}
				
			}
			
		});
		
		Display.getDisplay(midlet).setCurrent(form);
	}

	public void commandAction(final Command command, final Displayable displayable)
	{
		if (command.getLabel().equals("Ok"))
		{
			try
			{
				final String url = midlet.getAppProperty("OTA") + "/update_handler.php?action=download"
				+ "&key=" + Settings.getResource(Settings.LICENSE_KEY)
				+ "&version=" + midlet.getAppProperty("MIDlet-Version");

				// If the platform cannot handle the URL, it throws ConnectionNotFoundException;
				// the catch then removes Ok so only Exit remains and shows a failure message.
				midlet.platformRequest(url);

				midlet.destroyApp(true);
			}
			catch (final ConnectionNotFoundException e)
			{
				removeCommand(okCommand);
				statusText = "An upgrade to a new version failed. For further"
					+ " support please contact us at " + "800-555-0199 Option 0.";
				repaint();
			}
		}
		else if (command.getLabel().equals("Exit"))
		{
			midlet.destroyApp(true);
		}
	}

	/**
	 * Splits text at each separator, then packs the words greedily into lines, measuring each word
	 * plus a trailing space with the given font. With maxWidth 100 and padded widths 40, 40, 30:
	 * 40 and 80 fit, 80+30 is not below 100, so the line is flushed and 30 starts the next. A word
	 * that fails to fit on an empty line adds an empty line first, and two adjacent separators
	 * give an empty word that is one space wide.
	 */
	public static Vector splitToLines(final String text, final char separator,
		final Font f, final int maxWidth)
	{
		if ((text == null) || text.equals(""))
		{
			return new Vector(0);
		}

		final Vector retVal = new Vector(5);
		final Vector words = new Vector(10);
		StringBuffer lineBuffer = new StringBuffer();
		int lineSize = 0;

		StringBuffer word = new StringBuffer();
		for (int i = 0;i < text.length();i++)
		{
			final char currChar = text.charAt(i);

			if (currChar == separator)
			{
				words.addElement(word.toString());
				word = new StringBuffer();
			}
			else
			{
				word.append(currChar);
			}

		}

		words.addElement(word.toString());

		for (int i =0;i<words.size();i++)
		{
			word = new StringBuffer((String)words.elementAt(i));

			final String padded = word.toString() + ' ';
			final int width = f.stringWidth(padded);

			if (lineSize + width < maxWidth)
			{
				lineBuffer.append(padded);
				lineSize += width;
			}
			else
			{
				retVal.addElement(lineBuffer.toString());
				lineSize = width;

				lineBuffer = new StringBuffer();
				lineBuffer.append(padded);
			}
		}

		retVal.addElement(lineBuffer.toString());

		retVal.trimToSize();

		return retVal;
	}
}
