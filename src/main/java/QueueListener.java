/**
 * Single-method callback that signals a change without passing any data.
 */
public interface QueueListener {
    void onChange();
}
