package unnamed;

import java.util.TimerTask;

/**
 * Refresher task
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
     * Trigger refresh
     */
    public final void run()
    {
        try
        {
            this.owner.flush();
        }
        catch (Throwable ignored)
        {
        }
    }
}
