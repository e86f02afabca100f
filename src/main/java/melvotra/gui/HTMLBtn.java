/*
 * Turns an HTML label into a button: its text is shown as one link, and activating that link while
 * the component is enabled sends an ACTION_PERFORMED event to each registered action listener.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HTMLBtn extends HTMLLabel {
	/**
	 * Null until the first listener is added, and set back to null when the last one is removed.
	 */
	private List<ActionListener> d_listeners = null;


	public HTMLBtn(String text) {
		super(escape(text));

		// Drops the browser-opening link listener, so activating the link reaches only the action
		// listeners.
		setOpenLinksAsWebpages(false);

		addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if(HTMLBtn.this.isEnabled()) {
					if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED
					&& d_listeners != null)
					{
						ActionEvent actionEvt = new ActionEvent(evt.getSource(), ActionEvent.ACTION_PERFORMED, evt.getDescription(), System.currentTimeMillis(), 0);
						for(ActionListener l: getListeners()) {
							l.actionPerformed(actionEvt);
						}
					}
				}
			}
		});
	}

	public void addActionListener(ActionListener l) {
		if(d_listeners == null)
			d_listeners = new ArrayList<ActionListener>(1);

		if(!d_listeners.contains(l))
			d_listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		if(d_listeners == null)
			return;

		d_listeners.remove(l);
		if(d_listeners.isEmpty())
			d_listeners = null;
	}

	public ActionListener[] getListeners() {
		return d_listeners.toArray(new ActionListener[d_listeners.size()]);
	}

	@Override
	public void setText(String text) {
		super.setText(escape(text));
	}

	@Override
	public String getText() {
		return super.getText();
	}

	/**
	 * setText wraps its text in the same way, so getText returns the anchor markup, not the plain
	 * text.
	 */
	private static String escape(String s) {
		return "<a href='dmy'>"+s+"</a>";
	}
}
