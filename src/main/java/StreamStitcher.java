/*
 * When the "stitchingEnabled" setting is on, stitch wraps a stream in a StitchedInputStream built
 * from the queue's section snapshot and stores its audio part count in stitchDepth. Later calls
 * return null and count that depth down, and the next call after it reaches zero builds a new
 * stream. queue must be set before stitch runs with stitching enabled and a depth of zero.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Joins queued media sections onto an input stream when stitching is enabled.
 */
public final class StreamStitcher {

    public static RequestQueue queue = null;
    private static int stitchDepth = 0;
    private static byte[] amrHeader = new byte[]{'#', '!', 'A', 'M', 'R', '\n'};
    private static byte[] amrWbHeader = new byte[]{'#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'};

    private StreamStitcher() {
    }

    public static boolean isSkipping() {
        return stitchDepth > 0;
    }

    /**
     * Reports the depth plus one without changing any state.
     */
    public static int nextStitchDepth() {
        return stitchDepth + 1;
    }

    private static boolean isStitchingEnabled() {
        return Config.getBoolean("stitchingEnabled", false);
    }

    public static InputStream stitch(InputStream is) {
        if (!isStitchingEnabled()) {
            return is;
        }

        // With 3 parts stitched, the next three calls each return null, and the fourth takes a new
        // snapshot.
        if (stitchDepth > 0) {
            stitchDepth--;
            return null;
        }

        Vector sections = queue.snapshot();
        // A null snapshot leaves the stream unwrapped and clears any depth.
        if (sections == null) {
            stitchDepth = 0;
            return is;
        }

        StitchedInputStream stitchedInputStream = new StitchedInputStream(is, sections);
        stitchDepth = StitchedInputStream.getCount(stitchedInputStream);
        return stitchedInputStream;
    }

    public static synchronized void reset() {
        stitchDepth = 0;
    }

    /**
     * Reads up to the header's length and compares byte by byte; the reset in finally restores the
     * position whether or not it matched.
     */
    private static boolean matchesHeader(Buffer buffer, byte[] bytes) {
        int requiredLength = bytes.length;
        buffer.mark(requiredLength);

        try {
            for (int index = 0; index < requiredLength; index++) {
                if (buffer.read() != bytes[index]) {
                    return false;
                }
            }
            return true;
        } finally {
            buffer.reset();
        }
    }

    public static byte[] getAmrHeader() {
        return amrHeader;
    }

    public static boolean startsWith(Buffer buffer, byte[] bytes) {
        return matchesHeader(buffer, bytes);
    }

    public static byte[] getAmrWbHeader() {
        return amrWbHeader;
    }
}
