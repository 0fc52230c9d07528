package app.callbacks;

/**
 * Marker type shared by the callback interfaces in app.callbacks.
 */
public interface Callback {
}
