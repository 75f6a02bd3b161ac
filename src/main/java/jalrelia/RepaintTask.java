package jalrelia;

/**
 * Repaints one area of the view when run. The area (-1, -1, -1, -1) stands for the whole view.
 */
public class RepaintTask implements Runnable {
    private TrafficView view;
    private int x;
    private int y;
    private int width;
    private int height;

    public RepaintTask(TrafficView view, int x, int y, int width, int height) {
        this.view = view;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void run() {
        if (width < 0)
            view.repaint();
        else
            view.repaint(x, y, width, height);
    }
}
