package jalrelia;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.system.RadioInfo;

/**
 * The main class for obtaining data from the server.
 */
public class Fetcher implements Runnable {
    private int frameCount;
    private String frameDelay = "0.3";
    private String userId;
    private String gateway = null;
    private WebConnector connector;
    private String path;
    private Hashtable items;
    
    private Object videoLock;
    private VideoFrames videoFrames;
    private boolean videoReady;
    private String videoCookie;
    private int videoWidth = 60;
    private int videoHeight = 40;
    
    /**
     * The point of view
     */
    private String currentView;
    private String browseTarget;
    private String previousView;
    private String adName;
    private Image adImage;
    
    private Object lock;
    private boolean adRequested;

    private String nextView;

    private MessageListener listener;

    private boolean stopped = false;

    private int requestCount = 0;

    /**
     * Public constructor
     * @param webAddress On the form "http://host:port/path", e.g. "http://www.example.com:80/".
     * @param frameCount Nr of frames in short video sequence
     */
    public Fetcher(String webAddress, int frameCount) {
        int schemeEnd = webAddress.indexOf("://");
        String path;
        String hostname;
        // Handle <host>:<port>/<path>
        int pathStart = webAddress.indexOf("/", schemeEnd < 0 ? 0 : schemeEnd + 3);
        int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        hostname = webAddress.substring(hostStart, pathStart);
        path = webAddress.substring(pathStart);
        
        // If APN setting is available and valid, use it.
        try {
            // A missing or non-numeric setting, or a negative index, throws and is caught, which
            // leaves gateway null.
            int apn = Integer.parseInt(Settings.getResource(Settings.APN));
           if (apn < RegistrationScreen.NETWORK_GATEWAYS.length) {
               gateway = RegistrationScreen.NETWORK_GATEWAYS[apn];
           }
        } catch (Exception e) {}        

        connector = new WebConnector(hostname);
        this.path = path;
        
        userId = readIdFromRMS(); // Get id from persistent storage
        items = new Hashtable();
        
        previousView = "";
        videoCookie = "";
        this.frameCount = frameCount;
        currentView = "";
        // A non-null nextView makes run() send the first request without waiting.
        nextView = TrafficView.TOP_ID; // Go to top
        adName = "no-ads";
        adRequested = true;
        
        // Main data consumer should wait first time
        videoReady = false;
        videoLock = new Object();
        
        lock = new Object();
        stopped = false;
    }
    
    /**
     * Runs the fetch loop on a thread of its own.
     */
    public void start() {
        new Thread(this).start();
    }

    /**
     * Should be called when this object is discarded.
     */
    public void stop() {
        // stopped is set under lock so the wait loop in run() sees it. After this, items is null
        // and item lookups must not be made.
        try {
            synchronized (lock) {
                stopped = true;
                items = null;
            }
        } catch (Exception e) {}
        try {
            connector.close();
        } catch (Exception e) {}
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {}
        System.gc();
    }
    
