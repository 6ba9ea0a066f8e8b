package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards writes to the target stream, passing the bytes through an optional tap first.
 */
public final class TeeOutputStream extends OutputStream {

    private OutputStream target;

    public Rc4Cipher tap;

    public TeeOutputStream(OutputStream target) {
        this.target = target;
    }

    public void close() throws IOException {
        target.close();
    }

    public void flush() throws IOException {
        target.flush();
    }

    public void write(byte[] buffer, int offset, int length)
        throws IOException
    {
        if (tap != null) {
            tap.process(buffer, offset, length);
        }

        target.write(buffer, offset, length);
    }

    public void write(int b) throws IOException {
        if (tap != null) {
            target.write(tap.processByte((byte)b));
        } else {
            target.write(b);
        }
    }

}
