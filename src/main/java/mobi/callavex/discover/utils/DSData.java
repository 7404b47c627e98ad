/*
 * Growable byte buffer that keeps a logical length apart from its backing array, with appends,
 * byte and CR LF searches, and compaction for consuming data from the front. Only the first
 * length() bytes of getBuffer() hold data.
 */
package mobi.callavex.discover.utils;

public class DSData {
    private byte[] mBuffer;
    private int mPos = 0;

    public DSData(int initialSize) {
        mBuffer = new byte[initialSize];
    }

    public DSData() {
        this(4096);
    }

    public DSData subData(int from, int len) {
        DSData subData = new DSData(len);
        subData.appendBytes(getBuffer(), from, len);
        return subData;
    }

    public void appendByte(byte b) {
        ensureCapacity(1);
        mBuffer[mPos++] = b;
    }

    public void appendBytes(byte[] b) {
        appendBytes(b, 0, b.length);
    }

    public void appendDSData(DSData data) {
        ensureCapacity(data.length());
        System.arraycopy(data.getBuffer(), 0, mBuffer, mPos, data.length());
        mPos += data.length();
    }

    public void appendBytes(byte[] b, int from, int len) {
        ensureCapacity(len);
        System.arraycopy(b, from, mBuffer, mPos, len);
        mPos += len;
    }

    public int indexOf(byte b) {
        int i = 0;
        while (i < mPos) {
            if (mBuffer[i] == b) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int indexOfCRLF() {
        return indexOfCRLF(0);
    }

    public int indexOfCRLF(int from) {
        int i = from;
        // Stops one short of the end so that the i + 1 read stays within the written bytes; the
        // returned index is the CR's.
        while (i < mPos - 1) {
            // CR (13) followed by LF (10)
            if (mBuffer[i] == 13 && mBuffer[i + 1] == 10) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public void setLength(int len) {
        mPos = len;
    }

    public int length() {
        return mPos;
    }

    /**
     * Drops the first from bytes by moving the rest to the start: with length 10, compact(4) moves
     * bytes 4..9 to 0..5 and leaves length 6.
     */
    public void compact(int from) {
        if (from <= mPos) {
            System.arraycopy(mBuffer, from, mBuffer, 0, mPos - from);
        }
        mPos = mPos - from;
    }

    private void ensureCapacity(int toBeAdded) {
        if (mPos + toBeAdded > mBuffer.length) {
            // reallocate
            byte[] tmp = new byte[(mPos + toBeAdded) * 2];
            System.arraycopy(mBuffer, 0, tmp, 0, mPos);
            mBuffer = tmp;
        }
    }
}
