/*
 * Backs a series with two parallel arrays held by reference: index i is the point (x[i], y[i]),
 * and ASeries derives the bounds from these accessors.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A series holding all its X/Y values in arrays.
 */
public class Series extends ASeries
{
	private final double[] d_x;
	private final double[] d_y;

	public Series(double[] x, double[] y, String name, Color color, int markType, int lineType, int weight)
	{
		super(name, color, markType, lineType, weight);
		d_x = x;
		d_y = y;
	}

	@Override
	public IntStream getIndexes()
	{
		// Indexes follow x's length, so y must be at least as long or reading it throws
		// ArrayIndexOutOfBoundsException.
		return IntStream.range(0, d_x.length);
	}

	@Override
	public IntToDoubleFunction getX()
	{
		return i -> d_x[i];
	}

	@Override
	public IntToDoubleFunction getY()
	{
		return i -> d_y[i];
	}
}
