/*
 * Computes a SHA-1 digest incrementally. update feeds bytes one at a time into a 16-word block,
 * and each full 64-byte block is compressed into state. updateAndFinish pads the message, appends
 * the bit length and stores the 20-byte result, which getDigest copies and toString prints as
 * uppercase hex.
 */
package unnamed;

public final class Sha1Digest {
    private int[] state;
    private long totalBits;
    private byte[] digestBytes;
    private int[] schedule;
    private int bufferPos;

    public Sha1Digest() {
        state = new int[5];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;
        totalBits = 0L;
        digestBytes = new byte[20];
        schedule = new int[16];
        bufferPos = 0;
    }

    private static final int rotateLeft(int value, int bits) {
        return value << bits | value >>> 32 - bits;
    }

    private final int expandWord(int i) {
        int[] w = schedule;
        // Indices wrap modulo 16 in a circular schedule, so i+13, i+8 and i+2 reach the words 3, 8
        // and 14 rounds back and i the word 16 back. For t = 20 these are slots 1, 12, 6 and 4,
        // and the result overwrites slot 4.
        int result = rotateLeft(w[i + 13 & 0xf] ^ w[i + 8 & 0xf] ^ w[i + 2 & 0xf] ^ w[i & 0xf], 1);
        w[i & 0xf] = result;
        return result;
    }

    private void updateByte(byte value) {
        // Bytes are packed low byte first, so each word stays little-endian until round processing
        // swaps it. For example, the fourth byte of a word (bufferPos & 3 = 3) lands at shift 24.
        int shift = (bufferPos & 3) << 3;
        totalBits += 8L;
        // The slot is cleared first because it still holds a word from the previous block.
        schedule[bufferPos >> 2] &= ~(255 << shift);
        schedule[bufferPos >> 2] |= (value & 0xFF) << shift;
        ++bufferPos;
        if (bufferPos == 64) {
            Sha1Digest self = this;
            int[] work;
            (work = new int[5])[0] = self.state[0];
            work[1] = self.state[1];
            work[2] = self.state[2];
            work[3] = self.state[3];
            work[4] = self.state[4];
            // The five working values are not moved each round; instead the five indices rotate.
            // The new value is written into the slot that held the oldest value, and only the
            // second value is rotated by 30 in place.
            int ib = 1;
            int ic = 2;
            int id = 3;
            int ie = 4;
            int ia = 0;
            int phase = 0;
            for (int t = 0; t < 80; ++t) {
                int tmp = ia;
                ia = ie;
                ie = id;
                id = ic;
                ic = ib;
                ib = tmp;
                switch (phase) {
                    case 0:
                        int old = work[ia];
                        int mix = work[ic] & (work[id] ^ work[ie]) ^ work[ie];
                        int index = t;
                        int[] words;
                        (work)[ia] = old + (mix + ((words = self.schedule)[index] = rotateLeft(words[index], 24) & ~0xff00ff | rotateLeft(words[index], 8) & 0xff00ff) + 1518500249 + rotateLeft(work[ib], 5));
                        work[ic] = rotateLeft(work[ic], 30);
                        if (t == 15) {
                            ++phase;
                        }
                        break;
                    case 1:
                        work[ia] += (work[ic] & (work[id] ^ work[ie]) ^ work[ie]) + self.expandWord(t) + 1518500249 + rotateLeft(work[ib], 5);
                        work[ic] = rotateLeft(work[ic], 30);
                        if (t == 19) {
                            ++phase;
                        }
                        break;
                    case 2:
                        work[ia] += (work[ic] ^ work[id] ^ work[ie]) + self.expandWord(t) + 1859775393 + rotateLeft(work[ib], 5);
                        work[ic] = rotateLeft(work[ic], 30);
                        if (t == 39) {
                            ++phase;
                        }
                        break;
                    case 3:
                        // This expression is the majority of the three values, and the negative
                        // constants are unsigned round constants written as signed ints.
                        work[ia] += ((work[ic] | work[id]) & work[ie] | work[ic] & work[id]) + self.expandWord(t) - 1894007588 + rotateLeft(work[ib], 5);
                        work[ic] = rotateLeft(work[ic], 30);
                        if (t == 59) {
                            ++phase;
                        }
                        break;
                    case 4:
                        work[ia] += (work[ic] ^ work[id] ^ work[ie]) + self.expandWord(t) - 899497514 + rotateLeft(work[ib], 5);
                        work[ic] = rotateLeft(work[ic], 30);
                }
            }
            self.state[0] += work[0];
            self.state[1] += work[1];
            self.state[2] += work[2];
            self.state[3] += work[3];
            self.state[4] += work[4];
            bufferPos = 0;
        }
    }

    /** Hashes bytes from offset up to, not including, index end. */
    public final void update(byte[] bytes, int offset, int end) {
        for (; offset < end; ++offset) updateByte(bytes[offset]);
    }

    public final void updateAndFinish(byte[] bytes) {
        update(bytes, 0, bytes.length);
        byte[] lengthBytes = new byte[8];
        int i;
        // The bit length is captured before padding because the padding and length bytes also pass
        // through updateByte and raise totalBits.
        for (i = 0; i < 8; ++i) lengthBytes[i] = (byte) (totalBits >>> (7 - i << 3) & 0xFFL);
        updateByte((byte) -128);
        while (bufferPos != 56) updateByte((byte) 0);
        for (i = 0; i < lengthBytes.length; ++i) updateByte(lengthBytes[i]);
        for (i = 0; i < 20; ++i)
            digestBytes[i] = (byte) (state[i >> 2] >> (3 - (i & 3) << 3));
    }

    public final byte[] getDigest() {
        byte[] copy;
        System.arraycopy(digestBytes, 0, (copy = new byte[20]), 0, 20);
        return copy;
    }

    public final String toString() {
        byte[] digest;
        int length;
        StringBuffer buffer = new StringBuffer((length = (digest = digestBytes).length) + length);
        for (int i = 0; i < length; ++i) {
            byte value = digest[i];
            buffer.append("0123456789ABCDEF".charAt(value >>> 4 & 0xF));
            buffer.append("0123456789ABCDEF".charAt(value & 0xF));
        }
        return buffer.toString();
    }
}
