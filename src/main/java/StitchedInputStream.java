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
    private int partCount;

    public StitchedInputStream(InputStream in, Vector buffers) {
        int size = buffers.size();
        parts = new Vector(size);

        for (int i = 0; i < size; ++i) {
            Buffer body = (Buffer) buffers.elementAt(i);
            this.expand(body);
        }

        index = -1;
        partCount = parts.size();
        source = in;
    }

    public final int read() throws IOException {
        while (index < partCount) {
            int b = source.read();
            if (b >= 0) {
                return b;
            }

            if (++index < partCount) {
                source = (InputStream) parts.elementAt(index);
            }
        }
        return -1;
    }

    public final int read(byte[] bytes, int offset, int length) throws IOException {
        int count = 0;

        while (index < partCount && count < length) {
            int read = source.read(bytes, offset + count, length - count);
            if (read > 0) {
                count += read;
            } else if (++index < partCount) {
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
        for (int offset = 1; partCount > 0 && index + offset < partCount; ++offset) {
            available += ((InputStream) parts.elementAt(index + offset)).available();
        }
        return available;
    }

    private void expand(Buffer container) {
        int position = container.readPos;
        try {
            scan(container);
        } catch (Exception e) {
        }
        container.setPosition(position);
    }

    private void scan(Buffer buffer) {
        while (buffer.hasNext()) {
            int tag = buffer.readTag();
            if (tag == 'A') {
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
                if ("pK*".indexOf(tag) >= 0) {
                    scan(buffer.readSection());
                    continue;
                }

                if ("a?w".indexOf(tag) >= 0) {
                    buffer.skipTag();
                    scan(buffer.readBody());
                    continue;
                }

                if ("X0\u0000".indexOf(tag) >= 0) {
                    return;
                }
            }
        }
    }

    public static int getCount(StitchedInputStream stitchedInputStream) {
        return stitchedInputStream.partCount;
    }
}
