/*
 * Stand-in for org.jscience.physics.units.SI of the old JScience units API, which no registry serves.
 * Only the members this project calls, handed to javax.measure.unit.SI of org.jscience:jscience:4.3.1.
 */
package org.jscience.physics.units;

public final class SI
{
	public static final Unit METER = new Unit(javax.measure.unit.SI.METRE, null, false);
	public static final Unit SECOND = new Unit(javax.measure.unit.SI.SECOND, null, false);

	private SI()
	{
	}

	public static Unit CENTI(Unit unit)
	{
		return new Unit(javax.measure.unit.SI.CENTI(unit.d_unit), null, false);
	}

	public static Unit MILLI(Unit unit)
	{
		return new Unit(javax.measure.unit.SI.MILLI(unit.d_unit), null, false);
	}

	public static Unit NANO(Unit unit)
	{
		return new Unit(javax.measure.unit.SI.NANO(unit.d_unit), null, false);
	}
}
