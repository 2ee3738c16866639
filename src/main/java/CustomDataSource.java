import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * DataSource with a single StreamQueue created in the constructor. Input streams given to
 * setSource are queued on that stream.
 */
public final class CustomDataSource extends DataSource {
    private String contentType;
    private StreamQueue stream;

    public CustomDataSource(final String contentType, MainScreen screen) {
        super("custom://" + contentType);
        this.contentType = contentType;
        this.stream = new StreamQueue(contentType, screen);
    }

    @Override
    public final void connect() {
        this.stream.connect();
    }

    @Override
    public final void disconnect() {
        if (this.stream != null) {
            try {
                this.stream.disconnect();
            }
            catch (IOException e) {}
        }
    }

    @Override
    public final String getContentType() {
        return this.contentType;
    }

    @Override
    public final void start() {
    }

    @Override
    public final void stop() {
    }

    @Override
    public final SourceStream[] getStreams() {
        // The stream is set in the constructor, so this throws only if the field has been cleared.
        if (this.stream != null) {
            return new SourceStream[] { this.stream };
        }
        throw new IllegalStateException("Not connected");
    }

    @Override
    public final Control getControl(final String controlType) {
        return null;
    }

    @Override
    public final Control[] getControls() {
        return new Control[0];
    }

    public final void setSource(final InputStream source) {
        // Once the stream is null the source is dropped.
        if (this.stream != null) {
            this.stream.addStream(source);
        }
    }
}
