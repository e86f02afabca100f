/*
 * Describes a plotted series: each index from getIndexes is passed to the getX and getY functions
 * to read a point, and the min and max getters give its bounds.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * Interface that broadly defines a graph series
 */
public interface ISeries {
	public double getMinX();
	public double getMaxX();
	public double getMinY();
	public double getMaxY();
	public IntStream getIndexes();
	public IntToDoubleFunction getX();
	public IntToDoubleFunction getY();
	public String getName();
	public Color getColor();
	public int getMarkType();
	public int getLineType();
	public int getWeight();
	public int getId();
}
