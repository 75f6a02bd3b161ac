package jalrelia;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ErrorsTest {

    @Test
    public void anUnreachableServerShowsTheErrorAndResumeReturnsToTheTopList() throws Exception {
        Phone phone = Phone.boot();
        TrafficView view = phone.toTopList();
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
