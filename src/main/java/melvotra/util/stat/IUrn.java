package melvotra.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Random;

/** A weighted collection of values that can be sampled at random.
 * @param <T> type of the values held by the urn
 * */
public interface IUrn<T> extends IDistributedVal<T> {

	/** adds the unique values of this urn to the given collection;
	 * @param collection: collection that receives the values */
	void getUnique (Collection<? super T> collection);

	/**
	 * Builds the collection reflectively, so the class needs an accessible no-argument
	 * constructor; any failure, including a thrown constructor, is rethrown wrapped in a
	 * RuntimeException.
	 */
	default <CollT extends Collection<T>> CollT getUnique (Class<CollT> kls) {
		try {
			@SuppressWarnings("unchecked")
			CollT collection = (CollT) kls.getDeclaredConstructor().newInstance();
			getUnique(collection);
			return collection;
		} catch (Throwable e) {
			assert (false); // Should never happen
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps each value in this urn to its weight.
	 */
	Map<T, Double> getWeights ();

	/**
	 * Returns a sampler that draws values from this urn using the given random source.
	 */
	IUrnSampler<T> getSampler (Random r);

	@Override
	T getValue (Random r);
}
