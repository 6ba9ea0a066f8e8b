package unnamed;

/** Integer arithmetic the scripts use. */
public final class MathUtil {

	/** The value that lies at t/scale of the way from a to b (native 496 passes t in thousandths). */
	public static int interpolate(int a, int b, int t, int scale) {
		return a + (b - a) * t / scale;
	}
}
