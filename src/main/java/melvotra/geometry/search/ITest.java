package melvotra.geometry.search;

/**
 * A test on objects, e.g. on bounding boxes during a spatial search.
 */
public interface ITest<T> {

    Result test(T obj);

    /**
     * The outcome of a test.
     */
    enum Result {
        POSITIVE(true), NEGATIVE(false);

        public final boolean positive;

        Result(boolean positive) {
            this.positive = positive;
        }

        public static Result of(boolean positive) {
            // Maps a boolean to its constant: of(false) is NEGATIVE.
            return positive ? POSITIVE : NEGATIVE;
        }
    }
}
