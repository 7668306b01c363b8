/**
 * Listener of the scheduler {@link Scheduler}.
 */
public interface TickListener {

    /**
     * Scheduler tick.
     */
    public void tick();
}
