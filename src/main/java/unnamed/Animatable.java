package unnamed;

/**
 * An animation, stepped by the screen's animation thread.
 */
public interface Animatable {
    /** Steps the animation.
     * @param time the time, in milliseconds
     * @return the milliseconds until the next step, or 0 when the animation has ended
     */
    public int animate(int time);
}
