/*
 * Keeps a series' fixed style and a unique id, and caches its X/Y extent. Each getMin/getMax call
 * goes through makeBoundsValid, which scans every index from getIndexes through getX and getY only
 * when the cache is invalid. A subclass whose data changes must call resetBounds so that the next
 * query rescans.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntToDoubleFunction;

/**
 * A series with its style and its bounds, computed from its points when needed.
 */
public abstract class ASeries implements ISeries
{
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	/**
	 * Ids come from one shared atomic counter, so each series gets a distinct number starting at
	 * 1, even when series are made on different threads.
	 */
	private final int d_id = NEXT_ID.incrementAndGet();
	private final String d_name;
	private final Color d_color;
	private final int d_markType;
	private final int d_lineType;
	private final int d_weight;
	private boolean d_boundsValid;
	private double d_minX;
	private double d_maxX;
	private double d_minY;
	private double d_maxY;

	protected ASeries(String name, Color color, int markType, int lineType, int weight)
	{
		d_name = name;
		d_color = color;
		d_markType = markType;
		d_lineType = lineType;
		d_weight = weight;
	}

	public void resetBounds()
	{
		d_boundsValid = false;
	}

	public boolean getBoundsValid()
	{
		return d_boundsValid;
	}

	public void makeBoundsValid()
	{
		// Skipping the scan while valid makes repeated bound queries cost nothing after the first.
		if (!d_boundsValid)
			updateBounds();
	}

	/** Compute the bounds over all indexes. */
	public void updateBounds()
	{
		IntToDoubleFunction x = getX();
		IntToDoubleFunction y = getY();
		// Starting at the infinities lets the first point set both extremes; with no indexes the
		// minimums stay at +infinity and the maximums at -infinity, so min > max marks an empty
		// series.
		d_minX = d_minY = Double.POSITIVE_INFINITY;
		d_maxX = d_maxY = Double.NEGATIVE_INFINITY;
		getIndexes().forEach(i -> {
			d_minX = Math.min(d_minX, x.applyAsDouble(i));
			d_maxX = Math.max(d_maxX, x.applyAsDouble(i));
			d_minY = Math.min(d_minY, y.applyAsDouble(i));
			d_maxY = Math.max(d_maxY, y.applyAsDouble(i));
		});
		// Marked valid only after every index has been scanned.
		d_boundsValid = true;
	}

	@Override
	public double getMinX()
	{
		makeBoundsValid();
		return d_minX;
	}

	@Override
	public double getMaxX()
	{
		makeBoundsValid();
		return d_maxX;
	}

	@Override
	public double getMinY()
	{
		makeBoundsValid();
		return d_minY;
	}

	@Override
	public double getMaxY()
	{
		makeBoundsValid();
		return d_maxY;
	}

	@Override
	public String getName()
	{
		return d_name;
	}

	@Override
	public Color getColor()
	{
		return d_color;
	}

	@Override
	public int getMarkType()
	{
		return d_markType;
	}

	@Override
	public int getLineType()
	{
		return d_lineType;
	}

	@Override
	public int getWeight()
	{
		return d_weight;
	}

	/** A number unique to this series. */
	@Override
	public int getId()
	{
		return d_id;
	}
}
