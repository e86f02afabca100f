/*
 * Checks that guiComboBox skips duplicate items and sets its modified flag on selection. Once it
 * is given a range, it accepts only items that are whole numbers within that range and reports
 * each rejection through showMessageBox.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.util.IntVR;

class guiComboBoxTest
{
	@Test
	void itemsModifiedFlagAndRangeValidation()
	{
		List<String> messages = new ArrayList<>();
		guiComboBox<String> combo = new guiComboBox<>(List.of("1", "5"))
		{
			// Collecting the messages instead of showing them lets their text be compared.
			@Override
			protected void showMessageBox(String message)
			{
				messages.add(message);
			}
		};
		// "5" is already present, so the list stays 1, 5 and then x.
		combo.add("5");
		combo.add("x");
		assertEquals(List.of("1", "5", "x"), combo.getAllItems());
		assertTrue(combo.contains("x"));
		assertFalse(combo.contains("7"));

		combo.setModified(false);
		combo.setSelectedItem("x");
		assertTrue(combo.isModified());
		assertTrue(combo.validateData());

		combo.setRange(new IntVR(1, 4));
		// This call rejects "x" but adds no message: the list checked below holds only the three
		// later rejections.
		assertFalse(combo.validateData(false, false));
		combo.setSelectedItem("1");
		assertTrue(combo.validateData());
		combo.setSelectedItem("5");
		assertFalse(combo.validateData());
		combo.setSelectedItem("x");
		assertFalse(combo.validateData());
		combo.setSelectedItem(null);
		// A null selection is reported as an empty entry.
		assertFalse(combo.validateData());
		assertEquals(List.of("The entry \"5\" is invalid.\nEnter a whole number from 1 to 4.",
				"The entry \"x\" is invalid.\nEnter a whole number from 1 to 4.",
				"The entry \"\" is invalid.\nEnter a whole number from 1 to 4."), messages);
	}
}
