package melvotra.gui;

/**
 * Something whose content can be marked as changed.
 */
public interface Modifiable
{
	boolean isModified();

	/**
	 * True marks the content as changed, false as unchanged.
	 */
	void setModified(boolean flag);
}
