package melvotra;

/**
 * Translation of user interface texts. No translations are installed, so each text is its own translation;
 * format specifiers such as %s pass through unchanged.
 */
public class Intl
{
	public static String intl(String text)
	{
		// The text itself, so a null text gives null.
		return text;
	}
}
