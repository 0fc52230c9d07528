/*
 * Callback that merges two result objects into one combined value.
 */
package app.callbacks;

public interface ResultCombiner extends Callback {
    Object combine(Object first, Object second);
}
