package melvotra.util.stat;

import java.util.Random;

/**
 * A value drawn at random from a distribution.
 */
public interface IDistributedVal<T> {

	/** A value drawn with the given random source. */
	T getValue (Random r);
}
