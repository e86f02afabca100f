package melvotra.gui;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

/**
 * Factories of value fields.
 */
public class ValueFields
{
	/** An unbounded length field shown in the display unit, starting at 0. */
	public static ValueField<UnitDouble> udFld(IUnitSrc displayUnit)
	{
		// No range, value 0 in the display unit's own unit.
		return udFld(0, null, displayUnit.getUnit(), displayUnit);
	}

	/**
	 * A field for a value with a unit, shown and typed in the display unit (the unit's symbol may
	 * follow the number).
	 *
	 * @param range the allowed values in unit, or null for any
	 */
	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit, IUnitSrc displayUnit)
	{
		ValueField<UnitDouble> fld = new ValueField<>(text -> parse(text, range, unit, displayUnit.getUnit()),
				v -> Global.format(v.getValue(displayUnit.getUnit())) + " " + displayUnit.getUnit(),
				range != null ? range.describeRange() : Intl.intl("Enter a number."));
		fld.setValue(new UnitDouble(value, unit));
		return fld;
	}

	private static UnitDouble parse(String text, DoubleVR range, Unit unit, Unit displayUnit)
	{
		String s = text.trim();
		String symbol = displayUnit.toString();
		// A trailing symbol is stripped, so "12 mm" with symbol "mm" parses as 12.
		if (s.endsWith(symbol))
			s = s.substring(0, s.length() - symbol.length()).trim();
		try
		{
			// The number is taken in the display unit; the range is checked after converting to
			// unit.
			UnitDouble v = new UnitDouble(Double.parseDouble(s), displayUnit);
			// Double.parseDouble accepts "NaN" and "Infinity", so non-finite values are rejected
			// here.
			if (Double.isFinite(v.getValueNoUnit()) && (range == null || range.checkValue(v.getValue(unit))))
				return v;
		}
		catch (NumberFormatException ex)
		{
		}
		// Null marks invalid text, also when the number does not parse.
		return null;
	}
}
