package melvotra.gui;

/**
 * Something whose entered data can be checked.
 */
public interface Validateable
{
	/**
	 * Whether the data is valid; showMessage tells the user what is wrong, requestsFocus moves the focus
	 * to the invalid entry.
	 */
	boolean validateData(boolean showMessage, boolean requestsFocus);

	/**
	 * Shows the message and moves the focus.
	 */
	default boolean validateData()
	{
		return validateData(true, true);
	}
}
