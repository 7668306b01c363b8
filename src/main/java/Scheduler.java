import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Scheduler: ticks every registered listener while it runs.
 */
public class Scheduler extends TimerTask {

    public boolean running = true;
    private Vector listeners = new Vector();

    /**
     * @param delay  milliseconds before the first tick
     * @param period milliseconds between ticks
     */
    public Scheduler(int delay, int period) {
        new Timer().schedule(this, delay, period);
    }

    public void addListener(TickListener listener) {
        listeners.addElement(listener);
    }

    public void run() {
        if (running) {
            for (int k = 0; k < listeners.size(); k++) {
                ((TickListener)listeners.elementAt(k)).tick();
            }
        }
    }
}
