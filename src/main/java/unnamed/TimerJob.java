package unnamed;

import java.util.TimerTask;

/**
 * The deferred save of a cache's index
 */
public final class TimerJob
    extends TimerTask
{
    /** Hosting cache */
    private final RecordCache owner;


    /**
     * Create job
     */
    public TimerJob(final RecordCache owner)
    {
        this.owner = owner;
    }

    /**
     * Save the index, or defer it again
     */
    public final void run()
    {
        try
        {
            // A java.util.Timer thread dies if a task throws, so all failures from flush are
            // swallowed.
            this.owner.flush();
        }
        catch (Throwable ignored)
        {
        }
    }
}
