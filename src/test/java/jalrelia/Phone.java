package jalrelia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.StandInServer;

/**
 * Test helper: the MIDlet booted by MicroEmulator's headless mode in this JVM, with fresh record
 * stores, its JAD pointing at the stand-in server started here on a free port.
 */
public class Phone {
    public StandInServer server;
    public final JalreLiaMidlet midlet;
    private final File keys;

    private Phone(String latest, boolean sms) throws Exception {
        keys = File.createTempFile("keys", ".txt");
        keys.delete();
        start(latest, sms, 0);
        String jad = new String(Files.readAllBytes(new File("jalrelia.jad").toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("jalrelia", ".jad");
        Files.write(file.toPath(), jad.replace(":8471/", ":" + server.getPort() + "/").getBytes(StandardCharsets.UTF_8));
        // A boot ends the MIDlet before it, after the new record stores are made: exit it first,
        // so that its presets stay in its own stores.
        if (MIDletBridge.getCurrentMIDlet() instanceof JalreLiaMidlet)
            ((JalreLiaMidlet) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        Headless.main(new String[] { "--appclassloader", "system", "jalrelia.JalreLiaMidlet", "--propertiesjad", file.getPath() });
        midlet = (JalreLiaMidlet) MIDletBridge.getCurrentMIDlet();
        await("a first screen", () -> current() != null);
    }

    public static Phone boot() throws Exception {
        return new Phone("2.1.2", false);
    }

    public static Phone boot(String latest, boolean sms) throws Exception {
        return new Phone(latest, sms);
    }

    /** Starts the stand-in server, on the given port or (0) a free one. */
    public void start(String latest, boolean sms, int port) throws Exception {
        server = new StandInServer(new File("stubs/standin-data.txt"), keys, latest, sms);
        server.start(port);
    }

    /** Registers with "Ask me later" and waits for the traffic view's top list. */
    public TrafficView toTopList() {
        command("Continue");
        TrafficView view = await(TrafficView.class);
        awaitList(view, "Gtop");
        return view;
    }

    /** Waits until the display has handled what was asked of it so far. */
    public Displayable settle() {
        boolean[] done = { false };
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        await("the display to settle", () -> done[0]);
        return current();
    }

    /** From the top list, opens the first list and its first camera. */
    public VideoFrames openFirstCamera(TrafficView view) {
        command("Select");
        awaitList(view, "Gnp-harbour");
        command("Select");
        return awaitClip(view, "Cnp-h1");
    }

    /** Browses to the next camera and selects it. */
    public VideoFrames openNextCamera(TrafficView view, String cameraId) {
        view.keyPressed(view.getKeyCode(Canvas.RIGHT));
        command("Select");
        return awaitClip(view, cameraId);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public <T> T await(Class<T> type) {
        await("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    public void awaitList(TrafficView view, String id) {
        await("list " + id, () -> {
            Generation list = (Generation) get(view, "currentList");
            return list != null && list.getId().equals(id) && TrafficView.getMode(view) == 1;
        });
    }

    /** Waits for the clip, painting the view as the phone does: a clip is taken up in paint. */
    public VideoFrames awaitClip(TrafficView view, String cameraId) {
        await("a clip of " + cameraId, () -> {
            paint(view);
            VideoFrames clip = (VideoFrames) get(view, "currentVideo");
            return clip != null && clip.getCameraId().equals(cameraId);
        });
        return (VideoFrames) get(view, "currentVideo");
    }

    public void awaitLog(String fragment) {
        await("the server to log " + fragment, () -> countLog(fragment) > 0);
    }

    public int countLog(String fragment) {
        List<String> log = server.getLog();
        return (int) log.stream().filter(line -> line.contains(fragment)).count();
    }

    /** Fires the command of the current screen that has this label, as its listener gets it. */
    public void command(String label) {
        command(current(), label);
    }

    public static void command(Displayable screen, String label) {
        Command command = findCommand(screen, label);
        assertNotNull("command " + label + " on " + screen, command);
        CommandListener listener = (CommandListener) call(screen, Displayable.class, "getCommandListener");
        listener.commandAction(command, screen);
    }

    public static Command findCommand(Displayable screen, String label) {
        for (Object command : (Vector<?>) call(screen, Displayable.class, "getCommands"))
            if (((Command) command).getLabel().equals(label))
                return (Command) command;
        return null;
    }

    /** A key press and its release, a short one. */
    public static void press(TrafficView view, int key) {
        view.keyPressed(key);
        view.keyReleased(key);
    }

    /** Paints the canvas onto an off-screen image. */
    public static Image paint(Canvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        try {
            Method paint = canvas.getClass().getMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas, image.getGraphics());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return image;
    }

    public static Object get(Object object, String name) {
        try {
            for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    if (type.getSuperclass() == null)
                        throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(Object object, Class<?> type, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
