/*
 * Declares one method, restore, which takes no arguments and returns nothing.
 */
package melvotra.gui;

public interface IListenerStripper {
	void restore();
}
