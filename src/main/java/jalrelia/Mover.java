/*
 * Moves an integer linearly from a start value to a target value over a time window, measured
 * against a clock shared by all instances. Callers refresh that clock with tick before reading
 * values.
 */
package jalrelia;

public class Mover {
    public int startValue = 0;
    public int targetValue = 0;
    public long startTime = 0;
    public long endTime = 0;
    public static long now = 0;

    public static void tick() {
        now = System.currentTimeMillis();
    }
    public static long getNow() {
        return now;
    }

    public Mover(int value) {
        setValue(value);
    }
    
    public void setValue(int value) {
        startValue = value;
        targetValue = value;
        startTime = endTime = now;
    }
    
    /**
     * Moves the value to V in T msec, without overshooting.
     * Does nothing if already on that course.
     */
    public void move(int value, int millis) {
        long newNow = System.currentTimeMillis();
        if (newNow - now > 100) {
            now = newNow;
        }
        // Keeps the current course when the target is unchanged and that course ends no later than
        // the new one would.
        if (targetValue == value && endTime <= now + millis) {
            return;
        }
        startValue = getValue();
        targetValue = value;
        startTime = now;
        endTime = now + millis;
    }
    
    public int getValue() {
        if (now < startTime)
            return startValue;
        if (now >= endTime)
            return targetValue;
        // Fixed-point fraction in 1024ths: with start 0, target 100, a window of 1000..2000 and
        // now at 1500, the ratio is 512 and the value is 50.
        long ratio = (now - startTime) * 1024L / (endTime - startTime);
        return (int)(startValue + (targetValue - startValue) * ratio / 1024);
    }
    
    public boolean isMoving() {
        if (now < endTime)
            return true;
        return false;
    }
}
