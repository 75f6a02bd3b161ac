/*
 * Shows a form built from a mixed array of Items, strings and images, with a Back command that
 * returns the display to the screen given at construction. Elements of any other type are skipped,
 * and a null array leaves the form empty.
 */
package jalrelia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class Dialog extends Form implements CommandListener {
    /**
     * Shared by every dialog; commandAction identifies Back by reference.
     */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private Display display = null;
    private Displayable previous = null;
    
    public Dialog(Display display, Displayable previous, String title, Object[] items) {
        super(title);
        this.display = display;
        this.previous = previous;
        
        addCommand(backCommand);
        setCommandListener(this);
        
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Object item = items[i];
                if (item instanceof Item) {
                    append((Item)item);
                } else if (item instanceof String) {
                    append((String)item);
                } else if (item instanceof Image) {
                    append((Image)item);
                }
            }
        }
    }

    public void commandAction(Command c, Displayable arg1) {
        // Other commands are ignored.
        if (c == backCommand) {
            display.setCurrent(previous);
        }
    }
}
