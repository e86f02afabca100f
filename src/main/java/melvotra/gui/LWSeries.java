package melvotra.gui;

import java.awt.Color;
import java.io.Closeable;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Series class intended for large datasets which might not want to store all their points in memory
 */
public class LWSeries extends ASeries implements Closeable {
	private Supplier<IntStream>         d_indexesSrc;
	private Supplier<IntToDoubleFunction> d_xSrc;
	private Supplier<IntToDoubleFunction> d_ySrc;
	/**
	 * Open count; the X/Y functions exist only while it is above zero, and each open needs a
	 * matching close.
	 */
	private int                         d_open;
	private IntToDoubleFunction         d_x;
	private IntToDoubleFunction         d_y;

	public LWSeries(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y, String name, Color color, int markType, int lineType, int weight) {
		super(name, color, markType, lineType, weight);
		d_xSrc = x;
		d_ySrc = y;
		d_indexesSrc = indexes;
		d_open = 0;
	}

	public void setData(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y) {
		boolean wasOpen = isOpen();
		// Closes with the old sources and reopens with the new ones, so the open count stays the
		// same.
		if(wasOpen) forceClose();
		resetBounds();

		d_indexesSrc = indexes;
		d_xSrc = x;
		d_ySrc = y;

		if(wasOpen) forceOpen();
	}

	/**
	 * Create a copy of this series as a fixed-size series holding all X/Y values in arrays.
	 */
	public Series toSeries() {
		boolean wasOpen = isOpen();
		if(!wasOpen) open();

		try {
			// Supplier gives a fresh stream per call; counted first to size arrays, capped to fit
			// an int.
			int count = (int)d_indexesSrc.get().limit(Integer.MAX_VALUE).count();
			double[] xVals = new double[count];
			double[] yVals = new double[count];

			// Array holder so the lambda can increment the counter.
			int[] counter = {0};

			// sequential and ordered so the shared counter matches the index order
			d_indexesSrc.get().limit(Integer.MAX_VALUE).sequential().forEachOrdered(i -> {
				int idx = counter[0]++;
				xVals[idx] = d_x.applyAsDouble(i);
				yVals[idx] = d_y.applyAsDouble(i);
			});
			return new Series(xVals, yVals, getName(), getColor(), getMarkType(), getLineType(), getWeight());
		} finally {
			if(!wasOpen) close();
		}
	}

	public boolean isOpen() {
		return d_open > 0;
	}

	public void open() {
		// Only the first open fetches the functions and recomputes the bounds.
		if(++d_open == 1) forceOpen();
	}

	private void forceOpen() {
		d_x = d_xSrc.get();
		d_y = d_ySrc.get();
		updateBounds();
	}

	public void close() {
		// Unbalanced close makes count negative and never closes again.
		if(--d_open == 0) forceClose();
	}

	private void forceClose() {
		d_x = null;
		d_y = null;
	}

	public void makeBoundsValid() {
		// Opening recomputes bounds via forceOpen; skipped while open since bounds were computed
		// then.
		if(!getBoundsValid() && !isOpen()) {
			open();
			close();
		}
	}

	@OpenOnce @Override
	public double getMinX() {
		return super.getMinX();
	}

	@OpenOnce @Override
	public double getMaxX() {
		return super.getMaxX();
	}

	@OpenOnce @Override
	public double getMinY() {
		return super.getMinY();
	}

	@OpenOnce @Override
	public double getMaxY() {
		return super.getMaxY();
	}

	public Supplier<IntStream> getIndexesSrc() {
		return d_indexesSrc;
	}

	public Supplier<IntToDoubleFunction> getXSrc() {
		return d_xSrc;
	}

	public Supplier<IntToDoubleFunction> getYSrc() {
		return d_ySrc;
	}

	@Override
	public IntStream getIndexes() {
		// Works while closed; each call returns a new stream.
		return d_indexesSrc.get();
	}

	@Open @Override
	public IntToDoubleFunction getX() {
		// Only checked with assertions enabled; when closed this returns null.
		assert isOpen();
		return d_x;
	}

	@Open @Override
	public IntToDoubleFunction getY() {
		assert isOpen();
		return d_y;
	}

	// does not require series to be open, although we may need to open it to compute bounds
	public @interface OpenOnce {}

	// requires series to be already open (typically in an outer OpenOnce method)
	public @interface Open {}

}
