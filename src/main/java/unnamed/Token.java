package unnamed;

/**
 * Starting and ending offset for a token
 */
public final class Token {

    /**
     * Name of the token
     */
    public String name;

    /**
     * Offsets are set by the caller; the constructor stores only the name.
     */
    public int startOffset;
    public int endOffset;

    public Token(String name) {
        this.name = name;
    }
}
