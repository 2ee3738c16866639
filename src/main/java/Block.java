/**
 * Holds a fixed-size byte buffer that is allocated lazily: getBytes returns null until ensureBytes
 * creates the array on its first call.
 */
public class Block {
    public int size;
    public byte[] bytes;

    public Block(int size) {
        this.size = size;
    }

    public byte[] ensureBytes() {
        if (bytes == null) {
            bytes = new byte[size];
        }
        return bytes;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public void flush() {
    }
}
