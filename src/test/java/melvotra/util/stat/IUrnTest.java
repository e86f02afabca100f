/*
 * Checks that IUrn's getUnique(Class) returns a collection of the requested type, filled through
 * the anonymous urn's getUnique(Collection).
 */
package melvotra.util.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class IUrnTest {

	@Test
	void defaultGetUniqueFillsANewCollectionOfTheClass() {
		IUrn<String> urn = new IUrn<String>() {
			public void getUnique(Collection<? super String> c) {
				c.addAll(List.of("b", "a"));
			}

			public Map<String, Double> getWeights() {
				return Map.of("a", 1.0, "b", 2.0);
			}

			public IUrnSampler<String> getSampler(Random r) {
				return null;
			}

			public String getValue(Random r) {
				return "a";
			}
		};
		// The urn adds "b" then "a", and the TreeSet sorts them, so the copy reads a then b.
		TreeSet<String> set = urn.getUnique(TreeSet.class);
		assertEquals(List.of("a", "b"), List.copyOf(set));
	}
}
