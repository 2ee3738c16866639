// Stand-in for the phone's media device (JSR-135 Manager): its players read
// their source but make no sound.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return new DevicePlayer(locator, null);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new DevicePlayer(stream, type);
    }

    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        return new DevicePlayer(source, source.getContentType());
    }
}
