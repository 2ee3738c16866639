// Stand-in for JSR-135 SourceStream: one stream of a DataSource.
package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

public interface SourceStream extends Controllable {
    int NOT_SEEKABLE = 0;

    ContentDescriptor getContentDescriptor();

    long getContentLength();

    int read(byte[] b, int off, int len) throws IOException;

    int getTransferSize();

    long seek(long where) throws IOException;

    long tell();

    int getSeekType();
}
