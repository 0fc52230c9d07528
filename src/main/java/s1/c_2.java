package s1;

/**
 * Marker type shared by the callback interfaces in app.callbacks.
 */
public interface c_2 {
}
