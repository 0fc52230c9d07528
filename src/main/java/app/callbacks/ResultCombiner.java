package app.callbacks;

public interface ResultCombiner extends s1.c_2 {
    /**
     * Takes two results and returns one; typing is left to callers casting Object.
     */
    Object combine(Object first, Object second);
}
