/*
 * Callback that produces a single result object whenever it is asked.
 */
package app.callbacks;

public interface ResultSupplier extends Callback {
    Object getResult();
}
