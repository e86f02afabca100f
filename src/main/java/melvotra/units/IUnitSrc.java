package melvotra.units;

import org.jscience.physics.units.Unit;

/**
 * A source of the current unit, read on every use.
 */
@FunctionalInterface
public interface IUnitSrc
{
	/**
	 * Called on each use rather than cached, so callers see the unit as it is at that moment.
	 */
	Unit getUnit();
}
