import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Scheduler: ticks every registered listener while it runs.
 */
public class j extends TimerTask {

    public boolean if_ = true;
    private Vector listeners = new Vector();

    /**
     * @param delay  milliseconds before the first tick
     * @param period milliseconds between ticks
     */
    public j(int delay, int period) {
        new Timer().schedule(this, delay, period);
    }

    public void a(b listener) {
        listeners.addElement(listener);
    }

    public void run() {
        if (if_) {
            for (int k = 0; k < listeners.size(); k++) {
                ((b)listeners.elementAt(k)).a();
            }
        }
    }
}
