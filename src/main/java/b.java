/**
 * Listener of the scheduler {@link j}.
 */
public interface b {

    /**
     * Scheduler tick.
     */
    public void a();
}
