/*
 * Wraps an InputStream with a 512-byte buffer and serves reads from it. A refill asks for only as
 * much as the source reports available, and for one byte when that is zero. The reads and skip
 * share pos and count, and count becomes -1 once the source reports end of stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedInput extends InputStream {
    private InputStream source;
    private byte[] buffer;
    private int pos;
    private int count;

    public BufferedInput(InputStream source) {
        this.buffer = new byte[512];
        this.source = source;
    }

    public final synchronized int available() {
        // count is -1 after end of stream, so the difference can be negative and is clamped to 0.
        return Math.max(count - pos, 0);
    }

    public final void close() throws IOException {
        source.close();
    }

    public final synchronized int read() throws IOException {
        if (pos >= count) {
            fillBuffer();
            if (pos >= count) return -1;
        }
        return buffer[pos++] & 0xFF;
    }

    public final int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public final synchronized int read(byte[] bytes, int offset, int len) throws IOException {
        // The OR is negative if any operand is, which catches a negative offset or length, an int
        // overflow of offset + len, or a range past the array end.
        if ((offset | len | offset + len | bytes.length - (offset + len)) < 0) throw new IndexOutOfBoundsException();
        else if (len == 0) return 0;
        else {
            int total = 0;
            InputStream instream;
            do {
                int remaining = len - total;
                int dst = offset + total;
                int avail2;
                int got;
                if ((avail2 = count - pos) <= 0) {
                    // With the buffer empty, a request at least as large as the buffer skips it
                    // and reads straight into the caller's array.
                    if (remaining >= buffer.length) got = source.read(bytes, dst, remaining);
                    else {
                        fillBuffer();
                        if ((avail2 = count - pos) <= 0) got = -1;
                        else {
                            got = avail2 < remaining ? avail2 : remaining;
                            System.arraycopy(buffer, pos, bytes, dst, got);
                            pos += got;
                        }
                    }
                } else {
                    got = avail2 < remaining ? avail2 : remaining;
                    System.arraycopy(buffer, pos, bytes, dst, got);
                    pos += got;
                }
                // On end of stream -1 comes back only if nothing was copied yet; otherwise the
                // count gathered so far is returned.
                if (got <= 0) return total == 0 ? got : total;
                total += got;
                if (total >= len) return total;
                instream = source;
            } while (instream == null || instream.available() > 0);
            return total;
        }
    }

    public final synchronized long skip(long n) throws IOException {
        if (n <= 0L) return 0L;
        else {
            long avail;
            if ((avail = count - pos) <= 0L) return source.skip(n);
            else {
                long skipped = avail < n ? avail : n;
                pos = (int) (pos + skipped);
                return skipped;
            }
        }
    }

    private void fillBuffer() throws IOException {
        int avail;
        if ((avail = source.available()) == 0) avail = 1;
        else if (avail > buffer.length) avail = buffer.length;
        count = source.read(buffer, 0, avail);
        pos = 0;
    }
}
