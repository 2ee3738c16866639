import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes of a chunk, read as records: a tag byte, a 4-byte big-endian payload
 * length, the payload. Some payloads start with a tag text (UTF-8, NUL-terminated).
 */
public abstract class Buffer extends InputStream {

    public static final Buffer EMPTY = new ByteArraySource(new byte[0]);

    public int readPos;  // read position
    public int writePos; // end of the data
    public int limit;    // end of the current record
    private int markPos;

    public int requestIndex;
    public int lastChunk;

    public abstract int byteAt(int index);

    public abstract void copyTo(int from, byte[] dest, int destOff, int len);

    public Buffer slice(int start, int len) {
        return new OffsetByteSource(this, start, len);
    }

    /**
     * Hands out the rest of the current record as a stream and consumes it
     */
    public InputStream splitOff() {
        return readSection();
    }

    /**
     * Skips the unread rest of the previous record
     * @return The next record's tag; <code>limit</code> is set to the end of its payload
     */
    public final int readTag() {
        if (readPos < limit) {
            readPos = limit;
        }
        int tag = byteAt(readPos);
        limit = readPos + 5 + readLength(readPos + 1);
        readPos += 5;
        return tag;
    }

    private int readLength(int at) {
        return (byteAt(at) << 24) | (byteAt(at + 1) << 16) | (byteAt(at + 2) << 8) | byteAt(at + 3);
    }

    public final boolean hasNext() {
        return Math.max(readPos, limit) < writePos;
    }

    public final Buffer readSection() {
        Buffer section = slice(readPos, limit - readPos);
        readPos = limit;
        return section;
    }

    public final Buffer readBody() {
        return readSection();
    }

    public final InputStream readStream() {
        return splitOff();
    }

    /**
     * Skips the tag text at the start of the current record's payload
     * @return The tag text
     */
    public final String skipTag() {
        int end = readPos;
        while (end < limit && byteAt(end) != 0) {
            end++;
        }
        byte[] text = new byte[end - readPos];
        copyTo(readPos, text, 0, text.length);
        readPos = Math.min(end + 1, limit);
        return toText(text, 0, text.length);
    }

    public final int length() {
        return writePos - readPos;
    }

    public final int getBufferedLength() {
        return writePos - readPos;
    }

    public final void setPosition(int position) {
        readPos = limit = position;
    }

    public final int read() {
        if (readPos >= writePos) {
            return -1;
        }
        return byteAt(readPos++);
    }

    public final int read(byte[] b, int off, int len) {
        int count = Math.min(len, writePos - readPos);
        if (count <= 0) {
            return len == 0 ? 0 : -1;
        }
        copyTo(readPos, b, off, count);
        readPos += count;
        return count;
    }

    public final long skip(long count) {
        int skipped = (int) Math.min(count, writePos - readPos);
        readPos += skipped;
        return skipped;
    }

    public final int available() {
        return writePos - readPos;
    }

    public final boolean markSupported() {
        return true;
    }

    public final void mark(int readLimit) {
        markPos = readPos;
    }

    public final void reset() {
        readPos = markPos;
    }

    /**
     * Appends up to <code>length</code> bytes from the stream; only a growable buffer takes any
     * @return Number of bytes read
     */
    public int readFromStream(InputStream from, int length) throws IOException {
        return 0;
    }

    public final void load(InputStream from) throws IOException {
        while (readFromStream(from, Integer.MAX_VALUE) > 0) {
        }
    }

    /**
     * Reads a header line ending in LF, without CR/LF
     * @return The line, or null if no whole line is buffered
     */
    public final String readLine() {
        for (int end = readPos; end < writePos; end++) {
            if (byteAt(end) == '\n') {
                byte[] line = new byte[end - readPos];
                copyTo(readPos, line, 0, line.length);
                readPos = end + 1;
                int len = line.length;
                if (len > 0 && line[len - 1] == '\r') {
                    len--;
                }
                return toText(line, 0, len);
            }
        }
        return null;
    }

    /**
     * The response body of <code>length</code> bytes starts at the read position
     * @return True when the body, or at least its first record, is buffered
     */
    public final boolean hasEnough(int length) {
        int buffered = writePos - readPos;
        if (buffered >= length) {
            return true;
        }
        return buffered >= 5 && buffered >= 5 + readLength(readPos + 1);
    }

    public final boolean reserve(int length) {
        return hasEnough(length);
    }

    /**
     * Empties the buffer for the next response
     */
    public final void recycle() {
        readPos = writePos = limit = 0;
    }

    public void release() {
        recycle();
    }

    /**
     * @return This buffer's entry in the request's queue list
     */
    public final String describe() {
        return requestIndex + ":" + lastChunk;
    }

    public final byte[] getData() {
        byte[] data = new byte[writePos - readPos];
        copyTo(readPos, data, 0, data.length);
        return data;
    }

    public static String toText(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, "UTF-8");
        } catch (IOException e) {
            return new String(bytes, offset, length);
        }
    }
}
