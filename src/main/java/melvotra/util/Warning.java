package melvotra.util;

/**
 * A warning for the user: what happened and what follows from it.
 */
public class Warning
{
	public final String message;
	/**
	 * Both fields are final, so a Warning never changes once made.
	 */
	public final String details;

	public Warning(String message, String details)
	{
		this.message = message;
		this.details = details;
	}
}
