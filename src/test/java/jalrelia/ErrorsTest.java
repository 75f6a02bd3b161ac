package jalrelia;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ErrorsTest {

    @Test
    public void anUnreachableServerShowsTheErrorAndResumeReturnsToTheTopList() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
        // The top list asks for itself again: the server goes once that reply is read.
        phone.awaitLog("request=1");
        Object connector = Phone.get(Phone.get(view, "fetcher"), "connector");
        Phone.await("the fetcher to be idle", () -> Phone.get(connector, "connection") == null);
        int port = phone.server.getPort();
        phone.server.stop();
        phone.command("Select");
        Phone.await("the error screen", () -> TrafficView.getMode(view) == 5);
        assertNotNull(Phone.findCommand(view, "Exit"));
        assertNotNull(Phone.findCommand(view, "Resume"));

        phone.start("2.1.2", false, port);
        phone.command("Resume");
        phone.awaitList(view, "Gtop");
    }
}