    /**
     * Reads user id from persistent storage.
     * @return The id if it was found or "" otherwise
     */
    public String readIdFromRMS() {
        // The store is opened without creating it, so a missing store ends in the catch and
        // returns "". Only the first record is read.
        RecordStore rs = null;
        try {
            String id = "";
            rs = RecordStore.openRecordStore("id", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                int recId = re.nextRecordId();
                id = new String(rs.getRecord(recId));
            }
            rs.closeRecordStore();
            return id;
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e1) {}
            return "";
        }
    }
    
    /**
     * Writes user id to persistent storage.
     */
    public void writeIdToRMS(String id) {
        // Overwrites the first record if there is one, otherwise adds it, so only one id record is
        // kept. A failure is swallowed and the id is simply not persisted.
        RecordStore rs = null;
        byte[] id_bytes = id.getBytes();
        try {
            rs = RecordStore.openRecordStore("id", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            int recId = -1;
            if (re.hasNextElement()) {
                recId = re.nextRecordId();
            }
            if (recId >= 0)
                rs.setRecord(recId, id_bytes, 0, id_bytes.length);
            else
                rs.addRecord(id_bytes, 0, id_bytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e1) {}
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
    
    private int itemsLoaded;
    public int getItemsLoaded() {
        return itemsLoaded;
    }

    /**
     * Sets some characteristics to the Generation class.
     * @param font The font to use when calculating string widths.
     * @param maxWidth Label must fit into this dimension.
     */
    public void setGenerationCharacteristics(Font font, int maxWidth) {
        Generation.setCharacteristics(font, maxWidth);
    }
    
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }
    
    public String getCurrentView() {
        return currentView;
    }

    /**
     * Called when a new view is chosen when user "enters" a generation to store its id.
     * @param id The id of the new view, or one of generation screen's or camera screen's special views
     */
    public void goNext(String id) {
        // A non-null nextView marks a pending request that run() consumes. "Gtop" also clears
        // previousView, so the next request carries an empty "from".
        browseTarget = null;
        synchronized (lock) {
            if (id.equals(TrafficView.TOP_ID))
                previousView = "";
            nextView = id;
            lock.notify();
        }
    }

    /**
     * Called when view is browsed to get different view of same things.
     * @param viewId The id of the new view, or one of generation screen's or camera screen's special views
     */
    public void browseTo(String viewId) {
        // Neither locked nor notified, so it only affects the next request. goNext clears it.
        browseTarget = viewId;
    }

    /**
     * Requests a new video clip for the camera of the given frames.
     */
    public void goAgain(VideoFrames prevFrames) {
        synchronized (lock) {
            // Queues a repeat only when no request is pending, so a pending navigation is never
            // overwritten. The cookie is sent with that request.
            if (nextView == null) {
                nextView = prevFrames.getCameraId();
                videoCookie = prevFrames.getCookie();
                lock.notify();
            }
        }
    }
    
    /**
     * If video is ready, the image sequence is returned, otherwise null.
     */
    public VideoFrames getVideo() {
        // Clearing the flag hands each clip out once. The flag can also be set without new frames,
        // and then the last frames, or null, are returned.
        synchronized (videoLock) {
            if (videoReady) {
                videoReady = false;
                return videoFrames;
            } else {
                return null;
            }
        }
    }
    
    public void setFrameDelay(int delayMillis) {
        // Example: 35 gives "3.5", 300 gives "30.0".
        frameDelay = (delayMillis / 10) + "." + (delayMillis % 10);
    }

    /**
     * Returns a camera info or generation info, or null if not found.
     */
    public Object getItem(String id) {
        if (id == null)
            return null;
        return items.get(id);
    }
    
    /**
     * Stores camera info unless an item with the same id is already present.
     */
    public void putCameraInfo(CameraInfo cam) {
        // Unlike readCameraInfo, this never replaces an existing entry.
        if (items.get(cam.getId()) == null) {
            items.put(cam.getId(), cam);
        }
    }
   
    /**
     * Returns camera info for given id, or null.
     */
    public CameraInfo getCamera(String id) {
        Object item = getItem(id);
        return item instanceof CameraInfo ? (CameraInfo)item : null;
    }
    
    /**
     * Returns generation info for given id, or null.
     */
    public Generation getGeneration(String id) {
        Object item = getItem(id);
        return item instanceof Generation ? (Generation)item : null;
    }

    /**
     * Return advertisement image, or null if it's not available yet.
     */
    public Image getAdImage() {
        synchronized (lock) {
            adRequested = true;
        }
        // Null until an 'A' record has been read.
        return adImage;
    }
    
    /**
     * Main thread loop; fetches data from server.
     */
    public void run() {
        // One request per consumed nextView. The 2 s wait slices let a stop be noticed even
        // without a notify.
        while (true) {
            if (stopped)
                break;
            try {              
                final int retryRate = 2000;
                boolean fetchVideo = false;
                // Unless a browse target is set, "browse" is the view that was current before this
                // request.
                String viewId = currentView;
                int frameCount;

                // Wait for generation to be entered or first time gone
                synchronized (lock) {
                    while (!stopped && nextView == null) {
                        try {
                            lock.wait(retryRate);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (stopped)
                        break;
                    currentView = nextView;
                    nextView = null;
                    frameCount = this.frameCount;
                    if (adRequested) {
                        adRequested = false;
                    }
                    if (browseTarget != null)
                        viewId = browseTarget;
                }

                // Generate request
                String request =
                    "from=" + previousView
                    + "&to=" + currentView
                    + "&browse=" + viewId
                    + "&frames=" + frameCount
                    + "&delay=" + frameDelay
                    + "&quality=" + 35
                    + "&video=" + videoCookie
                    + "&width=" + videoWidth
                    + "&height=" + videoHeight
                    + "&user=" + userId
                    + "&device=blackberry"
                    + "&request=" + requestCount++;

                // Fetch it!
                String errorMessage = null;
                // Counts the records of this response only, including unknown command bytes.
                itemsLoaded = 0;
                try {
                    checkRadioState();
                    connector.open(path, request, gateway);
                    // Each record starts with one command byte, and a negative value ends the
                    // stream. An unknown command consumes only its own byte.
                    while (!stopped) {
                        int cmd = connector.readByte();
                        if (cmd < 0) {
                            // End of stream
                            break;
                        }
                        itemsLoaded++;
                        switch (cmd) {
                        case 'A':
                            readAdImage();
                            break;
                        case 'C':
                            readCameraInfo();
                            break;
                        case 'G':
                            readGeneration();
                            break;
                        case 'V':
                            fetchVideo = readVideoFrames();
                            break;
                        case 'D':
                            removeItem();
                            break;
                        case 'U':
                            // The server may assign a user id. It is persisted only when it
                            // changes.
                            String newId = connector.readString();
                            if (!userId.equals(newId)) {
                                userId = newId;
                                writeIdToRMS(userId);
                            }
                            break;
                        }
                    }
                } catch (SecurityException e) {
                    // This catch must stay ahead of the Exception catch, since Exception would
                    // otherwise cover it.
                    errorMessage = "ERRPERM01 – Application does not sufficient permissions to connect. You may need to check the permission settings on your device.";
                } catch (Exception e) {
                    errorMessage = "ERRSCONN01 - An error occurred while connecting to the server. Please try again by selecting Resume from the menu.";
                } finally {
                    // Runs on every path, including a stop in mid-read.
                    connector.close();
                }

                // Notify listener: data has been fetched...
                if (!stopped) {
                    if (listener != null) {
                        if (errorMessage == null)
                            listener.onDataFetched();
                        else
                            listener.onErrorOccured(errorMessage);
                    }

                    // Send a dummy video frame if video is wanted but wasn't sent
                    if (videoCookie.length() > 0 && !fetchVideo) {
                        synchronized (videoLock) {
                            videoReady = true;
                        }
                    }

                    // Remember previous view for transition
                    previousView = currentView;
                }
            } catch (Exception e) {
                // In case something unknown occured, regardless of thread death...
                synchronized (videoLock) {
                    videoReady = true;
                }
            }
        }
    }

    /**
     * Reads the ad name and ad image and stores them in instance variables.
     * @throws IOException
     */
    private void readAdImage() throws IOException {
        adName = connector.readString();
        adImage = connector.readImage();
    }
    
    /**
     * Reads camera info.
     * @throws IOException
     */
    private void readCameraInfo() throws IOException {
        // Field order: id, name, parent, previous, next. Empty neighbour ids become null. An entry
        // with the same id is replaced.
        String id = readString();
        String name = connector.readString();
        String parentId = readString();
        String prevId = readString();
        String nextId = readString();
        if (nextId.length() == 0)
            nextId = null;
        if (prevId.length() == 0)
            prevId = null;
        items.put(id, new CameraInfo(id, name, parentId, prevId, nextId));
    }

    /**
     * Reads video clip.
     * @throws IOException
     * @return true if video was present
     */
    private boolean readVideoFrames() throws IOException {
        // Record layout: cookie, a frame count byte (0-255), then one image holding all frames.
        // The clip is tagged with currentView, which goAgain later reads back as the camera id.
        String cookie = connector.readString();
        int count = connector.readByte();
        if (count < 0)
            throw new IOException("ERRVREAD01 – An error occurred while reading from the server.");
        try {
            Image sprite = connector.readImage();
            synchronized (videoLock) {
                videoFrames = new VideoFrames(sprite, count, cookie, currentView);
                videoReady = true;
            }
            return true;
        } catch (Exception e) {
            // Any image failure becomes an IOException, so run() reports it as a connection error.
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Reads generation info.
     * @throws IOException
     */
    private void readGeneration() throws IOException {
        // Record layout: id, name, parent, selection byte, count byte, then count pairs of child
        // id and name. Because selection must be below count, a generation with zero children is
        // rejected.
        String id = readString();
        String name = connector.readString();
        String parentId = readString();

        int selection = connector.readByte();
        if (selection < 0)
            throw new IOException("ERRCREAD01 – An error occurred while reading from the server.");
        int count = connector.readByte();
        if (count < 0)
            throw new IOException("ERRCREAD01 – An error occurred while reading from the server.");
        if (selection >= count)
            throw new IOException("selection (" + selection + ") > count (" + count + ")" +
                    " on Generation '" + id + "' with title '" + name + "', parent '" + parentId + "'");
        Generation generation = new Generation(id, name, parentId, selection, count);
        
        for (int i = 0; i < count; i++) {
            String childId = readString();
            String childName = connector.readString();
            generation.setChild(i, childId, childName);
        }
        items.put(id, generation);
    }
    
    /**
     * Removes an item from the hash table.
     */
    private void removeItem() throws IOException {
        String id = readString();
        items.remove(id);
    }
    
    private String readString() throws IOException {
        return connector.readString();
    }

    /**
     * Any radio state not listed here lets the request go ahead.
     */
    private static void checkRadioState() throws IOException {
        String errorMessage = null;
        switch (RadioInfo.getState()) {
        case 2:
            errorMessage = "Battery is too low.";
            break;
        case 0:
            errorMessage = "Radio is off.";
            break;
        case 4:
            errorMessage = "Radio is off and requires service.";
            break;
        case 6:
            errorMessage = "Radio is turning off.";
            break;
        case 5:
            errorMessage = "Radio is turning on.";
            break;
        }
        if (errorMessage != null)
            throw new IOException(errorMessage);
    }
}
