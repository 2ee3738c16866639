// Stand-in for JSR-135 ContentDescriptor: the content type of a SourceStream.
package javax.microedition.media.protocol;

public class ContentDescriptor {
    private String type;

    public ContentDescriptor(String contentType) {
        type = contentType;
    }

    public String getContentType() {
        return type;
    }
}
