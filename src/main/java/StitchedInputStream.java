import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Forwards read calls to a sequence of input streams,
 * one after the other, as needed.
 */
public final class StitchedInputStream extends InputStream {

    private InputStream source;
    private Vector parts;
    private int index;
    private int count;

    public StitchedInputStream(InputStream in, Vector vector) {
        int size = vector.size();
        parts = new Vector(size);

        for (int index = 0; index < size; ++index) {
            Buffer body = (Buffer) vector.elementAt(index);
            this.expand(body);
        }

        index = -1;
        count = parts.size();
        source = in;
    }

    public final int read() throws IOException {
        while (index < count) {
            int b = source.read();
            if (b >= 0) {
                return b;
            }

            if (++index < count) {
                source = (InputStream) parts.elementAt(index);
            }
        }
        return -1;
    }

    public final int read(byte[] bytes, int offset, int length) throws IOException {
        int count = 0;

        while (index < this.count && count < length) {
            int read = source.read(bytes, offset + count, length - count);
            if (read > 0) {
                count += read;
            } else if (++index < this.count) {
                source = (InputStream) parts.elementAt(index);
            }
        }

        if (count > 0) {
            return count;
        }
        return -1;
    }

    public final int available() throws IOException {
        int available = source.available();
        for (int offset = 1; count > 0 && index + offset < count; ++offset) {
            available += ((InputStream) parts.elementAt(index + offset)).available();
        }
        return available;
    }

    private void expand(Buffer container) {
        int i = container.readPos;
        try {
            scan(container);
        } catch (Exception e) {
        }
        container.setPosition(i);
    }

    private void scan(Buffer buffer) {
        while (buffer.hasNext()) {
            int b = buffer.readTag();
            if (b == 65) {
                // Audio section: drop a leading AMR or AMR-WB file header
                Buffer content = buffer.readSection();
                int bodyLength = content.length();
                if (bodyLength > StreamStitcher.getAmrHeader().length && StreamStitcher.startsWith(content, StreamStitcher.getAmrHeader())) {
                    content.skip(StreamStitcher.getAmrHeader().length);
                } else if (bodyLength > StreamStitcher.getAmrWbHeader().length && StreamStitcher.startsWith(content, StreamStitcher.getAmrWbHeader())) {
                    content.skip(StreamStitcher.getAmrWbHeader().length);
                }

                parts.addElement(content);
            } else {
                if ("pK*".indexOf(b) >= 0) {
                    scan(buffer.readSection());
                    continue;
                }

                if ("a?w".indexOf(b) >= 0) {
                    buffer.skipTag();
                    scan(buffer.readBody());
                    continue;
                }

                if ("X0\u0000".indexOf(b) >= 0) {
                    return;
                }
            }
        }
    }

    public static int getCount(StitchedInputStream stitchedInputStream) {
        return stitchedInputStream.count;
    }
}
