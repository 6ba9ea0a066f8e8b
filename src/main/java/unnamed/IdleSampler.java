package unnamed;

/**
 * The Sampler Client loads beside the S40 idle screen: the time of its last update.
 */
public final class IdleSampler implements Sampler {
    private long time;

    public final boolean isReady() {
        return this.time != 0;
    }

    public final long getTime() {
        return this.time;
    }

    public final void update() {
        this.time = System.currentTimeMillis();
    }
}
