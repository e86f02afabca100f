/*
 * Stand-in for org.jscience.physics.units.Unit of the old JScience units API, which no registry serves.
 * Only the members this project calls; all unit arithmetic is handed to javax.measure.unit of
 * org.jscience:jscience:4.3.1.
 */
package org.jscience.physics.units;

import javax.measure.converter.UnitConverter;

public class Unit
{
	public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE, null, false);

	final javax.measure.unit.Unit<?> d_unit;
	private final String d_symbol;
	private final boolean d_alternate;

	Unit(javax.measure.unit.Unit<?> unit, String symbol, boolean alternate)
	{
		d_unit = unit;
		d_symbol = symbol;
		d_alternate = alternate;
	}

	/** A new unit, distinct from this one, that prints as the symbol. Registers nothing. */
	public Unit alternate(String symbol)
	{
		return new Unit(d_unit, symbol, true);
	}

	/** The same unit, printed as the label. Registers nothing. */
	public Unit alias(String label)
	{
		return new Unit(d_unit, label, d_alternate);
	}

	public Unit multiply(double factor)
	{
		// javax.measure refuses a factor of exactly 1: that unit is this one.
		if (factor == 1)
			return this;
		return new Unit(d_unit.times(factor), null, false);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public UnitConverter getConverterTo(Unit that)
	{
		return ((javax.measure.unit.Unit) d_unit).getConverterTo(that.d_unit);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Unit))
			return false;
		Unit u = (Unit) o;
		return d_unit.equals(u.d_unit) && d_alternate == u.d_alternate && (!d_alternate || d_symbol.equals(u.d_symbol));
	}

	@Override
	public int hashCode()
	{
		return d_unit.hashCode();
	}

	@Override
	public String toString()
	{
		return d_symbol != null ? d_symbol : d_unit.toString();
	}
}
