/*
 * Adds typed constructors to ComponentGroup; both pass the members on as a Component array.
 */
package melvotra.gui;

import java.awt.Component;
import java.util.Collection;

/**
 * A ComponentGroup of components of type T.
 */
public class ComponentGroup2<T extends Component> extends ComponentGroup
{
	@SafeVarargs
	public ComponentGroup2(T... members)
	{
		super(members);
	}

	public ComponentGroup2(Collection<? extends T> members)
	{
		// The members are copied into a new array, so later changes to the collection do not alter
		// the group.
		super(members.toArray(new Component[0]));
	}
}
