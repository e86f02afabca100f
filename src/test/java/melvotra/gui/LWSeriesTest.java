/*
 * Checks that LWSeries works out its bounds from suppliers of indexes and of x and y functions,
 * and counts nested open and close calls. It fetches the x function again only on the first open
 * and copies its points and style into a plain Series.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class LWSeriesTest
{
	@Test
	void opensClosesComputesBoundsAndCopiesToSeries()
	{
		int[] fetches = { 0 };
		LWSeries s = new LWSeries(() -> IntStream.of(0, 2, 3), () -> {
			fetches[0]++;
			return i -> i * 2.0;
		}, () -> i -> -i, "s", Color.RED, 1, 2, 3);
		assertEquals(List.of(0.0, 6.0, -3.0, 0.0), List.of(s.getMinX(), s.getMaxX(), s.getMinY(), s.getMaxY()));
		assertEquals(1, fetches[0]);
		assertFalse(s.isOpen());

		s.open();
		s.open();
		assertEquals(4.0, s.getX().applyAsDouble(2));
		s.close();
		// Two opens need two closes: after one close the series is still open.
		assertTrue(s.isOpen());
		s.close();
		assertFalse(s.isOpen());
		assertEquals(2, fetches[0]);

		Series copy = s.toSeries();
		assertFalse(s.isOpen());
		assertArrayEquals(new double[] { 0, 4, 6 }, copy.getIndexes().mapToDouble(copy.getX()).toArray());
		assertArrayEquals(new double[] { 0, -2, -3 }, copy.getIndexes().mapToDouble(copy.getY()).toArray());
		assertEquals(List.of(0.0, 6.0, -3.0, 0.0), List.of(copy.getMinX(), copy.getMaxX(), copy.getMinY(), copy.getMaxY()));
		assertEquals(List.of("s", Color.RED, 1, 2, 3),
				List.of(copy.getName(), copy.getColor(), copy.getMarkType(), copy.getLineType(), copy.getWeight()));

		// New data recomputes the bounds: the single index gives x 10 and y 20.
		s.setData(() -> IntStream.of(1), () -> i -> 10, () -> i -> 20);
		assertEquals(List.of(10.0, 20.0), List.of(s.getMaxX(), s.getMinY()));
	}
}
