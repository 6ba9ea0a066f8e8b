/*
 * Wraps an InputStream and passes each byte read through the transform, using processByte for
 * single bytes and process for blocks, so callers see transformed data. With a null transform,
 * bytes pass through unchanged. available and close go to the source stream; mark and reset do
 * nothing, and markSupported reports false.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TransformingInputStream extends InputStream {
    private InputStream source;
    public Rc4Cipher transform;

    public TransformingInputStream(Rc4Cipher transform, InputStream source) {
        this.transform = transform;
        this.source = source;
    }

    public final void mark(int readLimit) { }

    public final boolean markSupported() {
        return false;
    }

    public final int available() throws IOException {
        return this.source.available();
    }

    public final void close() throws IOException {
        this.source.close();
    }

    public final void reset() { }

    public final int read() throws IOException {
        int next = this.source.read();
        if (-1 == next) {
            return -1;
        }

        if (null != this.transform) {
            // Masking with 0xff maps the signed result back to 0..255, so a transformed byte of -1
            // is not mistaken for end of stream.
            next = this.transform.processByte((byte) next) & 0xff;
        }
        return next;
    }

    public final int read(byte[] dest, int offset, int limit)
            throws IOException {
        int n = this.source.read(dest, offset, limit);
        // Only the n bytes actually read are transformed; on 0 or -1 the transform is not called.
        if (n > 0 && null != this.transform) {
            this.transform.process(dest, offset, n);
        }
        return n;
    }
}
