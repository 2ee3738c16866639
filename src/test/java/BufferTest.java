import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class BufferTest {

    /**
     * Covers UTF-8 text, a tagged body with nested records, an image stream, an unknown 'x' record
     * that is never read, and a final record.
     */
    private static final String RECORDS = "c héllo\n? flag {\nc inner\n}\nI @logo.png\nx unread\nc last";

    // a response read as NetworkStreamThread reads it across 16-byte blocks: lines, body, reserve
    @Test
    public void aResponseIsReadAcrossBlocks() throws Exception {
        byte[] body = Emulator.chunkBytes(RECORDS, "h");
        byte[] head = ("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: keep-alive\r\n\r\n").getBytes();
        byte[] response = Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, response, head.length, body.length);
        InputStream in = new ByteArrayInputStream(response);
        // Small blocks, so both header lines and records cross block boundaries.
        PagedBuffer buffer = new PagedBuffer(new BufferConfig(4));
        assertEquals(5, buffer.readFromStream(in, 5));
        // "HTTP/" has no line end yet, so readLine gives null rather than a partial line.
        assertNull(buffer.readLine());
        // Reads until the blank line and the first 3 body bytes are buffered, so body bytes share
        // a block with the header.
        while (buffer.getBufferedLength() < head.length + 3) {
            buffer.readFromStream(in, 5);
        }
        assertEquals("HTTP/1.0 200 OK", buffer.readLine());
        assertEquals("Content-Length: " + body.length, buffer.readLine());
        assertEquals("Connection: keep-alive", buffer.readLine());
        // The empty line ends the header; only body bytes should remain buffered after it.
        assertEquals("", buffer.readLine());
        do {
            // reserve is expected to report true once at least 11 bytes are buffered, and false
            // before that.
            assertEquals(buffer.getBufferedLength() >= 5 + 6, buffer.reserve(body.length));
        } while (buffer.readFromStream(in, 5) > 0);
        // The header lines read above have been dropped, so the buffered length equals the body
        // alone.
        assertEquals(body.length, buffer.getBufferedLength());
        readRecords(buffer);
    }

    // the same records read from a byte array (ByteArraySource, OffsetByteSource slices)
    @Test
    public void recordsReadFromAByteArray() throws Exception {
        readRecords(Emulator.chunk(RECORDS));
    }

    private static void readRecords(Buffer buffer) throws Exception {
        assertEquals('c', buffer.readTag());
        assertEquals("héllo", new String(buffer.readSection().getData(), "UTF-8"));
        assertEquals('?', buffer.readTag());
        assertEquals("flag", buffer.skipTag());
        Buffer body = buffer.readBody();
        assertEquals('c', body.readTag());
        assertEquals("inner", new String(body.readSection().getData(), "UTF-8"));
        assertFalse(body.hasNext());
        assertEquals('I', buffer.readTag());
        InputStream image = buffer.readStream();
        byte[] logo = Files.readAllBytes(Paths.get("stubs/content/files/logo.png"));
        // 0x89 is the first byte of the PNG signature; the rest of the file must follow from the
        // same stream.
        assertEquals(0x89, image.read());
        assertArrayEquals(Arrays.copyOfRange(logo, 1, logo.length), image.readAllBytes());
        // The 'x' record is never read, yet the next readTag still lands on the last record.
        assertEquals('x', buffer.readTag());
        assertEquals('c', buffer.readTag());
        assertEquals("last", new String(buffer.readSection().getData(), "UTF-8"));
        assertFalse(buffer.hasNext());
    }

    // with stitchingEnabled the queued buffers' audio joins the playing stream, repeated AMR headers dropped
    @Test
    public void queuedAudioIsStitchedWithoutRepeatedAmrHeaders() throws Exception {
        byte[] tone = Files.readAllBytes(Paths.get("stubs/content/files/tone.amr"));
        // The queue is static; a fresh one keeps chunks from earlier tests out of the stitched
        // stream.
        StreamStitcher.queue = new RequestQueue(new ActionFactory());
        // Expected order: the nested tone, then "xyz"; X stops this buffer, so "A after" is never
        // joined.
        Buffer queued = paged("p {\na audio/amr {\nA @tone.amr\n}\n}\nA xyz\nX\nA after");
        StreamStitcher.queue.push(queued);
        StreamStitcher.queue.push(paged("c noop\n? flag {\nA @tone.amr\n}"));
        Buffer playing = paged("A @tone.amr");
        playing.readTag();
        InputStream first = playing.readStream();
        // With stitchingEnabled unset, stitch hands back the very stream it was given.
        assertSame(first, StreamStitcher.stitch(first));
        Config.setValue("stitchingEnabled", "T");
        InputStream joined = StreamStitcher.stitch(first);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(tone);
        expected.write(tone, 6, tone.length - 6);
        expected.write("xyz".getBytes());
        expected.write(tone, 6, tone.length - 6);
        // '#' is the first byte of the kept AMR header; the later copies have no header.
        assertEquals('#', joined.read());
        assertArrayEquals(Arrays.copyOfRange(expected.toByteArray(), 1, expected.size()), joined.readAllBytes());
        // Stitching leaves the queued buffer where it was: its first tag is still 'p'.
        assertEquals('p', queued.readTag());
        for (int i = 0; i < 3; i++) {
            // After a stitch, the next three calls give null and the fourth gives a stream again.
            assertNull(StreamStitcher.stitch(first));
        }
        assertNotNull(StreamStitcher.stitch(first));
        StreamStitcher.reset();
        assertNotNull(StreamStitcher.stitch(first));
    }

    // xorRange changes just its range, across blocks
    @Test
    public void xorRangeSpansBlocks() throws Exception {
        PagedBuffer buffer = new PagedBuffer(new BufferConfig(4));
        buffer.load(new ByteArrayInputStream(new byte[40]));
        // XOR with 1 over 20 bytes from offset 10: bytes 10 to 29 become 1, all others stay 0.
        buffer.xorRange(1, 10, 20);
        byte[] expected = new byte[40];
        Arrays.fill(expected, 10, 30, (byte) 1);
        assertArrayEquals(expected, buffer.getData());
    }

    private static Buffer paged(String records) throws Exception {
        PagedBuffer buffer = new PagedBuffer(new BufferConfig(4));
        buffer.load(new ByteArrayInputStream(Emulator.chunkBytes(records, "h")));
        return buffer;
    }
}
