package melvotra.units;

import java.util.Objects;

import org.jscience.physics.units.Unit;

/**
 * An immutable number with a unit.
 */
public class UnitDouble
{
	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit)
	{
		d_value = value;
		d_unit = unit;
	}

	public static double convert(double value, Unit from, Unit to)
	{
		// For example, 2 converted from SI.METER to SI.MILLI(SI.METER) gives 2000.
		return from.getConverterTo(to).convert(value);
	}

	/** The value expressed in the unit. */
	public double getValue(Unit unit)
	{
		return convert(d_value, d_unit, unit);
	}

	/** The number in this value's own unit. */
	public double getValueNoUnit()
	{
		return d_value;
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/** This minus other, in this value's unit. */
	public UnitDouble sub(UnitDouble other)
	{
		// other is converted to this unit first: 2 m minus 500 mm gives 1.5 m.
		return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
	}

	@Override
	public boolean equals(Object o)
	{
		// Number and unit are compared as stored, without conversion, so 1 m and 1000 mm are not
		// equal. Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, in line
		// with hashCode.
		return o instanceof UnitDouble && Double.compare(d_value, ((UnitDouble) o).d_value) == 0
				&& d_unit.equals(((UnitDouble) o).d_unit);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_value, d_unit);
	}
}
