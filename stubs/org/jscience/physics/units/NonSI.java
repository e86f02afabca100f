/*
 * Stand-in for org.jscience.physics.units.NonSI of the old JScience units API, which no registry serves.
 * Only the members this project calls, handed to javax.measure.unit.NonSI of org.jscience:jscience:4.3.1.
 */
package org.jscience.physics.units;

public final class NonSI
{
	public static final Unit MINUTE = new Unit(javax.measure.unit.NonSI.MINUTE, null, false);
	public static final Unit INCH = new Unit(javax.measure.unit.NonSI.INCH, null, false);
	public static final Unit FOOT = new Unit(javax.measure.unit.NonSI.FOOT, null, false);

	private NonSI()
	{
	}
}
