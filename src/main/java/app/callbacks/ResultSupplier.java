package app.callbacks;

public interface ResultSupplier extends s1.c_2 {
    /**
     * Returns the result as a plain Object; callers cast it to the type they expect.
     */
    Object getResult();
}
