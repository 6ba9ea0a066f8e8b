package unnamed;

public final class CodedException extends RuntimeException {
  /** An application specific error code. */
  public int code;
  /** An application specific error offset. */
  public int offset;

  /**
   * The offset field stays 0 unless a caller assigns it after construction.
   */
  public CodedException(String message, int code) {
    super(message);
    this.code = code;
  }
}
