package melvotra.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;

/**
 * A text field for a typed value; text that does not parse to a valid value is invalid.
 */
public class ValueField<T> extends JTextField implements Validateable, Modifiable
{
	private final Function<String, T> d_parser;
	private final Function<T, String> d_formatter;
	private final String d_rangeDesc;
	private final List<ChangeListener> d_listeners = new ArrayList<>();
	private boolean d_modified;

	/**
	 * @param parser the value of a text, or null when the text is not valid
	 * @param formatter the text of a value
	 * @param rangeDesc tells the user which entries are valid
	 */
	public ValueField(Function<String, T> parser, Function<T, String> formatter, String rangeDesc)
	{
		// 10 columns set the preferred width.
		super(10);
		d_parser = parser;
		d_formatter = formatter;
		d_rangeDesc = rangeDesc;
		// Every edit of the text, including setText from setValue, marks the field modified and
		// tells the listeners.
		getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				changed();
			}
		});
	}

	private void changed()
	{
		// Programmatic changes count too, so callers clear the flag after setValue when that is
		// not a user change.
		d_modified = true;
		ChangeEvent ev = new ChangeEvent(this);
		// A setText that replaces text may fire a remove and then an insert, so listeners may see
		// the empty text in between.
		for (ChangeListener l : d_listeners)
			l.stateChanged(ev);
	}

	/** The listener is told of every change of the text, while the user types. */
	public void addValueChangeListener(ChangeListener l)
	{
		d_listeners.add(l);
	}

	public void setValue(T value)
	{
		setText(d_formatter.apply(value));
	}

	/** The value of the text, or null when it is not valid. */
	public T getValue()
	{
		// Parsed on each call; nothing is cached.
		return d_parser.apply(getText());
	}

	@Override
	public boolean validateData(boolean showMessage, boolean requestsFocus)
	{
		// A null value is the only sign of invalid text.
		if (getValue() != null)
			return true;
		if (showMessage)
			guiDialog.showInvalidEntryMessage(this, String.format(Intl.intl("The entry \"%1$s\" is invalid.\n%2$s"),
					getText(), d_rangeDesc));
		if (requestsFocus)
			requestFocusInWindow();
		return false;
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean flag)
	{
		d_modified = flag;
	}
}
