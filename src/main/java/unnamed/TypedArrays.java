/*
 * Groups optional int, long and Object arrays; each is allocated only when its requested count is
 * positive, otherwise it stays null.
 */
package unnamed;

public final class TypedArrays {

	public int[] ints;
	public long[] longs;
	public Object[] objects;

	public TypedArrays(final int intCount, final int longCount, final int objectCount) {
		if (intCount > 0)
			this.ints = new int[intCount];
		if (longCount > 0)
			this.longs = new long[longCount];
		if (objectCount > 0)
			this.objects = new Object[objectCount];
	}

} // TypedArrays
