import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

/**
* Implementation of <code>SourceStream</code> that reads a queue of buffered input streams
*
*/
public final class StreamQueue implements SourceStream, QueueListener {

    private InputStream currentStream = null;
    /**
     * The latest 'I' stream, shown as an overlay once prefetchCount streams have nearly run out.
     */
    private InputStream prefetchStream = null;
    private int prefetchCount = 0;
    private Vector streams = new Vector();
    private String contentType;
    
    /**
     * The <code>MainScreen</code> to which this <code>StreamQueue</code> belongs to 
     */
    public MainScreen screen; 

    /**
     * @param contentType MIME type of the stream
     * @param screen The <code>MainScreen</code> to which this <code>StreamQueue</code> belongs to 
     */
    public StreamQueue(String contentType, MainScreen screen) {
        this.contentType = contentType;
        this.screen = screen;
    }

    /**
     * Getter for content descriptor of the stream queue
     * @return Content descriptor
     */
    public final ContentDescriptor getContentDescriptor() {
        return new ContentDescriptor(contentType);
    }

    /**
     * Returns the content length for the current source. Not known in our case, since it's a stream, thus returns -1
     */
    public final long getContentLength() {
        return -1L;
    }

    /**
     * Returns the seek type
     */
    public final int getSeekType() {
        return NOT_SEEKABLE;
    }

    /**
     * Returns the read position; always 0.
     */
    public final long tell() {
        return 0;
    }

    /**
     * Seeking is not supported. Does nothing.
     */
    public final long seek(long where) throws IOException {
        return 0;
    }
    
    /**
     * Reads from the first queued stream, waiting while the queue is empty
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        // Waits only once when empty. Waking to a still-empty queue, as after disconnect, or being
        // interrupted returns -1.
        int read = 0;
        InputStream in = null;
        synchronized (streams) {
            if (streams != null && streams.isEmpty()) {
                try {
                    streams.wait();
                    if (streams.size() == 0) {
                        return -1;
                    }
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            in = (InputStream) streams.firstElement();
        }
        // The read runs outside the lock so addStream is not blocked during a slow read.
        currentStream = in;
        if ((read = in.read(b, off, len)) == -1) {
            // A finished stream is dropped and the read moves on to the next one, so -1 comes only
            // from an empty queue.
            streams.removeElement(in);
            if (prefetchStream != null) {
                prefetchCount--;
                // Example: a count of 3 shows the overlay when the second stream ends.
                if (prefetchCount <= 1) {
                    screen.setOverlayImage(prefetchStream);
                    prefetchStream = null;
                    prefetchCount = 0;
                }
            }
            return this.read(b, off, len);
        }
        return read;
    }

    /**
     * Returns the transfer size.
     */
    public final int getTransferSize() {
        return 128;
    }

    /**
     * Implementation of <code>Control.getControl()</code>. Not implemented in our case.
     */
    public final Control getControl(String s) {
        return null;
    }

    /**
     * Implementation of <code>Control.getControls()</code>. Not implemented in our case.
     */
    public final Control[] getControls() {
        return new Control[0];
    }

    /**
     * Clears the queue, wakes waiting readers and removes the <code>StreamQueue</code> as a <code>QueueListener</code> from the <code>StreamStitcher</code>
     */    
    public final void disconnect() throws IOException {
        // Clearing and notifying wakes a blocked read, which then returns -1.
        synchronized (streams) {
            if (streams != null) {
                streams.removeAllElements();
            }
            streams.notifyAll();
        }
        StreamStitcher.queue.removeListener(this);
    }

    /**
     * Adds the <code>StreamQueue</code> as a listener to the current <code>StreamStitcher</code>.
     */
    public final void connect() {
        StreamStitcher.queue.addListener(this);
    }

    /**
     * Appends a stream to the queue of locally buffered streams
     * @param s an InputStream to append to the stream buffer queue
     */    
    public final void addStream(InputStream s) {
        if (streams != null) {
            synchronized (streams) {
                streams.addElement(s);
                streams.notifyAll();
            }
        }
    }
    
    /**
     * Implementation of the <code>QueueListener</code> interface. 
     * Queues the stream of the newest buffer while fewer than 10 streams are queued.
     */
    public final void onChange() {
        // At most 10 streams are queued; changes beyond that are skipped. Only the newest buffer
        // is read.
        if (streams.size() < 10) {
            Vector buffers = StreamStitcher.queue.snapshot();
            if (buffers == null) {
                return; // the renderer took the pushed buffer first
            }
            Buffer buf = (Buffer) buffers.elementAt(buffers.size() - 1);
            InputStream s = extractStream(buf);
            if (s != null) {
                addStream(s);
                if (prefetchStream != null) {
                    // The countdown is fixed once, when the first stream arrives after an 'I'
                    // stream, and includes the new stream.
                    if (prefetchCount == 0) {
                        prefetchCount = streams.size();
                    }
                }
            }
        }
    }

    /**
     * Reads tagged streams from a buffer; an 'I' stream is kept for later, an 'A' stream is returned
     * @return A stream, or null if the buffer has none
     */
    private InputStream extractStream(Buffer b) {
        // A later 'I' stream replaces an earlier one. Scanning stops at the first 'A' stream, and
        // other tags are passed over without reading a stream.
        while (b.hasNext()) {
            int tag = b.readTag();
            if (tag == 'I') {
                prefetchStream = b.readStream();
                continue;
            }
            if (tag == 'A') {
                return b.readStream();
            }
        }
        return null;
    }

    public final boolean equals(Object o) {
        return this.toString().equals(o.toString());
    }

}
