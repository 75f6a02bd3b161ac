package jalrelia;

import javax.microedition.lcdui.Image;

/**
 * One camera clip: a horizontal strip of frameCount frames, each as wide as the video panel. The
 * image is null for the "Camera Unavailable" placeholder.
 */
public class VideoFrames {
    private Image image;
    private int frameCount;
    private String cookie;
    private String cameraId;

    public VideoFrames(Image image, int frameCount, String cookie, String cameraId) {
        this.image = image;
        this.frameCount = frameCount;
        this.cookie = cookie;
        this.cameraId = cameraId;
    }

    public Image getImage() {
        return image;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Sent back with the next request for the same camera.
     */
    public String getCookie() {
        return cookie;
    }

    public String getCameraId() {
        return cameraId;
    }
}
