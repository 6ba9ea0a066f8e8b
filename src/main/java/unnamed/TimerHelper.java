/*
 * Ties one java.util.Timer to the AppListener lifecycle: init creates it, destroy cancels it, and
 * tasks are scheduled on it in between.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class TimerHelper implements AppListener {
    
    private Timer timer;

    public final void init(Suite parent) {
        timer = new Timer();
    }

    public final void start(Suite parent) {
    }

    public final void update(Suite parent) {
    }

    public final void destroy(Suite parent) {
        timer.cancel();
    }

    public final boolean supportsType(String type) {
        return false;
    }

    public final void schedule(TimerTask task, long delay) {
        timer.schedule(task, delay);
    }

    /**
     * Passes offset as the first delay and period as the repeat interval, which is the reverse of
     * this method's parameter order.
     */
    public final void scheduleRepeating(TimerTask task, long period, long offset) {
        timer.schedule(task, offset, period);
    }

}
