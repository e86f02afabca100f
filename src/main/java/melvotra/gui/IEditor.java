/*
 * Edits a value of type T: init loads it, commit returns the result, and preview defaults to
 * commit.
 */
package melvotra.gui;

import java.util.Observer;

public interface IEditor<T> {
	public void init(T initVal);
	public boolean  isModified();
	public default T preview(T selected) { return commit(selected); }
	public T commit(T selected);
	public guiPanel getEditorPanel();
	public void addObserver(Observer o);
	public void removeObserver(Observer o);
}
