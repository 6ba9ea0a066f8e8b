package unnamed;

/**
 * An interface for classes that map an integer to another integer.
 */
public interface IntMapper {
    /** Map the specified integer.
     * @param index the index value to map
     * @return the mapped value
     */
    public int mapIndex(int index);
}
