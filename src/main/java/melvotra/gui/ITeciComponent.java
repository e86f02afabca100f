/*
 * Extends Modifiable with an enabled flag, a check for whether that flag was set, a predicate
 * filter on the component, and updateEnabled.
 */
package melvotra.gui;

import java.util.function.Predicate;

public interface ITeciComponent extends Modifiable {
	public void setEnabled(boolean enabled);
	public boolean isEnabledSet();
	public boolean isEnabled();
	public void setEnabledFilter(Predicate<ITeciComponent> filter);
	public Predicate<ITeciComponent> getEnabledFilter();
	public void updateEnabled();
}
