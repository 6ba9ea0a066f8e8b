package unnamed;

import java.io.DataOutputStream;

/**
 * A data output stream that writes into an in-memory buffer.
 */
public final class ByteArrayDataOutput extends DataOutputStream {
    /**
     * Starts with a 512-byte buffer when no size is given.
     */
    public ByteArrayDataOutput() {
        this(512);
    }
    
    public ByteArrayDataOutput(int bufferSize) {
        super(new ByteBuffer(bufferSize));
    }
    
    public final ByteBuffer getBuffer() {
        // This cast always holds because both constructors wrap the stream around a ByteBuffer.
        return (ByteBuffer) this.out;
    }
    
    public final byte[] toByteArray() {
        return ((ByteBuffer) this.out).toByteArray();
    }
}
