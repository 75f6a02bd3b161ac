package jalrelia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ListsTest {

    @Test
    public void theTopListArrivesAndListsOpenAndGoBack() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        Generation top = (Generation) Phone.get(view, "currentList");
        assertEquals("Northport", top.getTitle());
        assertEquals(2, top.getChildCount());
        assertEquals("Gnp-ring", top.getChildId(1));

        // Select opens the selected list.
        view.keyPressed(view.getKeyCode(Canvas.DOWN));
        phone.command("Select");
        phone.awaitList(view, "Gnp-ring");
        assertEquals(4, ((Generation) Phone.get(view, "currentList")).getChildCount());

        // Back returns to the parent with the list we came from selected.
        top.setSelection(0);
        phone.command("Back");
        phone.awaitList(view, "Gtop");
        assertEquals(1, ((Generation) Phone.get(view, "currentList")).getSelection());

        // A digit key selects its row on press and opens it on release.
        view.keyPressed('1');
        assertEquals(0, ((Generation) Phone.get(view, "currentList")).getSelection());
        view.keyReleased('1');
        phone.awaitList(view, "Gnp-harbour");
    }
}
