package melvotra.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Lets us use HTML in a label (actually using a non-editable JEditorPane).
 * Also caches the formatted text to skip updates when the text repeats.
 */
public class HTMLLabel extends JEditorPane
{
	private int     d_width;
	private String  d_text;
	private String  d_formatted;
	private boolean d_openLinksAsWebpages;
	
	/**
	 * Shared by all instances; it keeps no per-label state.
	 */
	private final static OpenLinksListener OPEN_LINKS_LISTENER = new OpenLinksListener();
	
	/**
	 * Create a new <code>HTMLLabel</code> with the specified text displayed.
	 * @param text The text to display.
	 */
	public HTMLLabel(String text)
	{
		this(text, 0);
	}
	
	
	/**
	 * Create a new <code>HTMLLabel</code> with the specified text displayed.
	 * @param text The text to display.
	 * @param width The preferred width in pixels, or 0 for none.
	 */
	public HTMLLabel(String text, int width)
	{
		// The HTML content type must be set in the constructor so that getDocument is an
		// HTMLDocument for the cast below.
		super("text/html", format(text, width));
		
		d_text  = text;
		d_formatted = format(text, width);
		d_width = width;
		// Swing's constructor called the overridden setText too early: load the text formatted once.
		super.setText(d_formatted);
		setOpenLinksAsWebpages(true);
		setHighlighter(null);
		setEditable(false);
		Font f = UIManager.getFont("Label.font");
		// Makes the HTML body use the look-and-feel label font so it matches ordinary labels.
		String bodyRule = String.format(
			"body { font-family: %s; font-size: %dpt; }",
			f.getFamily(), f.getSize()
		);
		((HTMLDocument)getDocument()).getStyleSheet().addRule(bodyRule);
		setOpaque(false);
	}
	
	
	/**
	 * Whether word-wrapping should be enabled.
	 */
	public void setWrapEnabled(boolean enabled) {
		String flag = enabled ? "initial" : "nowrap";
		String bodyRule = String.format("body { white-space: %s }", flag);
		((HTMLDocument)getDocument()).getStyleSheet().addRule(bodyRule);
	}
	
	/**
	 * Get the default width in pixels.
	 * @return The default width in pixels.
	 */
	public int getPreferredWidth()
	{
		return d_width;
	}
	
	
	/**
	 * Set the preferred width.
	 * @param width The default width in pixels.
	 */
	public void setPreferredWidth(int width)
	{
		if(width == d_width)
			return;
		
		d_width = width;
		
		if(d_width > 0)
		{
			// A positive width also fixes the minimum and preferred width; setting 0 later leaves
			// the earlier sizes in place.
			setMinimumSize(new Dimension(d_width, getMinimumSize().height));
			setPreferredSize(new Dimension(d_width, getPreferredSize().height));
		}
		
		// Reformats the stored text with the new width. Not through setText, which a subclass such as
		// HTMLBtn overrides to wrap the text again.
		d_formatted = format(d_text, d_width);
		super.setText(d_formatted);
		
		invalidate();
	}
	
	
	/**
	 * Get the preferred size of the component.
	 */
	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}
	
	
	/**
	 * Get the miniumum size of the component.
	 */
	public Dimension getMinimumSize() {
		return super.getMinimumSize();
	}
	
	
	/**
	 * Set the text of the component. Not the internal HTML string.
	 * @param text Text to set
	 */
	public void setText(String text)
	{
		// skip the update when the formatted text has not changed
		String f = format(text, d_width);
		// Compared after formatting, so identical text at the same width causes no document
		// reload.
		if(!f.equals(d_formatted))
		{
			d_text = text;
			d_formatted = f;
			super.setText(d_formatted);
		}
	}
	
	
	/**
	 * Get the text of the component. Not the internal HTML string.
	 * @return The text.
	 */
	public String getText()
	{
		return d_text;
	}
	
	public String getFormattedText()
	{
		return super.getText();
	}
	
	
	/**
	 * Wrap the text in HTML, with a fixed body width if one is set.
	 * @param text Text to format.
	 * @return Formatted text.
	 */
	private static String format(String text, int width)
	{
		// Any width of 0 or less means no fixed width, so the text lays out at its natural size.
		if (width <= 0)
			return "<html>" + text + "</html>";
		else
			return String.format("<html><body width='%d'>%s</html>", width, text);
	}

	public void setOpenLinksAsWebpages(boolean enable) {
		if(enable != d_openLinksAsWebpages) {
			d_openLinksAsWebpages = enable;
			if(d_openLinksAsWebpages) {
				addHyperlinkListener(OPEN_LINKS_LISTENER);
			} else {
				removeHyperlinkListener(OPEN_LINKS_LISTENER);
			}
		}
	}

	private static class OpenLinksListener implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				String url = e.getDescription();
				try {
					// The link description must be an absolute URL; bad URLs or a missing desktop
					// are only printed.
					Desktop.getDesktop().browse(new URL(url).toURI());
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
