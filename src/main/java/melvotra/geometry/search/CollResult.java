package melvotra.geometry.search;

import java.util.Collection;

/**
 * Collects the objects a search finds into a collection.
 */
public class CollResult<T> {

    private final Collection<T> d_out;

    public CollResult(Collection<T> out) {
        // Found objects go straight into the caller's collection, under its duplicate rules.
        d_out = out;
    }

    public void add(T obj) {
        d_out.add(obj);
    }
}
