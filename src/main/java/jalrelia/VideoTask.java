package jalrelia;

/**
 * Steps the clip on show. Each run advances the tick that drawVideo turns into a frame, repaints
 * the video panel and queues itself again while it is still the view's video task.
 */
public class VideoTask implements Runnable {
    private TrafficView view;
    private int x;
    private int y;
    private int width;
    private int height;
    private int tick;

    public VideoTask(TrafficView view, int x, int y, int width, int height) {
        this.view = view;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        tick = 0;
    }

    public int getTick() {
        return tick;
    }

    public void run() {
        tick++;
        view.repaint(x, y, width, height);
        // A task that was replaced or cancelled stops here.
        if (TrafficView.getVideoTask(view) == this)
            view.invokeLater(this, TrafficView.getFrameDelay(view) * 100);
    }
}
