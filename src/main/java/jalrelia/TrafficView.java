/*
 * Runs a full-screen traffic-camera browser. It moves between a start screen, a sliding list of
 * groups and cameras, a camera panel with a selector of neighbouring cameras and an advert
 * overlay, and a ten-slot presets list that is saved in a record store. A Fetcher supplies lists,
 * camera info and video and reports back through onDataFetched, onErrorOccured and screenComplete,
 * while city lists for travel mode arrive as messenger replies in onEnd. The int mode decides
 * which command row is shown, which branch paint draws and where key events go. Animation comes
 * from Mover values that paint keeps polling with callSerially, and a private invoker thread runs
 * delayed tasks from a queue sorted by due time.
 */
package jalrelia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import jalrelia.advert.Advert;
import jalrelia.advert.AdvertManager;
import jalrelia.io.IMessage;
import jalrelia.io.IMessengerListener;
import jalrelia.messages.AdvertReportMessage;
import jalrelia.messages.TravelModeCitiesMessage;

/**
 * The constructor registers this canvas with the midlet's messenger and activateFetcher registers
 * it with each new Fetcher; stop drops the messenger registration and ends the invoker thread.
 */
public final class TrafficView extends Canvas
    implements MessageListener, CommandListener, IMessengerListener
{

    /**
     * Id of the root list. setListMode uses it when given a null parent, and goBack returns to the
     * city list from a list whose parent is this id when travel mode is on.
     */
    public static final String TOP_ID = "Gtop";
    private Display display;
    private Fetcher fetcher;
    private JalreLiaMidlet midlet;
    private Image logoImage;
    private Image listNumbers;
    private Image selectedNumbers;
    private Image arrowImage;
    /**
     * The panel rectangle holds the video and advert. The constructor derives it from the screen
     * size and orientation, and the advert URL and Fetcher video size both use it.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private final int itemHeight;
    /**
     * In landscape this is the x of the vertical dot line; in portrait it is the y of the
     * horizontal one. drawSelector draws nothing unless it is positive.
     */
    private int selectorX;
    /**
     * Far end of the dot line: 10 pixels short of the screen height in landscape or of the screen
     * width in portrait.
     */
    private int selectorEnd;
    private int dotSpacing;
    private int dotSize;
    private int dotInnerSize;
    /**
     * Shown in the title bar in camera mode and at the bottom of the start screen. The spinner
     * threads rewrite it every 300 ms while mode is 3.
     */
    private String status;
    /**
     * Number of dots on the selector: the shown camera plus every camera reachable through its
     * previous and next links in the fetcher's data; 0 hides the selector.
     */
    private int browseCount;
    /**
     * Dot the user has moved to with the direction keys. It differs from currentIndex while
     * browsing, and FIRE then loads that camera.
     */
    private int browseIndex;
    /**
     * Dot of the camera on show, equal to the count of cameras before it in the previous-link
     * chain.
     */
    private int currentIndex;
    /**
     * Pixel offset of browseIndex along the dot line, kept at browseIndex * dotSpacing;
     * drawSelector centres the marker on it.
     */
    private Mover selectorMover;
    /**
     * True from a camera request until its video arrives. It hides the selector and changes the
     * title text colour.
     */
    private boolean loading;
    /**
     * List or camera id requested from the fetcher and not yet resolved; dataFetched clears it
     * once the item is cached.
     */
    private String pendingParentId;
    /**
     * Camera whose info is awaited so that dataFetched can size the selector.
     */
    private String pendingCameraId;
    /**
     * X of the advert image. It slides from the panel's right edge to panelX when a new camera is
     * requested, then to panelX - panelWidth once that camera's video is ready.
     */
    private Mover panelMover;
    /**
     * currentList is the list being shown, previousList is the list drawn one screen width beside
     * it during a horizontal slide, and baseList is the list before the last navigation, which
     * picks the slide direction.
     */
    private Generation currentList;
    private Generation previousList;
    private Generation baseList;
    /**
     * Vertical offset of the list screen: 0 covers the screen, screenHeight puts it just below.
     */
    private Mover listMover;
    /**
     * Horizontal offset of currentList; paint places previousList one screen width to the side
     * opposite its sign.
     */
    private Mover cameraMover;
    private VideoFrames currentVideo;
    private Image advertImage;
    private String cameraId;
    /**
     * drawVideo substitutes a no-video placeholder when no video has arrived 20 seconds after this
     * time.
     */
    private long cameraRequestTime;
    /**
     * Ten slots indexed by digit key. List row i shows slot (i + 1) % 10, so key 1 is the first
     * row and key 0 the last.
     */
    private CameraInfo presets[];
    private Mover presetsMover;
    /**
     * Vertical offset of the presets screen; -screenHeight puts it just above the screen.
     */
    private Mover presetsSlideMover;
    /**
     * Highlighted row of the presets list; the slot it stands for is (presetIndex + 1) % 10.
     */
    private int presetIndex;
    private PresetKeyTask presetKeyTask;
    private VideoTask videoTask;
    /**
     * Extra ticks per video cycle that hold the last frame. With 4 frames and offset 2 the tick
     * cycles over 6 values, and values 4 and 5 clamp to frame 3.
     */
    private int videoFrameOffset;
    /**
     * Video tick interval in tenths of a second: 3 schedules the video task 300 ms ahead.
     */
    private int frameDelay;
    /**
     * Key events are ignored until the first list or city list is ready.
     */
    private boolean ready;
    private Command commands[][];
    private int mode;
    /**
     * Mode that the presets Cancel command returns to; openPresets records it before switching to
     * mode 2.
     */
    private int cancelMode;
    private int screenWidth;
    private int screenHeight;
    private int headerHeight;
    /**
     * While set, paint draws only the error text. A missing image resource or any exception inside
     * paint sets it.
     */
    private boolean errorState;
    private String errorTitle;
    private String errorMessage;
    private Font font;
    private static int tickDelay;
    private static int scrollStep;
    /**
     * Id of the list being left, so that when a please-wait list is replaced, the new list
     * highlights the child with this id.
     */
    private String lastSelectedId;
    /**
     * Mode that was active when showError ran; Resume branches on it to restart.
     */
    private int errorReturnMode;
    /**
     * Wrapped lines for the mode 5 screen, made by wrapText at panel width.
     */
    private String messageLines[];
    private AdvertManager advertManager;
    private Advert advert;
    /**
     * Removed and re-created by every adjustCommands call, so its label follows the current
     * advert's name.
     */
    private Command advertCommand;
    private boolean citiesMode;
    private Generation citiesList;
    private RepaintTask repaintTask;
    /**
     * Shared across instances; FIRE clicks on the advert within 2 seconds of the last one are
     * ignored.
     */
    private static long lastAdvertClick = 0L;
    private Image listLineImage;
    private Image listSelectionImage;
    private Image titleBarImage;
    private int titleLeftWidth;
    private int titleRightWidth;
    private Image presetTitleBarImage;
    private ScrollingLabel scrollingLabel;
    private Thread invokerThread;
    /**
     * PriorityTask entries sorted by due time. It is also the monitor the invoker thread waits on,
     * and inserts and removals notify it.
     */
    private Vector taskQueue;
    /**
     * Cleared by stopInvokerThread; both loops in runInvoker test it, so the thread ends after its
     * next wake-up.
     */
    private boolean invokerRunning;

    public final void stop()
    {
        // Stops the invoker first so that no delayed video or label task runs after the fetcher
        // and advert manager are stopped.
        stopInvokerThread();
        if(fetcher != null)
            fetcher.stop();
        if(advertManager != null)
            advertManager.stop();
        midlet.getMessanger().dropListener(this);
    }

    private boolean isMoving()
    {
        return cameraMover.isMoving() || listMover.isMoving() || presetsSlideMover.isMoving() || presetsMover.isMoving() || panelMover.isMoving();
    }

    /**
     * Builds the command table, the Movers and the tiled bar images, then sizes the panel and
     * selector for the orientation. It starts either a city request or the fetcher, creates the
     * advert manager and loads saved presets.
     */
    public TrafficView(JalreLiaMidlet midlet)
    {
        dotSpacing = 16;
        dotSize = 11;
        dotInnerSize = 7;
        loading = false;
        presetKeyTask = new PresetKeyTask();
        videoFrameOffset = 2;
        frameDelay = 3;
        ready = false;
        mode = 3;
        cancelMode = 3;
        errorState = false;
        errorTitle = null;
        errorMessage = null;
        lastSelectedId = "";
        errorReturnMode = 3;
        messageLines = null;
        advertCommand = new Command("", Command.SCREEN, 5);
        repaintTask = new RepaintTask(this, -1, -1, -1, -1);
        scrollingLabel = new ScrollingLabel();
        taskQueue = new Vector();
        invokerRunning = true;
        // The row index is the mode passed to adjustCommands. 0 is the camera view, 1 the list, 2
        // presets, 3 start-up, 4 Done/Next and 5 the error screen. The third Command argument is
        // the priority.
        commands = new Command[6][];
        commands[0] = new Command[6];
        commands[0][0] = new Command("Select", Command.SCREEN, 0);
        commands[0][1] = new Command("Camera", Command.BACK, 1);
        commands[0][2] = new Command("Presets", Command.SCREEN, 2);
        commands[0][3] = new Command("Settings", Command.SCREEN, 3);
        commands[0][4] = new Command("About", Command.SCREEN, 4);
        commands[0][5] = new Command("Exit", Command.EXIT, 5);
        commands[1] = new Command[6];
        commands[1][0] = new Command("Select", Command.SCREEN, 0);
        commands[1][1] = new Command("Back", Command.BACK, 1);
        commands[1][2] = new Command("Presets", Command.SCREEN, 2);
        commands[1][3] = new Command("Settings", Command.SCREEN, 3);
        commands[1][4] = new Command("About", Command.SCREEN, 4);
        commands[1][5] = new Command("Exit", Command.EXIT, 5);
        commands[2] = new Command[2];
        commands[2][0] = new Command("Select", Command.SCREEN, 0);
        commands[2][1] = new Command("Cancel", Command.BACK, 1);
        commands[4] = new Command[2];
        commands[4][0] = new Command("Done", Command.SCREEN, 0);
        commands[4][1] = new Command("Next", Command.SCREEN, 1);
        commands[3] = new Command[1];
        commands[3][0] = new Command("Exit", Command.SCREEN, 0);
        commands[5] = new Command[2];
        commands[5][0] = commands[3][0];
        commands[5][1] = new Command("Resume", Command.SCREEN, 1);
        this.midlet = midlet;
        midlet.setActiveScreen((byte)3);
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Every Mover starts at rest; the presets screen starts above the screen and the advert
        // starts at x 1000.
        listMover = new Mover(0);
        cameraMover = new Mover(0);
        presetsSlideMover = new Mover(-screenHeight);
        presetsMover = new Mover(0);
        selectorMover = new Mover(0);
        panelMover = new Mover(1000);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        try
        {
            logoImage = Settings.getImage();
            listNumbers = Image.createImage("/jalrelia/img/listnumbers.png");
            selectedNumbers = Image.createImage("/jalrelia/img/selnumbers.png");
            Image preset_title_left = Image.createImage("/jalrelia/img/preset_title_left.png");
            Image preset_title_slice = Image.createImage("/jalrelia/img/preset_title_slice.png");
            Image preset_title_right = Image.createImage("/jalrelia/img/preset_title_right.png");
            // The bar image is as wide as the screen. The left cap goes at x 0, the slice is drawn
            // at every x between the caps, and the right cap is drawn flush right. For example,
            // width 176 with 10-pixel caps draws the slice 156 times.
            presetTitleBarImage = Image.createImage(getWidth(), preset_title_slice.getHeight());
            Graphics presetTitleGraphics = presetTitleBarImage.getGraphics();
            int screenWidth = getWidth();
            presetTitleGraphics.drawImage(preset_title_left, 0, 0, Graphics.TOP | Graphics.LEFT);
            int presetTitleLeftWidth = preset_title_left.getWidth();
            int presetTitleRightWidth = preset_title_right.getWidth();
            int presetTitleSlices = screenWidth - (presetTitleLeftWidth + presetTitleRightWidth);
            for(int i = 0; i < presetTitleSlices; i++)
                presetTitleGraphics.drawImage(preset_title_slice, presetTitleLeftWidth + i, 0, Graphics.TOP | Graphics.LEFT);

            presetTitleGraphics.drawImage(preset_title_right, screenWidth - presetTitleRightWidth, 0, Graphics.TOP | Graphics.LEFT);
            Image title_slice = Image.createImage("/jalrelia/img/titleslice.png");
            Image title_left = Image.createImage("/jalrelia/img/titleleft.png");
            Image title_right = Image.createImage("/jalrelia/img/titleright.png");
            titleBarImage = Image.createImage(getWidth(), title_slice.getHeight());
            Graphics g = titleBarImage.getGraphics();
            g.drawImage(title_left, 0, 0, Graphics.TOP | Graphics.LEFT);
            titleLeftWidth = title_left.getWidth();
            titleRightWidth = title_right.getWidth();
            int slices = screenWidth - (titleLeftWidth + titleRightWidth);
            for(int i = 0; i < slices; i++)
                g.drawImage(title_slice, titleLeftWidth + i, 0, Graphics.TOP | Graphics.LEFT);

            g.drawImage(title_right, screenWidth - titleRightWidth, 0, Graphics.TOP | Graphics.LEFT);
            Image listlineslice = Image.createImage("/jalrelia/img/listlineslice.png");
            listLineImage = Image.createImage(getWidth(), listlineslice.getHeight());
            g = listLineImage.getGraphics();
            // The line and selection rows are built by drawing their slice at every x across the
            // screen width.
            for(int i = 0; i < getWidth(); i++)
                g.drawImage(listlineslice, i, 0, Graphics.TOP | Graphics.LEFT);

            Image listselectionslice = Image.createImage("/jalrelia/img/listselectionslice.png");
            listSelectionImage = Image.createImage(getWidth(), listselectionslice.getHeight());
            g = listSelectionImage.getGraphics();
            for(int i = 0; i < getWidth(); i++)
                g.drawImage(listselectionslice, i, 0, Graphics.TOP | Graphics.LEFT);

            arrowImage = Image.createImage("/jalrelia/img/arrow.png");
            // Any missing image sets errorState, so paint shows the error text instead of the
            // views.
            if(title_slice == null || title_left == null || title_right == null || preset_title_left == null || preset_title_slice == null || preset_title_right == null || listNumbers == null || selectedNumbers == null || listselectionslice == null || listlineslice == null || arrowImage == null)
            {
                errorState = true;
                errorTitle = "Couldn't load an";
                errorMessage = "Image resource";
            }
        }
        catch(IOException x)
        {
            errorState = true;
            errorTitle = x.toString();
            errorMessage = "Image not found.";
        }
        // These values replace the ones set at the start of the constructor, and drawSelector
        // draws with them.
        dotSize = 7;
        dotSpacing = 12;
        dotInnerSize = 5;
        // Every list row and the list header are as tall as the list line image.
        itemHeight = listLineImage.getHeight();
        headerHeight = itemHeight;
        // Landscape puts the panel at the left with the selector line in the right-hand strip. For
        // example, 320x240 with a 20-pixel title bar gives panel 288x215 at y 23, selectorX 304
        // and selectorEnd 230.
        if(screenWidth > screenHeight)
        {
            panelWidth = (screenWidth * 90) / 100;
            panelHeight = ((screenHeight - titleBarImage.getHeight()) * 98) / 100;
            panelX = 1;
            panelY = titleBarImage.getHeight() / 2 + screenHeight / 2 - panelHeight / 2;
            selectorX = screenWidth - (screenWidth - panelWidth) / 2;
            selectorEnd = screenHeight - 10;
            new RepaintTask(this, selectorX - dotSpacing / 2 - 2, 0, dotSpacing + 5, screenHeight);
        } else
        {
            // Portrait centres the panel under the title bar with the selector line below it. For
            // example, 176x208 with a 20-pixel title bar gives panel 172x159 at (2, 21), selectorX
            // 194 and selectorEnd 166.
            panelWidth = (screenWidth * 98) / 100;
            panelHeight = ((screenHeight - titleBarImage.getHeight()) * 85) / 100;
            panelX = screenWidth / 2 - panelWidth / 2;
            panelY = titleBarImage.getHeight() + 1;
            selectorX = screenHeight - (screenHeight - titleBarImage.getHeight() - panelHeight) / 2;
            selectorEnd = screenWidth - 10;
            new RepaintTask(this, 0, selectorX - dotSpacing / 2 - 2, screenWidth, dotSpacing + 5);
        }
        new RepaintTask(this, panelX, panelY, panelWidth, panelHeight);
        midlet.getMessanger().addListener(this);
        // In travel mode the city list must arrive before any fetcher exists; loadCities then
        // waits for the user to pick a city. Otherwise the fetcher starts from the TS property.
        if(Settings.getResource(Settings.TRAVEL_MODE).equals("1"))
        {
            status = "Getting list of cities...";
            repaint();
            midlet.getMessanger().sendMessage(new TravelModeCitiesMessage(midlet.getAppProperty("TM")));
        } else
        {
            activateFetcher(midlet.getAppProperty("TS"));
        }
        // The advert request URL carries the AD property, the licence key and the panel size, so
        // adverts are sized to the panel.
        advertManager = new AdvertManager(midlet, (new StringBuffer()).append(midlet.getAppProperty("AD")).append("/").append(Settings.getResource(Settings.LICENSE_KEY)).append("/ads/next?width=").append(panelWidth).append("&height=").append(panelHeight).append("&use_cache=false").toString());
        // Passes the font and the width left for a row's name after the number cell and the
        // 4-pixel margins on each side.
        Generation.setCharacteristics(font, (screenWidth - 4 - itemHeight) - 4);
        presets = new CameraInfo[10];
        loadPresets();
    }

    /**
     * Turning travel mode on stops the current fetcher, returns to the start screen and requests
     * the city list; turning it off only shows this canvas again. The request is sent after
     * leaving the synchronized block.
     */
    public final void setTravelMode(boolean state)
    {
        if(state)
            synchronized(this)
            {
                if(fetcher != null)
                    fetcher.stop();
                status = "Getting list of cities...";
                adjustCommands(3);
                repaint();
            }
        else
            display.setCurrent(this);
        if(state)
            midlet.getMessanger().sendMessage(new TravelModeCitiesMessage(midlet.getAppProperty("TM")));
    }

    /**
     * Parses the city reply into a root list of name and id pairs and shows it in list mode. An
     * empty or null reply shows an error instead.
     */
    private synchronized void loadCities(String cityStr)
    {
        if(cityStr == null || cityStr.length() < 1)
        {
            showError("Failed to get list of cities, please try again later.");
            repaint();
            return;
        }
        int i = 0;
        Vector cities = new Vector(10);
        StringBuffer info;
        // The reply is "name;id;name;id...". Each ';' closes one field, and the text after the
        // last ';' forms a final field.
        for(info = new StringBuffer(); i < cityStr.length();)
            if(cityStr.charAt(i) == ';')
            {
                cities.addElement(info.toString());
                info = new StringBuffer();
                i++;
            } else
            {
                info.append(cityStr.charAt(i++));
            }

        // For example, "Paris;P1;Rome;R2" yields four fields and two children. An odd field count
        // drops the last field, because the child count is size / 2.
        cities.addElement(info.toString());
        cities.trimToSize();
        citiesList = new Generation("GTravelMode", "Available Cities", "GTravelMode", 0, cities.size() / 2);
        int city = 0;
        for(int child = 0; child < citiesList.getChildCount(); child++)
        {
            String name = (String)cities.elementAt(city++);
            String id = (String)cities.elementAt(city++);
            citiesList.setChild(child, id, name);
        }

        citiesMode = true;
        // Setting mode 1 first means setListMode skips its slide-up, so the city list appears in
        // place.
        adjustCommands(1);
        currentList = citiesList;
        ready = true;
        setListMode(TOP_ID);
        repaint();
    }

    /**
     * Replaces any running fetcher with one for the given source, puts the list below the screen,
     * switches to start mode and starts a spinner thread. It starts the fetcher unless errorState
     * is set; onDataFetched later leaves start mode.
     */
    public final synchronized void activateFetcher(String sourceUrl)
    {
        if(fetcher != null)
            fetcher.stop();
        fetcher = new Fetcher(sourceUrl, midlet.getFrameCount());
        fetcher.setListener(this);
        fetcher.setFrameDelay(frameDelay);
        fetcher.setVideoSize(panelWidth, panelHeight);
        currentVideo = null;
        loading = true;
        ready = false;
        listMover.setValue(screenHeight);
        cameraMover.setValue(0);
        // The invoker is started once; a later city keeps it.
        if(invokerThread == null)
            startInvokerThread();
        // Keeps the city list as the previous list so it can slide out beside the first list from
        // the new source.
        previousList = citiesList;
        status = "Initializing...";
        citiesMode = false;
        adjustCommands(3);
        repaint();
        if(!errorState)
        {
            (new Thread(new Runnable() {

                // The spinner adds one dot every 300 ms until the status has three dots, then
                // starts over. "Initializing..." has its last dot at index 14, which is not below
                // 12 + 2, so it resets. The thread ends once mode leaves 3.
                public final void run()
                {
                    String title = "Initializing";
                    status = title;
                    do
                    {
                        if(mode != 3)
                            break;
                        status = status.lastIndexOf('.') < title.length() + 2 ? (new StringBuffer()).append(status).append('.').toString() : title;
                        repaint();
                        try
                        {
                            Thread.sleep(300L);
                        }
                        catch(Exception exception) { }
                    } while(true);
                }
            })).start();
            fetcher.start();
        }
    }

    /**
     * Reads the presets record store. Each record is a version byte followed by pairs of a slot
     * byte and a CameraInfo, read while more than one byte remains. Records with any version other
     * than 1 are deleted and the enumeration is rebuilt. Any exception, including a missing store,
     * leaves the slots as they are.
     */
    private void loadPresets()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("presets", false);
            if(store == null)
                return;
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            do
            {
                if(!recordEnum.hasNextElement())
                    break;
                int recordId = recordEnum.nextRecordId();
                byte data[] = store.getRecord(recordId);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                int version = is.read();
                if(version != 1)
                {
                    store.deleteRecord(recordId);
                    recordEnum.rebuild();
                } else
                {
                    while(is.available() > 1) 
                    {
                        int presetIndex = is.read();
                        CameraInfo info = new CameraInfo(is);
                        presets[presetIndex] = info;
                    }
                }
            } while(true);
            recordEnum.destroy();
            store.closeRecordStore();
        }
        catch(Exception x)
        {
            return;
        }
    }

    /**
     * Writes the same format that loadPresets reads, with version 1 and then only the filled
     * slots. It overwrites the first record it finds or adds one if the store is empty; failures
     * are ignored.
     */
    public final void storePresets()
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            for(int i = 0; i < presets.length; i++)
                if(presets[i] != null)
                {
                    out.write(i);
                    presets[i].write(out);
                }

            byte data[] = out.toByteArray();
            RecordStore store = RecordStore.openRecordStore("presets", true);
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            int id = -1;
            if(recordEnum.hasNextElement())
                id = recordEnum.nextRecordId();
            if(id >= 0)
                store.setRecord(id, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            recordEnum.destroy();
            store.closeRecordStore();
        }
        catch(Exception x) { }
    }

    /**
     * Draws the view that mode selects, with the camera panel underneath and list or presets
     * screens on top at their Mover offsets. It queues another repaint while anything animates,
     * and any exception switches to the error screen.
     */
    public final void paint(Graphics g)
    {
        try
        {
            // Called before any Mover value is read in this paint.
            Mover.tick();
            if(errorState)
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                if(errorMessage == null)
                {
                    // A null errorMessage is what the paint exception handler sets.
                    g.drawString("Sorry, this application", screenWidth / 2, 30, Graphics.BASELINE | Graphics.HCENTER);
                    g.drawString("has not yet been adapted", screenWidth / 2, 50, Graphics.BASELINE | Graphics.HCENTER);
                    g.drawString("for your phone.", screenWidth / 2, 70, Graphics.BASELINE | Graphics.HCENTER);
                } else
                {
                    if(errorTitle != null)
                        g.drawString(errorTitle, screenWidth / 2, 30, Graphics.BASELINE | Graphics.HCENTER);
                    if(errorMessage != null)
                        g.drawString(errorMessage, screenWidth / 2, 50, Graphics.BASELINE | Graphics.HCENTER);
                }
                return;
            }
            int cameraX = cameraMover.getValue();
            int listScroll = listMover.getValue();
            // True when the list screen is fully raised and either two lists are set or the
            // current list is at rest; the camera panel is skipped then.
            boolean listCoversPanel = listScroll == 0 && (currentList != null && previousList != null || currentList != null && cameraX == 0);
            if(mode == 3)
                drawBackground(g);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            if(mode == 5)
            {
                drawMessage(g);
                return;
            }
            // The camera panel needs mode 0, an existing fetcher and a list that does not cover
            // it.
            if(mode != 4)
                if(mode == 0 && !listCoversPanel && clipY < panelX + panelHeight && clipY + clipH > panelX && fetcher != null)
                {
                    drawSelector(g);
                    drawTitleBar(g, 0, 0);
                    g.setColor(!loading ? 0xffff00 : 0xffa500);
                    g.setFont(font);
                    g.drawString(status, titleLeftWidth, 1, Graphics.TOP | Graphics.LEFT);
                    // Clipping to the panel limits the video strip and the advert to the panel;
                    // the caller's clip is restored afterwards.
                    g.setClip(panelX, panelY, panelWidth, panelHeight);
                    drawVideo(g);
                    int advertX = panelMover.getValue();
                    // The advert is drawn only while its x lies within one panel width of panelX,
                    // which is while it overlaps the panel.
                    if(advertX > panelX - panelWidth && advertX < panelX + panelWidth && advertImage != null)
                        g.drawImage(advertImage, advertX, panelY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(clipX, clipY, clipW, clipH);
                }
            // The presets screen is still drawn after mode changes, until it has finished sliding
            // away.
            if(mode == 2 || presetsSlideMover.isMoving())
                drawPresets(g, presetsMover.getValue(), presetsSlideMover.getValue());
            if(mode == 1 || listMover.isMoving())
            {
                if(currentList != null)
                    drawList(g, currentList, cameraX, listScroll);
                // While the list moves vertically the previous list stays at x 0. Otherwise it
                // sits one screen width to the left when cameraX is 0 or more, else to the right.
                // For example, cameraX 100 with width 176 draws it at -76.
                if(previousList != null)
                    drawList(g, previousList, listScroll != 0 ? 0 : cameraX >= 0 ? cameraX - screenWidth : cameraX + screenWidth, listScroll);
            }
            // callSerially runs repaintTask after this paint completes, so frames continue only
            // while a Mover is moving; the selector counts only when it is drawn.
            if(cameraMover.isMoving() || listMover.isMoving() || presetsMover.isMoving() || presetsSlideMover.isMoving() || panelMover.isMoving() || selectorMover.isMoving() && selectorX > 0)
                display.callSerially(repaintTask);
        }
        catch(Exception x)
        {
            errorState = true;
            errorTitle = x.toString();
            // A null errorMessage makes the error branch print the fixed three-line message.
            errorMessage = null;
            adjustCommands(5);
            repaint();
        }
    }

    /**
     * Start screen: a plain fill, the logo centred at the top and the status text along the
     * bottom.
     */
    public final void drawBackground(Graphics g)
    {
        g.setColor(0xefebef);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(logoImage != null)
            g.drawImage(logoImage, getWidth() / 2 - logoImage.getWidth() / 2, 0, 0);
        if(status != null)
        {
            g.setFont(font);
            g.setColor(0);
            g.drawString(status, 1, getHeight() - g.getFont().getHeight(), 0);
        }
    }

    /**
     * Clears the screen and, once a video is loaded in camera mode, draws the browse line with one
     * dot per camera and a square marker at browseIndex. In landscape the line runs vertically, in
     * portrait horizontally.
     */
    public final void drawSelector(Graphics g)
    {
        g.setColor(0xefebef);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        if(!loading && selectorX > 0 && browseCount > 0 && mode != 4)
        {
            if(screenWidth > screenHeight)
            {
                int selTop = titleBarImage.getHeight() + 10;
                int selHeight = (browseCount - 1) * dotSpacing;
                int offset = selectorMover.getValue();
                int start = (selectorEnd + selTop) / 2 - offset;
                // A line longer than the space is centred on the marker but clamped so its ends
                // stay at the edges; a shorter line is simply centred.
                if(selHeight > selectorEnd - selTop)
                {
                    if(start > selTop)
                        start = selTop;
                    else
                    if(start + selHeight < selectorEnd)
                        start = selectorEnd - selHeight;
                } else
                {
                    // Unlike the portrait branch, this centring ignores the title-bar offset in
                    // selTop.
                    start = (selectorEnd - selHeight) / 2;
                }
                int marker = start + offset;
                int lineFrom = Math.max(start, selTop);
                int lineTo = Math.min(selectorEnd, start + selHeight);
                g.fillRect(selectorX - 1, lineFrom, 2, lineTo - lineFrom);
                for(int i = 0; i < browseCount; i++)
                {
                    int yy = start + i * dotSpacing;
                    if(yy < selTop || yy > selectorEnd)
                        continue;
                    g.setColor(0);
                    g.fillArc(selectorX - (dotSize + 1) / 2, yy - (dotSize + 1) / 2, dotSize, dotSize, 0, 360);
                    // The camera on show gets a different inner colour from the others.
                    g.setColor(i != currentIndex ? 0xadaead : 0xffff00);
                    g.fillArc(selectorX - (dotInnerSize + 1) / 2, yy - (dotInnerSize + 1) / 2, dotInnerSize, dotInnerSize, 0, 360);
                }

                g.setColor(0);
                g.drawRect(selectorX - dotSpacing / 2, marker - dotSpacing / 2, dotSpacing, dotSpacing);
                // The marker's outer rings change colour when the marker rests on a camera other
                // than the one shown.
                g.setColor(currentIndex != browseIndex ? 0xffffff : 0xffff00);
                g.drawRect(selectorX - dotSpacing / 2 - 1, marker - dotSpacing / 2 - 1, dotSpacing, dotSpacing);
                g.drawRect(selectorX - dotSpacing / 2 - 2, marker - dotSpacing / 2 - 2, dotSpacing, dotSpacing);
            } else
            {
                // For example, width 176, spacing 12 and 5 cameras give selHeight 48, so start is
                // 64 and the dots sit at 64 to 112. With 20 cameras, selHeight is 228: index 0
                // clamps start to 15, and index 19 clamps it to 166 - 228 = -62, putting the
                // marker at 166.
                int selHeight = (browseCount - 1) * dotSpacing;
                int offset = selectorMover.getValue();
                int start = screenWidth / 2 - offset;
                if(selHeight > screenWidth - 30)
                {
                    if(start > 15)
                        start = 15;
                    else
                    if(start + selHeight < selectorEnd)
                        start = selectorEnd - selHeight;
                } else
                {
                    start = (screenWidth - selHeight) / 2;
                }
                int marker = start + offset;
                int lineFrom = Math.max(start, 15);
                int lineTo = Math.min(selectorEnd, start + selHeight);
                g.fillRect(lineFrom, selectorX - 1, lineTo - lineFrom, 2);
                for(int i = 0; i < browseCount; i++)
                {
                    int xx = start + i * dotSpacing;
                    if(xx < 15 || xx > selectorEnd)
                        continue;
                    g.setColor(0);
                    g.fillArc(xx - (dotSize + 1) / 2, selectorX - (dotSize + 1) / 2, dotSize, dotSize, 0, 360);
                    g.setColor(i != currentIndex ? 0xadaead : 0xffff00);
                    g.fillArc(xx - (dotInnerSize + 1) / 2, selectorX - (dotInnerSize + 1) / 2, dotInnerSize, dotInnerSize, 0, 360);
                }

                g.setColor(0);
                g.drawRect(marker - dotSpacing / 2, selectorX - dotSpacing / 2, dotSpacing, dotSpacing);
                g.setColor(currentIndex != browseIndex ? 0xffffff : 0xffff00);
                g.drawRect(marker - dotSpacing / 2 - 1, selectorX - dotSpacing / 2 - 1, dotSpacing, dotSpacing);
                g.drawRect(marker - dotSpacing / 2 - 2, selectorX - dotSpacing / 2 - 2, dotSpacing, dotSpacing);
            }
        }
    }

    /**
     * Picks the frame for the current tick. At frame 0, or with no video task, it polls the
     * fetcher and adopts a video only if it belongs to cameraId. It then draws that frame, or a
     * black "Camera Unavailable" panel when the video has no image.
     */
    public final void drawVideo(Graphics g)
    {
        int frames = currentVideo != null ? currentVideo.getFrameCount() : 1;
        int frame;
        if(videoTask == null)
            frame = frames - 1;
        else
            frame = videoTask.getTick() % (frames + videoFrameOffset);
        if(frame >= frames)
            frame = frames - 1;
        if(frame == 0 || videoTask == null)
        {
            VideoFrames video = fetcher.getVideo();
            // After 20 seconds with nothing, and only once the advert has settled over the panel,
            // a placeholder video without an image is used so that loading ends.
            if(video == null && Mover.getNow() - cameraRequestTime > 20000L && panelMover.getValue() == panelX)
                video = new VideoFrames(null, 1, "novideo", cameraId);
            if(video != null && video.getCameraId().equals(cameraId))
            {
                loading = false;
                currentVideo = video;
                // The advert slides off to the left once real or placeholder video is ready.
                panelMover.move(panelX - panelWidth, 1000);
                if(browseIndex == currentIndex)
                    status = describeCamera(video.getCameraId());
                // A new video task replaces the old one so that ticks restart for the new video.
                if(videoTask != null)
                    cancelInvocation(videoTask);
                videoTask = new VideoTask(this, panelX, panelY, panelWidth, panelHeight);
                invokeLater(videoTask, frameDelay * 100);
                // With auto reload on, camera mode asks the fetcher for the same camera again
                // right after each video arrives.
                if(mode == 0 && Settings.getResource(Settings.AUTO_RELOAD).equals("1"))
                    fetcher.goAgain(currentVideo);
                CameraInfo currentCamera = fetcher.getCamera(fetcher.getCurrentView());
                if(currentCamera != null)
                {
                    int nextCount = countNext(currentCamera);
                    int prevCount = countPrevious(currentCamera);
                    // The selector is rebuilt only when the neighbour count has changed, so an
                    // ongoing browse position survives reloads of the same chain.
                    if(1 + nextCount + prevCount != browseCount)
                    {
                        browseCount = 1 + nextCount + prevCount;
                        currentIndex = prevCount;
                        browseIndex = currentIndex;
                        selectorMover.setValue(browseIndex * dotSpacing);
                    }
                }
                repaint();
            }
        }
        if(currentVideo != null)
        {
            Image image = currentVideo.getImage();
            if(image == null)
            {
                g.setColor(0);
                g.fillRect(panelX, panelY, panelWidth, panelHeight);
                g.setColor(0xffff00);
                g.drawString("Camera", panelX + panelWidth / 2, (panelY + panelHeight / 2) - 1, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("Unavailable", panelX + panelWidth / 2, panelY + panelHeight / 2, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                // The image is a horizontal strip of frames, each panelWidth wide. Shifting x left
                // by frame * panelWidth brings one frame into the panel clip that paint set.
                // Example: frame 2, panelWidth 172, panelX 2 gives x = -342.
                g.drawImage(image, panelX - frame * panelWidth, panelY + panelHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    /**
     * Mode 5 screen: the wrapped message lines, one per font height from the top, or a fixed line
     * when there are none.
     */
    private void drawMessage(Graphics g)
    {
        String lines[] = messageLines;
        Font f = Font.getDefaultFont();
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        if(lines != null && lines.length > 0)
        {
            for(int i = 0; i < lines.length; i++)
                g.drawString(lines[i], 1, 1 + i * f.getHeight() + 1, Graphics.TOP | Graphics.LEFT);

        } else
        {
            g.drawString("Error occured", 1, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Follows next links through the fetcher's cache until a lookup misses. It stops after 999
     * steps, so a circular chain still returns.
     */
    public final int countNext(CameraInfo camera)
    {
        int count = 0;
        CameraInfo cam = camera;
        int i = 0;
        do
        {
            if(i >= 999)
                break;
            cam = fetcher.getCamera(cam.getNextId());
            if(cam != null)
            {
                i++;
                count++;
            } else
            {
                return count;
            }
        } while(true);
        return count;
    }

    /**
     * Same walk as countNext over previous links, with the same 999-step stop; its result is the
     * shown camera's dot index.
     */
    private int countPrevious(CameraInfo camera)
    {
        int count = 0;
        CameraInfo cam = camera;
        int i = 0;
        do
        {
            if(i >= 999)
                break;
            cam = fetcher.getCamera(cam.getPrevId());
            if(cam != null)
            {
                i++;
                count++;
            } else
            {
                return count;
            }
        } while(true);
        return count;
    }

    public final void drawTitleBar(Graphics g, int xx, int yy)
    {
        g.drawImage(titleBarImage, xx, yy, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawPresetTitleBar(Graphics g, int xx, int yy)
    {
        g.drawImage(presetTitleBarImage, xx, yy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one list screen at offset (xx, yy), skipping it when it lies wholly off-screen. It
     * draws the title, then rows with a number cell for the first ten rows, a highlight on the
     * selection, and a scrolling label for the selected row of the current list.
     */
    public final void drawList(Graphics g, Generation list, int xx, int yy)
    {
        if(xx <= -screenWidth || xx >= screenWidth || yy >= screenHeight || yy <= -screenHeight)
            return;
        g.setColor(0xaaaaaa);
        g.fillRect(xx, yy, screenWidth, screenHeight);
        drawTitleBar(g, xx, yy);
        g.setFont(font);
        g.setColor(0xffff00);
        g.drawString(list.getTrimTitle(), xx + screenWidth / 2, yy + 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(xx, yy + headerHeight, screenWidth, screenHeight - headerHeight);
        int offset = 0;
        int listHeight = itemHeight * list.getChildCount();
        // When the rows are taller than the space, the offset moves from 0 at the first selection
        // to aligning the last row at the bottom. For example, a space of 188 with 15 rows of 20
        // and selection 7 gives 7 * (188 - 300) / 14 = -56.
        if(listHeight > screenHeight - headerHeight)
            offset = (list.getSelection() * (screenHeight - headerHeight - listHeight)) / (list.getChildCount() - 1);
        g.setColor(0);
        for(int i = 0; i < list.getChildCount(); i++)
        {
            // Rows fully above the visible area are skipped, and the loop stops at the first row
            // below it.
            if((i + 1) * itemHeight + offset < 0)
                continue;
            if(i * itemHeight + offset > screenHeight - headerHeight)
                break;
            if(i == list.getSelection())
            {
                g.drawImage(listSelectionImage, xx, yy + offset + headerHeight + i * itemHeight, Graphics.TOP | Graphics.LEFT);
                if(!cameraMover.isMoving() && !listMover.isMoving())
                    g.drawImage(arrowImage, (screenWidth * 99) / 100 - arrowImage.getWidth(), yy + offset + headerHeight + i * itemHeight + (listLineImage.getHeight() * 25) / 100, 0);
                // The number image is a vertical strip placed at the first row's top and clipped
                // to this row's number cell, so row i shows band i. The clip top is held below the
                // header so the strip never covers the title.
                if(i < 10)
                {
                    int t = yy + offset + headerHeight + i * itemHeight;
                    int b = t + itemHeight;
                    if(t < yy + headerHeight)
                        t = yy + headerHeight;
                    if(t < b)
                    {
                        g.setClip(xx, t, itemHeight, b - t);
                        g.drawImage(selectedNumbers, xx, yy + offset + headerHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else
            {
                g.drawImage(listLineImage, xx, yy + offset + headerHeight + i * itemHeight, Graphics.TOP | Graphics.LEFT);
                if(i < 10)
                {
                    int t = yy + offset + headerHeight + i * itemHeight;
                    int b = t + itemHeight;
                    if(t < yy + headerHeight)
                        t = yy + headerHeight;
                    if(t < b)
                    {
                        g.setClip(xx, t, itemHeight, b - t);
                        g.drawImage(listNumbers, xx, yy + offset + headerHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Restores the list-area clip that the number cell narrowed.
            g.setClip(xx, yy + headerHeight, screenWidth, screenHeight - headerHeight);
            if(i != list.getSelection() || list != currentList)
            {
                g.setFont(font);
                g.drawString(list.getChildTrimName(i), xx + 4 + itemHeight, (yy + offset + headerHeight + i * itemHeight) + 1, Graphics.TOP | Graphics.LEFT);
            } else
            {
                // The label restarts only when the selected name changes, so its scroll timing
                // carries on across repaints.
                if(!list.getChildName(i).equals(scrollingLabel.text))
                {
                    scrollingLabel.start(g.getFont(), list.getChildName(i), (screenWidth - 4 - itemHeight) - itemHeight);
                    scrollingLabel.shadowColor = 0;
                }
                scrollingLabel.draw(g, xx + 4 + itemHeight, (yy + offset + headerHeight + i * itemHeight) + 1);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Installs the command row for the given mode, first removing the row of the mode being left.
     * The advert command is re-added in mode 0 when the advert is clickable. Outside cities mode
     * the start-up Exit is removed. The same mode returns early unless in cities mode, where the
     * row is re-added; adding a command already present does nothing in MIDP.
     */
    public final void adjustCommands(int mode)
    {
        removeCommand(advertCommand);
        if(mode == 0 && advert != null && advert.isClickable())
        {
            advertCommand = new Command(advert.getAdvertName(), Command.SCREEN, 5);
            addCommand(advertCommand);
        }
        if(!citiesMode)
            removeCommand(commands[3][0]);
        if(mode == this.mode && !citiesMode)
            return;
        Command p[] = commands[this.mode];
        for(int i = 0; i < p.length; i++)
            removeCommand(p[i]);

        this.mode = mode;
        p = commands[this.mode];
        for(int i = 0; i < p.length; i++)
            addCommand(p[i]);

    }

    /**
     * Dispatches on the command label, so any command with a matching label takes the same branch.
     * The advert command is checked last, by identity.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.getLabel().equals("Camera"))
        {
            if(currentVideo != null)
            {
                CameraInfo parent = fetcher.getCamera(currentVideo.getCameraId());
                // Camera goes back to the list that holds the shown camera, or to the root when
                // that camera's info or video is missing.
                setListMode(parent == null ? TOP_ID : parent.getParentId());
            } else
            {
                setListMode(TOP_ID);
            }
        } else
        if(command.getLabel().equals("Select"))
        {
            if(mode == 1)
                doListSelect();
            else
            if(mode == 2)
                recallPreset();
            else
            if(mode == 0)
                if(Settings.getResource(Settings.AUTO_RELOAD).equals("0") || browseIndex != currentIndex && browseCount > 0)
                {
                    setCameraMode(getBrowseCameraId(), false);
                } else
                {
                    if(advert == null || !advert.isClickable())
                        return;
                    advertClicked();
                }
        } else
        if(command.getLabel().equals("Back"))
            goBack();
        else
        if(command.getLabel().equals("About"))
            setAboutMode();
        else
        if(command.getLabel().equals("Cancel"))
        {
            // Cancel from presets returns to the mode recorded by openPresets; mode 0 forces the
            // camera view back.
            if(cancelMode == 0)
                setCameraMode(currentVideo != null ? currentVideo.getCameraId() : null, true);
            else
                setListMode(currentList.getId());
        } else
        if(command.getLabel().equals("Presets"))
            openPresets();
        else
        if(command.getLabel().equals("Add shortcut"))
            openPresets();
        else
        if(command.getLabel().equals("Assign"))
            return;
        else
        if(command.getLabel().equals("Done"))
            setCameraMode(currentVideo != null ? currentVideo.getCameraId() : null, false);
        else
        if(command.getLabel().equals("Next"))
            repaint();
        else
        if(command.getLabel().equals("Resume"))
        {
            errorState = false;
            errorTitle = null;
            errorMessage = null;
            messageLines = null;
            // Resume clears the error. Return mode 1 restarts at the root list with a spinner.
            // Return mode 3 asks for cities again in travel mode, or otherwise restarts at the
            // root. Return mode 2 reopens presets.
            switch(errorReturnMode)
            {
            case 1:
                errorReturnMode = 3;
                adjustCommands(3);
                ready = false;
                (new Thread(new Runnable() {

                    public final void run()
                    {
                        String title = "Initializing";
                        status = title;
                        do
                        {
                            if(mode != 3)
                                break;
                            status = status.lastIndexOf('.') < title.length() + 2 ? (new StringBuffer()).append(status).append('.').toString() : title;
                            repaint();
                            try
                            {
                                Thread.sleep(300L);
                            }
                            catch(Exception exception) { }
                        } while(true);
                    }
                })).start();
                fetcher.goNext(TOP_ID);
                break;

            case 3:
                if(Settings.getResource(Settings.TRAVEL_MODE).equals("1"))
                {
                    errorReturnMode = 3;
                    adjustCommands(3);
                    ready = false;
                    midlet.getMessanger().sendMessage(new TravelModeCitiesMessage(midlet.getAppProperty("TM")));
                } else
                {
                    errorReturnMode = 3;
                    adjustCommands(3);
                    ready = false;
                    (new Thread(new Runnable() {

                        public final void run()
                        {
                            String title = "Initializing";
                            status = title;
                            do
                            {
                                if(mode != 3)
                                    break;
                                status = status.lastIndexOf('.') < title.length() + 2 ? (new StringBuffer()).append(status).append('.').toString() : title;
                                repaint();
                                try
                                {
                                    Thread.sleep(300L);
                                }
                                catch(Exception exception) { }
                            } while(true);
                        }
                    })).start();
                    fetcher.goNext(TOP_ID);
                }
                break;

            case 2:
                errorReturnMode = 3;
                openPresets();
                break;
            }
            repaint();
        } else
        if(command.getLabel().equals("Settings"))
            display.setCurrent(new SettingsView(display, this));
        else
        if(command == advertCommand)
            advertClicked();
    }

    /**
     * Reports the click to the AD service and asks the platform to open the advert URL. With no
     * URL, or when the platform cannot open it, it shows a form that asks for a phone number
     * instead.
     */
    public final void advertClicked()
    {
        boolean showForm = false;
        if(advert.getAdvertURL() != null && advert.getAdvertURL().length() > 0)
            try
            {
                midlet.getMessanger().sendMessage(new AdvertReportMessage((new StringBuffer()).append(midlet.getAppProperty("AD")).append("/").append(Settings.getResource(Settings.LICENSE_KEY)).append("/clicks?id=").append(advert.getId()).toString()));
                midlet.platformRequest(advert.getAdvertURL());
            }
            catch(ConnectionNotFoundException x)
            {
                showForm = true;
            }
        else
            showForm = true;
        if(showForm)
        {
            final Form dialogForm = new Form(null);
            final StringItem promptItem = new StringItem(null, (new StringBuffer()).append("For more details on ").append(advert.getAdvertName()).append(" please enter your number and click OK:").toString());
            // NUMERIC, as in the update check's number form, which shares the stored number this
            // one is prefilled from; at most 20 characters.
            final TextField inputField = new TextField("Number: ", Settings.getResource(Settings.MSISDN), 20, TextField.NUMERIC);
            final Command okCommand = new Command("Ok", Command.SCREEN, 1);
            final Command cancelCommand = new Command("Cancel", Command.SCREEN, 2);
            dialogForm.append(promptItem);
            final int inputIndex = dialogForm.append(inputField);
            dialogForm.addCommand(okCommand);
            dialogForm.addCommand(cancelCommand);
            dialogForm.setCommandListener(new CommandListener() {

                // Ok with an empty number only rewrites the prompt. A number is reported with the
                // click, saved as the stored number, and the form turns into a thank-you with a
                // Done command. Any other command returns to this canvas.
                public final void commandAction(Command c, Displayable disp)
                {
                    if(c.getLabel().equals("Ok"))
                    {
                        if(inputField.getString() == null || inputField.getString().length() < 1)
                        {
                            promptItem.setText((new StringBuffer()).append("Please enter your cellphone number to receive details on ").append(advert.getAdvertName()).append(":").toString());
                        } else
                        {
                            midlet.getMessanger().sendMessage(new AdvertReportMessage((new StringBuffer()).append(midlet.getAppProperty("AD")).append("/").append(Settings.getResource(Settings.LICENSE_KEY)).append("/clicks?id=").append(advert.getId()).append("&cellphone=").append(inputField.getString()).toString()));
                            Settings.setResource(Settings.MSISDN, inputField.getString().trim());
                            promptItem.setText((new StringBuffer()).append("Thank you for your interest, you will be sent an SMS with details on ").append(advert.getAdvertName()).toString());
                            dialogForm.delete(inputIndex);
                            dialogForm.removeCommand(okCommand);
                            dialogForm.removeCommand(cancelCommand);
                            dialogForm.addCommand(new Command("Done", Command.SCREEN, 1));
                        }
                    } else
                    {
                        Display.getDisplay(midlet).setCurrent(TrafficView.this);
                    }
                }
            });
            Display.getDisplay(midlet).setCurrent(dialogForm);
        }
    }

    /**
     * Shows a Dialog built from the display and this canvas, with the fixed About text.
     */
    public final synchronized void setAboutMode()
    {
        Object content[] = {
            "Live Mobile Traffic Cam v2.1.2", "(c) 2008", "Acme Mobile Ltd.", "www.acme-mobile.example"
        };
        display.setCurrent(new Dialog(display, this, "About", content));
    }

    /**
     * Shows the list under parentId, sliding the list screen up when coming from another mode and
     * stopping video ticks. A camera id turns into setCameraMode. An uncached list shows the
     * please-wait list while the fetcher works, and dataFetched swaps in the real list later.
     */
    public final void setListMode(String parentId)
    {
        if(videoTask != null)
        {
            cancelInvocation(videoTask);
            videoTask = null;
        }
        if(mode != 1)
        {
            cameraMover.setValue(0);
            listMover.setValue(screenHeight);
            listMover.move(0, 1000);
        }
        if(parentId == null)
            parentId = TOP_ID;
        // In cities mode nothing is fetched. currentList is parked one screen width to the right
        // and previousList is the same list, which paint draws at cameraX - screenWidth = 0, so
        // the city list shows without a slide.
        if(citiesMode)
        {
            listMover.setValue(0);
            cameraMover.setValue(screenWidth);
            baseList = previousList = currentList;
            pendingParentId = parentId;
        } else
        {
            Object info = fetcher.getItem(parentId);
            if(info instanceof CameraInfo)
            {
                if(mode == 1)
                {
                    cameraMover.setValue(screenWidth);
                    cameraMover.move(0, 700);
                }
                setCameraMode(parentId, false);
            } else
            {
                adjustCommands(1);
                fetcher.goNext(parentId);
                baseList = currentList;
                previousList = currentList;
                pendingParentId = parentId;
                // The please-wait list slides in from the left when the target is the parent of
                // the list being left, and from the right otherwise.
                if(!dataFetched())
                {
                    cameraMover.setValue(!previousList.getParentId().equals(pendingParentId) ? screenWidth : -screenWidth);
                    cameraMover.move(0, 700);
                    currentList = Generation.pleaseWaitGen;
                } else
                if(currentList != null && currentList != Generation.pleaseWaitGen)
                    lastSelectedId = currentList.getId();
                repaint();
            }
        }
    }

    /**
     * Resolves the pending list or camera request from the fetcher's cache and returns true when
     * it did. A pending camera-type item switches to camera mode. A pending list replaces the
     * please-wait list or the current one, and a pending camera sizes the selector. It returns
     * false when nothing is pending or the item is not cached yet.
     */
    public final synchronized boolean dataFetched()
    {
        if(pendingParentId != null)
        {
            Object info = fetcher.getItem(pendingParentId);
            if(info instanceof CameraInfo)
            {
                String parentId = pendingParentId;
                pendingParentId = null;
                setCameraMode(parentId, false);
            } else
            {
                Generation list = (Generation)fetcher.getItem(pendingParentId);
                if(list == null)
                    return false;
                if(currentList == Generation.pleaseWaitGen)
                {
                    // When the new list is not the list being left, its child with that list's id
                    // is highlighted, so going back marks where the user came from.
                    if(!list.getId().equals(lastSelectedId))
                    {
                        list.setSelectedChild(lastSelectedId);
                        lastSelectedId = list.getId();
                    }
                    pendingParentId = null;
                    currentList = list;
                    repaint();
                    return true;
                }
                pendingParentId = null;
                currentList = list;
                // No slide is needed for a please-wait swap, since that list has already slid in.
                // Otherwise the list enters from the left when it is baseList's parent, and from
                // the right otherwise.
                if(previousList != null && previousList != currentList)
                {
                    cameraMover.setValue(previousList == null || currentList == null || !baseList.getParentId().equals(currentList.getId()) ? screenWidth : -screenWidth);
                    cameraMover.move(0, 700);
                }
                repaint();
                return true;
            }
        } else
        if(pendingCameraId != null)
        {
            CameraInfo camera = (CameraInfo)fetcher.getItem(pendingCameraId);
            if(camera != null)
            {
                pendingCameraId = null;
                int nextCount = countNext(camera);
                int prevCount = countPrevious(camera);
                browseCount = 1 + nextCount + prevCount;
                currentIndex = prevCount;
                browseIndex = currentIndex;
                selectorMover.setValue(browseIndex * dotSpacing);
                repaint();
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to camera mode for id. A forced call, or the camera already shown, slides the list
     * down or the presets up and re-requests the same video. A new camera picks the next advert,
     * slides it over the panel unless coming from a list or presets, requests the camera and waits
     * for its info before showing the selector.
     */
    public final synchronized void setCameraMode(String id, boolean force)
    {
        boolean isList = mode == 1;
        boolean isPresets = mode == 2;
        cameraId = id;
        // A video task is scheduled if none exists, so frames and fetcher polling resume after
        // list mode cancelled it.
        if(videoTask == null)
        {
            videoTask = new VideoTask(this, panelX, panelY, panelWidth, panelHeight);
            invokeLater(videoTask, frameDelay * 100);
        }
        if(force || currentVideo != null && currentVideo.getCameraId().equals(id))
        {
            if(isList)
            {
                cameraMover.setValue(screenWidth);
                listMover.move(screenHeight, 700);
                previousList = currentList;
            } else
            if(isPresets)
            {
                presetsMover.setValue(0);
                presetsSlideMover.move(-screenHeight, 700);
            }
        }
        // Clearing currentList lets paint treat the list as gone even while it slides away.
        currentList = null;
        adjustCommands(0);
        if(id != null)
            if(currentVideo != null && currentVideo.getCameraId().equals(id))
            {
                fetcher.goAgain(currentVideo);
            } else
            {
                advertImage = null;
                advert = advertManager.getAdvert();
                if(advert != null)
                {
                    advertImage = advert.getAdvertImage();
                    adjustCommands(0);
                }
                if(!isList && !isPresets)
                {
                    panelMover.setValue(panelX + panelWidth);
                    panelMover.move(panelX, 1200);
                } else
                {
                    panelMover.setValue(panelX);
                }
                cameraRequestTime = System.currentTimeMillis();
                loading = true;
                status = (new StringBuffer()).append("Loading ").append(describeCamera(id)).toString();
                fetcher.goNext(id);
                pendingCameraId = id;
                // Until the camera's info is cached the selector is hidden; dataFetched restores
                // it when the info arrives.
                if(!dataFetched())
                    browseCount = 0;
            }
        repaint();
    }

    /**
     * Records the mode to return to, switches to the error commands and wraps the message to panel
     * width. It slides the list or presets away the same way setCameraMode does.
     */
    private void showError(String message)
    {
        boolean isList = mode == 1;
        boolean isPresets = mode == 2;
        errorReturnMode = mode;
        adjustCommands(5);
        messageLines = wrapText(message.trim(), panelWidth, Font.getDefaultFont());
        status = "Error Occured";
        if(isList)
        {
            cameraMover.setValue(screenWidth);
            listMover.move(screenHeight, 700);
            previousList = currentList;
        } else
        if(isPresets)
        {
            presetsMover.setValue(0);
            presetsSlideMover.move(-screenHeight, 700);
        }
        repaint();
    }

    /**
     * Runs when a digit has been held for 600 ms. Clearing the key first stops the following
     * release from also recalling the slot. The slot gets the fetcher's CameraInfo for the shown
     * camera, and the status shows it, for example "3: " and the camera's name.
     */
    private void assignPreset(int key)
    {
        presetKeyTask.key = -1;
        if(currentVideo == null)
            return;
        if(key - KEY_NUM0 < 0 || key - KEY_NUM0 > 9)
        {
            return;
        } else
        {
            String id = currentVideo.getCameraId();
            CameraInfo camera = fetcher.getCamera(id);
            presets[key - KEY_NUM0] = camera;
            status = (new StringBuffer()).append(key - KEY_NUM0).append(": ").append(camera.getName()).toString();
            repaint();
            return;
        }
    }

    /**
     * A release before the long-press task has run counts as a short press. It cancels the task
     * and loads the slot's camera, hands its info to the fetcher and highlights the matching
     * presets row, so key 1 gives row 0 and key 0 gives row 9.
     */
    private void releasePresetKey(int key)
    {
        if(presetKeyTask.key != -1)
        {
            cancelInvocation(presetKeyTask);
            presetKeyTask.key = -1;
            if(key >= KEY_NUM0 && key <= KEY_NUM9)
            {
                CameraInfo preset = presets[key - KEY_NUM0];
                if(preset != null)
                {
                    presetIndex = (key - KEY_NUM0 + 9) % 10;
                    fetcher.putCameraInfo(preset);
                    setCameraMode(preset.getId(), false);
                }
            }
        }
    }

    /**
     * Walks from the shown camera by the gap between browseIndex and currentIndex, along previous
     * links when browsing back and next links otherwise. For example, currentIndex 3 and
     * browseIndex 1 take two previous steps. It returns null if the chain breaks.
     */
    private String getBrowseCameraId()
    {
        CameraInfo camera = fetcher.getCamera(cameraId);
        if(browseIndex < currentIndex)
        {
            for(int i = 0; i < currentIndex - browseIndex; i++)
            {
                if(camera == null)
                    break;
                camera = fetcher.getCamera(camera.getPrevId());
            }

        } else
        {
            for(int i = 0; i < browseIndex - currentIndex; i++)
            {
                if(camera == null)
                    break;
                camera = fetcher.getCamera(camera.getNextId());
            }

        }
        if(camera == null)
            return null;
        else
            return camera.getId();
    }

    private void startInvokerThread()
    {
        invokerThread = new Thread(new Runnable() {

            public final void run()
            {
                runInvoker();
            }
        });
        invokerThread.start();
    }

    /**
     * Clearing the flag and notifying the queue wakes a waiting invoker so it can see the flag.
     */
    private void stopInvokerThread()
    {
        invokerRunning = false;
        synchronized(taskQueue)
        {
            taskQueue.notifyAll();
        }
    }

    // Runs queued tasks when they fall due; the queue is kept sorted by due time.
    public final void runInvoker()
    {
        // Waits up to 4 seconds on an empty queue, or until the head task is due. Inserts and head
        // removals notify the queue so the wait is recomputed. A due head is removed and run
        // outside the lock, so a task may schedule itself again.
        while(invokerRunning)
        {
            PriorityTask task = null;
            synchronized(taskQueue)
            {
                while(invokerRunning)
                {
                    long wait = 4000L;
                    if(taskQueue.size() > 0)
                    {
                        task = (PriorityTask)taskQueue.elementAt(0);
                        wait = task.time - System.currentTimeMillis();
                    }
                    if(wait > 0L)
                    {
                        try
                        {
                            taskQueue.wait(wait);
                        }
                        catch(InterruptedException e) { }
                        continue;
                    }
                    if(task != null)
                    {
                        taskQueue.removeElement(task);
                        break;
                    }
                }
            }
            if(task != null)
                task.run();
        }
    }

    /**
     * Each runnable is queued at most once. Scheduling one that is already queued only moves it
     * earlier, and a later time is ignored. For example, a task due in 600 ms scheduled again for
     * 300 ms moves to 300 ms, and it then needs a fresh invokeLater after it has run.
     */
    public final void invokeLater(Runnable runnable, long delay)
    {
        PriorityTask task = findTask(runnable);
        long time = System.currentTimeMillis() + delay;
        if(task == null)
        {
            task = new PriorityTask(runnable, time);
        } else
        {
            if(!task.moveEarlier(time))
                return;
            removeTask(task);
        }
        priorityInsert(task);
    }

    public final void cancelInvocation(Runnable runnable)
    {
        synchronized(taskQueue)
        {
            PriorityTask task = findTask(runnable);
            if(task != null)
                removeTask(task);
        }
    }

    /**
     * Only removing the head wakes the invoker, since only the head sets its wait time.
     */
    private void removeTask(PriorityTask task)
    {
        synchronized(taskQueue)
        {
            if(taskQueue.size() > 0 && task == taskQueue.elementAt(0))
            {
                taskQueue.removeElement(task);
                taskQueue.notifyAll();
            } else
            {
                taskQueue.removeElement(task);
            }
        }
    }

    /**
     * Inserts before the first task due strictly later, so tasks with equal times keep their
     * insertion order. It notifies when the new task becomes the head, or is the only entry.
     */
    public final void priorityInsert(PriorityTask task)
    {
        synchronized(taskQueue)
        {
            for(int i = 0; i < taskQueue.size(); i++)
            {
                PriorityTask queued = (PriorityTask)taskQueue.elementAt(i);
                if(task.time < queued.time)
                {
                    taskQueue.insertElementAt(task, i);
                    if(i == 0)
                        taskQueue.notifyAll();
                    return;
                }
            }

            taskQueue.addElement(task);
            if(taskQueue.size() == 1)
                taskQueue.notifyAll();
        }
    }

    public final PriorityTask findTask(Runnable runnable)
    {
        synchronized(taskQueue)
        {
            for(int i = 0; i < taskQueue.size(); i++)
            {
                PriorityTask task = (PriorityTask)taskQueue.elementAt(i);
                if(task.runnable == runnable)
                    return task;
            }

            return null;
        }
    }

    /**
     * Builds the title text for a camera: its name prefixed with its preset slot, as in "3: name",
     * when it is saved in one. The slot of the highlighted presets row is checked first, then the
     * lowest matching slot. It returns "..." or "Loading..." while the fetcher has no info and
     * "<fetching...>" for a null id.
     */
    private String describeCamera(String id)
    {
        if(id == null)
            return "<fetching...>";
        int index = isPresetAt(id, (presetIndex + 1) % presets.length) ? (presetIndex + 1) % presets.length : findPresetIndex(id);
        if(index < 0)
        {
            if(fetcher.getCamera(id) == null)
                return "...";
            else
                return fetcher.getCamera(id).getName();
        }
        if(fetcher.getCamera(id) == null)
            return (new StringBuffer()).append(index).append(": ").append("Loading...").toString();
        else
            return (new StringBuffer()).append(index).append(": ").append(fetcher.getCamera(id).getName()).toString();
    }

    private boolean isPresetAt(String id, int index)
    {
        return presets[index] != null && presets[index].getId().equals(id);
    }

    /**
     * Loads the slot of the highlighted row; an empty slot does nothing. The presets screen slides
     * off to the left, and the saved CameraInfo is given to the fetcher when the fetcher lacks it.
     */
    private void recallPreset()
    {
        CameraInfo p = presets[(presetIndex + 1) % presets.length];
        if(p != null)
        {
            presetsMover.move(-screenWidth, 400);
            if(fetcher.getCamera(p.getId()) == null)
                fetcher.putCameraInfo(p);
            setCameraMode(p.getId(), false);
        }
    }

    /**
     * Camera-mode keys. A digit arms the 600 ms long press, whose release goes to
     * releasePresetKey. FIRE or OK loads the browsed camera or clicks the advert. Directions move
     * browseIndex within 0 to browseCount - 1. After any other key, the selector animation and the
     * status are still refreshed.
     */
    private void handleKey(int key)
    {
        if(key >= KEY_NUM0 && key <= KEY_NUM9)
        {
            presetKeyTask.key = key;
            invokeLater(presetKeyTask, 600L);
            return;
        }
        int gameCode = getGameAction(key);
        if(gameCode == FIRE || getKeyName(key).equals("OK"))
        {
            if(browseIndex != currentIndex && browseCount > 0)
                setCameraMode(getBrowseCameraId(), false);
            else
            if(advert != null && advert.isClickable())
            {
                long now = System.currentTimeMillis();
                if(now - lastAdvertClick > 2000L)
                {
                    lastAdvertClick = System.currentTimeMillis();
                    advertClicked();
                    return;
                }
            }
            return;
        }
        if((gameCode == LEFT || gameCode == UP) && browseIndex > 0)
            browseIndex--;
        else
        if((gameCode == RIGHT || gameCode == DOWN) && browseIndex < browseCount - 1)
            browseIndex++;
        selectorMover.move(browseIndex * dotSpacing, 300);
        String cameraId = getBrowseCameraId();
        // Browsing away from the shown camera prefixes the status with "Browse: "; the fetcher is
        // told the browsed id.
        status = browseIndex == currentIndex ? describeCamera(cameraId) : (new StringBuffer()).append("Browse: ").append(describeCamera(cameraId)).toString();
        if(cameraId != null)
            fetcher.browseTo(cameraId);
        repaint();
    }

    /**
     * Presets keys. A digit press highlights its row and arms the long press, and a release before
     * it fires recalls the slot. Up and Down move the highlight within the ten rows and Left is
     * ignored. Right, FIRE or OK arm the highlighted slot, and their release before the timer
     * fires recalls it.
     */
    private void handlePresetKey(int key, boolean on)
    {
        int gameCode = getGameAction(key);
        if(key >= KEY_NUM0 && key <= KEY_NUM9)
        {
            // Maps digits to rows: key 1 is row 0 and key 0 is row 9.
            int index = (key - KEY_NUM0 + 9) % 10;
            if(!on)
            {
                if(presetKeyTask.key != -1)
                {
                    cancelInvocation(presetKeyTask);
                    presetKeyTask.key = -1;
                    recallPreset();
                }
                return;
            }
            presetIndex = index;
            presetKeyTask.key = key;
            invokeLater(presetKeyTask, 600L);
            repaint();
            return;
        }
        if(on)
        {
            if(gameCode == UP && presetIndex > 0)
            {
                presetIndex--;
                repaint();
                return;
            }
            if(gameCode == DOWN && presetIndex < presets.length - 1)
            {
                presetIndex++;
                repaint();
                return;
            }
            if(gameCode == LEFT)
                return;
            if((gameCode == RIGHT || gameCode == FIRE || getKeyName(key).equals("OK")))
            {
                // Right, Fire or OK arm a long press on the highlighted slot, with the digit code
                // rebuilt as slot + KEY_NUM0. Holding assigns the current camera to it; releasing early
                // recalls it.
                key = (presetIndex + 1) % presets.length + KEY_NUM0;
                presetKeyTask.key = key;
                invokeLater(presetKeyTask, 600L);
                repaint();
                return;
            }
        } else
        if((gameCode == RIGHT || gameCode == FIRE || getKeyName(key).equals("OK")) && presetKeyTask.key != -1)
        {
            cancelInvocation(presetKeyTask);
            presetKeyTask.key = -1;
            recallPreset();
        }
    }

    /**
     * Ignored while the please-wait list is shown. In cities mode the selected city's id becomes
     * the new fetcher source; otherwise an id starting with "C" opens a camera and any other id
     * opens a list.
     */
    public final synchronized void doListSelect()
    {
        if(currentList == Generation.pleaseWaitGen)
            return;
        if(citiesMode)
        {
            String cityId = citiesList.getChildId(citiesList.getSelection());
            activateFetcher(cityId);
        } else
        {
            String id = currentList.getChildId(currentList.getSelection());
            if(id.startsWith("C"))
                setCameraMode(id, false);
            else
                setListMode(id);
        }
    }

    /**
     * Exceptions from key handling are swallowed so a failed key press leaves the view as it was.
     * Mode 3 keys go to the camera handler.
     */
    public final void keyPressed(int key)
    {
        try
        {
            if(!ready)
                return;
            // '#' clears the error state.
            if(key == KEY_POUND && errorState)
            {
                errorState = false;
                errorTitle = "";
                errorMessage = "";
            }
            if(mode == 1)
                handleListKey(key, true);
            else
            if(mode == 0 || mode == 3)
                handleKey(key);
            else
            if(mode == 2)
                handlePresetKey(key, true);
        }
        catch(Exception x) { }
    }

    /**
     * Releases are routed like presses; in camera and start modes only the short-press preset
     * recall uses them.
     */
    public final void keyReleased(int key)
    {
        try
        {
            if(!ready)
                return;
            if(mode == 1)
                handleListKey(key, false);
            else
            if(mode == 0 || mode == 3)
                releasePresetKey(key);
            else
            if(mode == 2)
                handlePresetKey(key, false);
        }
        catch(Exception x) { }
    }

    /**
     * A digit press highlights its row (key 1 is row 0, key 0 is row 9) if the row exists, and its
     * release opens the selection. Up and Down move within the list, Left goes back, and Right,
     * FIRE or OK open the selection; the other keys act only on press.
     */
    public final void handleListKey(int key, boolean on)
    {
        if(key >= KEY_NUM0 && key <= KEY_NUM9)
        {
            int index = (key - KEY_NUM0 + 9) % 10;
            if(index < currentList.getChildCount())
                if(on)
                {
                    currentList.setSelection(index);
                    repaint();
                } else
                {
                    doListSelect();
                }
            return;
        }
        if(!on)
            return;
        int gameCode = getGameAction(key);
        if(gameCode == UP && currentList != null && currentList.getSelection() > 0)
        {
            currentList.setSelection(currentList.getSelection() - 1);
            repaint();
            return;
        }
        if(gameCode == DOWN && currentList != null && currentList.getSelection() < currentList.getChildCount() - 1)
        {
            currentList.setSelection(currentList.getSelection() + 1);
            repaint();
            return;
        }
        if(gameCode == LEFT)
        {
            goBack();
            return;
        }
        if((gameCode == RIGHT || gameCode == FIRE || getKeyName(key).equals("OK")))
            doListSelect();
    }

    /**
     * Called when the fetcher reports a finished screen; in camera mode it forces the shown camera
     * to reload.
     */
    public final void screenComplete()
    {
        if(mode == 0)
            setCameraMode(cameraId, true);
    }

    /**
     * Ignored while the please-wait list is shown. A list whose id differs from its parent's id
     * highlights itself in the parent and opens the parent. At a root list in travel mode it goes
     * back to the city list.
     */
    private void goBack()
    {
        if(currentList == Generation.pleaseWaitGen)
            return;
        if(currentList != null && currentList.getId() != null && !currentList.getId().equals(currentList.getParentId()))
        {
            Generation parent = fetcher.getGeneration(currentList.getParentId());
            if(parent != null)
                parent.setSelectedChild(currentList.getId());
            setListMode(currentList.getParentId());
        } else
        if(currentList.getParentId().equals(TOP_ID) && Settings.getResource(Settings.TRAVEL_MODE).equals("1"))
        {
            citiesMode = true;
            adjustCommands(1);
            currentList = citiesList;
            ready = true;
            setListMode(TOP_ID);
            repaint();
        }
    }

    /**
     * Draws the presets screen at (xx, yy) with the same row layout and scrolling offset as
     * drawList. Row i shows slot (i + 1) % 10, with empty slots greyed as "unassigned".
     */
    public final void drawPresets(Graphics g, int xx, int yy)
    {
        g.setColor(0xaaaaaa);
        g.fillRect(xx, yy, screenWidth, screenHeight);
        drawPresetTitleBar(g, xx, yy);
        g.setFont(font);
        g.setColor(0xffff00);
        g.drawString("Presets (hold to set)", xx + screenWidth / 2, yy + 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(xx, yy + headerHeight, screenWidth, screenHeight - headerHeight);
        int offset = 0;
        int listHeight = itemHeight * presets.length;
        if(listHeight > screenHeight - headerHeight)
            offset = (presetIndex * (screenHeight - headerHeight - listHeight)) / (presets.length - 1);
        g.setColor(0);
        for(int i = 0; i < presets.length; i++)
        {
            if((i + 1) * itemHeight + offset < 0)
                continue;
            if(i * itemHeight + offset > screenHeight - headerHeight)
                break;
            if(i == presetIndex)
            {
                g.drawImage(listSelectionImage, xx, yy + offset + headerHeight + i * itemHeight, Graphics.TOP | Graphics.LEFT);
                if(i < 10)
                {
                    int t = yy + offset + headerHeight + i * itemHeight;
                    int b = t + itemHeight;
                    if(t < yy + headerHeight)
                        t = yy + headerHeight;
                    if(t < b)
                    {
                        g.setClip(xx, t, itemHeight, b - t);
                        g.drawImage(selectedNumbers, xx, yy + offset + headerHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else
            {
                g.drawImage(listLineImage, xx, yy + offset + headerHeight + i * itemHeight, Graphics.TOP | Graphics.LEFT);
                if(i < 10)
                {
                    int t = yy + offset + headerHeight + i * itemHeight;
                    int b = t + itemHeight;
                    if(t < yy + headerHeight)
                        t = yy + headerHeight;
                    if(t < b)
                    {
                        g.setClip(xx, t, itemHeight, b - t);
                        g.drawImage(listNumbers, xx, yy + offset + headerHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setClip(xx, yy + headerHeight, screenWidth, screenHeight - headerHeight);
            int index = (i + 1) % presets.length;
            String name;
            String trimName;
            if(presets[index] != null)
            {
                name = presets[index].getName();
                trimName = presets[index].getTrimName();
                g.setColor(0);
            } else
            {
                name = "unassigned";
                trimName = "unassigned";
                g.setColor(0xa0a0a0);
            }
            if(i != presetIndex)
            {
                g.setFont(font);
                g.drawString(trimName, xx + 4 + itemHeight, (yy + offset + headerHeight + i * itemHeight) + 1, Graphics.TOP | Graphics.LEFT);
            } else
            {
                if(!name.equals(scrollingLabel.text))
                {
                    // The label width subtracts xx, so it narrows while the screen slides
                    // sideways.
                    scrollingLabel.start(g.getFont(), name, (screenWidth - xx - 4 - itemHeight) - itemHeight);
                    scrollingLabel.shadowColor = 0;
                }
                scrollingLabel.draw(g, xx + 4 + itemHeight, (yy + offset + headerHeight + i * itemHeight) + 1);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns the lowest slot holding the camera, or -1.
     */
    private int findPresetIndex(String id)
    {
        for(int i = 0; i < presets.length; i++)
            if(presets[i] != null && presets[i].getId().equals(id))
                return i;

        return -1;
    }

    /**
     * Records the mode for Cancel and slides the presets screen down from above over 700 ms.
     */
    private void openPresets()
    {
        cancelMode = mode;
        presetsMover.setValue(0);
        presetsSlideMover.setValue(-screenHeight);
        presetsSlideMover.move(0, 700);
        adjustCommands(2);
        repaint();
    }

    /**
     * At start-up the first fetched data makes keys active and opens the root list; afterwards it
     * only resolves the pending request.
     */
    public final void onDataFetched()
    {
        messageLines = null;
        dataFetched();
        if(mode == 3)
        {
            ready = true;
            setListMode(TOP_ID);
        }
    }

    /**
     * Errors reported while in camera mode are not shown.
     */
    public final void onErrorOccured(String message)
    {
        if(mode != 0)
            showError(message);
    }

    // Splits text at spaces into lines that fit the given width.
    private static String[] wrapText(String text, int width, Font font)
    {
        // Greedy fill: end is the index just after the last space whose text still fits, and a
        // line is emitted from start to end - 1 when the next word overflows. The tail goes on one
        // line if it fits; otherwise it splits at end. Empty text gives one empty line.
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        for(int next = 0; (next = text.indexOf(' ', end)) != -1;)
            // a word wider than a whole line is kept on a line of its own
            if(start == end || font.substringWidth(text, start, next - start) <= width - 2)
            {
                end = next + 1;
            } else
            {
                lines.addElement(text.substring(start, end - 1));
                start = end;
            }

        if(start == end || font.substringWidth(text, start, text.length() - start) <= width - 2)
        {
            lines.addElement(text.substring(start, text.length()));
        } else
        {
            lines.addElement(text.substring(start, end - 1));
            lines.addElement(text.substring(end, text.length()));
        }
        String ss[] = new String[lines.size()];
        for(int i = 0; i < lines.size(); i++)
            ss[i] = (String)lines.elementAt(i);

        return ss;
    }

    public final void onStart(IMessage message)
    {
    }

    public final void onEnd(IMessage message)
    {
        if(message instanceof TravelModeCitiesMessage)
        {
            TravelModeCitiesMessage cmessage = (TravelModeCitiesMessage)message;
            loadCities(cmessage.getResult());
        }
    }

    /**
     * Reads four bytes as a little-endian int: {1, 0, 0, 0} gives 1 and {0, 1, 0, 0} gives 256. It
     * needs at least four bytes.
     */
    public static int getInt(byte data[])
    {
        return (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[0] & 0xff;
    }

    public static int getScrollStep()
    {
        return scrollStep;
    }

    public static boolean isViewMoving(TrafficView view)
    {
        return view.isMoving();
    }

    public static int getTickDelay()
    {
        return tickDelay;
    }

    public static Advert getAdvert(TrafficView view)
    {
        return view.advert;
    }

    public static JalreLiaMidlet getMidlet(TrafficView view)
    {
        return view.midlet;
    }

    public static void assignPresetFromKey(TrafficView view, int key)
    {
        view.assignPreset(key);
    }

    public static VideoTask getVideoTask(TrafficView view)
    {
        return view.videoTask;
    }

    public static int getFrameDelay(TrafficView view)
    {
        return view.frameDelay;
    }

    /**
     * Sets the status text and returns the new value.
     */
    public static String setTitle(TrafficView view, String newTitle)
    {
        return view.status = newTitle;
    }

    public static int getMode(TrafficView view)
    {
        return view.mode;
    }

    public static String getTitle(TrafficView view)
    {
        return view.status;
    }

    // Fires when a digit key has been held long enough: stores the current camera under that key.
    private final class PresetKeyTask implements Runnable
    {
        /**
         * Armed digit key code, or -1 when no long press is pending; the release handlers test it
         * to tell short presses from long ones.
         */
        public int key;

        public final void run()
        {
            assignPresetFromKey(TrafficView.this, key);
        }
    }

    // Draws a text that scrolls sideways when it is wider than its area.
    private final class ScrollingLabel implements Runnable
    {
        public String text;
        public int textWidth;
        public int width;
        public long startTime;
        public int x;
        public int y;
        public int height;
        public boolean scrolling;
        public int shadowColor;

        ScrollingLabel()
        {
            shadowColor = 0;
            scrolling = false;
        }

        /**
         * Sets the text and the visible width. Scrolling starts 1.5 seconds later and only when
         * the text is wider than the width.
         */
        public final void start(Font font, String text, int width)
        {
            this.text = text;
            height = font.getHeight() + 1;
            textWidth = font.stringWidth(text);
            this.width = width;
            startTime = System.currentTimeMillis() + 1500L;
            scrolling = textWidth > width;
        }

        /**
         * Runs from the invoker and repaints only the label's last drawn rectangle.
         */
        public final void run()
        {
            repaint(x, y, width, height);
        }

        /**
         * Draws the text within width, shifted left by one pixel per scrollStep milliseconds,
         * wrapping every textWidth + 60 pixels. A second copy follows 60 pixels after the first so
         * the loop has no gap. For example, textWidth 200 and 10 seconds of scrolling give a shift
         * of 200, so the second copy starts 60 pixels in.
         */
        public final void draw(Graphics g, int x, int y)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            this.x = x;
            this.y = y;
            g.clipRect(x, y, width, height);
            int elapsed = (int)(Mover.getNow() - startTime);
            if(!scrolling || elapsed < 0)
                elapsed = 0;
            int shift = elapsed / getScrollStep() % (textWidth + 60);
            g.setColor(0);
            // A shadowColor of 0 means no shadow; otherwise black is drawn one pixel down-right
            // and the text in shadowColor on top.
            if(shadowColor != 0)
            {
                g.drawString(text, x - shift + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(shadowColor);
            }
            g.drawString(text, x - shift, y, Graphics.TOP | Graphics.LEFT);
            if(scrolling && -shift + textWidth + 60 < width)
            {
                g.setColor(0);
                if(shadowColor != 0)
                {
                    g.drawString(text, x - shift + textWidth + 60 + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(shadowColor);
                }
                g.drawString(text, x - shift + textWidth + 60, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            // Re-queues itself every tickDelay while it scrolls and no Mover is active, so a
            // sliding screen stops label repaints.
            if(scrolling && !isViewMoving(TrafficView.this))
                invokeLater(this, getTickDelay());
        }
    }

    // Entry of the delayed-invocation queue.
    static final class PriorityTask
    {
        public long time;
        public Runnable runnable;

        PriorityTask(Runnable runnable, long time)
        {
            this.runnable = runnable;
            this.time = time;
        }

        public final void run()
        {
            runnable.run();
        }

        /**
         * Moves the due time only to an earlier time and reports whether it did; invokeLater drops
         * a later time.
         */
        public final boolean moveEarlier(long newTime)
        {
            if(newTime < time)
            {
                time = newTime;
                return true;
            }
            return false;
        }
    }

    /**
     * 300 ms between label repaints, and 50 ms per pixel of label scroll.
     */
    static 
    {
        tickDelay = 300;
        scrollStep = 50;
    }
}
