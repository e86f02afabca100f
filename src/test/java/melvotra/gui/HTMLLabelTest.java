/*
 * Checks that HTMLLabel renders plain or tagged text into its document and keeps the markup for
 * getText. It also checks that HTMLBtn turns its text into one link whose activation fires an
 * action event only while the button is enabled.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

class HTMLLabelTest
{
	private static String shown(HTMLLabel l) throws Exception
	{
		Document d = l.getDocument();
		// The text is trimmed so that whitespace the document keeps around the content does not
		// enter the comparison.
		return d.getText(0, d.getLength()).trim();
	}

	@Test
	void showsPlainAndTaggedText() throws Exception
	{
		HTMLLabel plain = new HTMLLabel("hello");
		assertEquals("hello", shown(plain));
		assertTrue(plain.getPreferredSize().width > 20);
		assertEquals("Hello world", shown(new HTMLLabel("Hello <b>world</b>")));
		assertEquals("wrapped at a width", shown(new HTMLLabel("wrapped at a width", 80)));
		plain.setText("<i>other</i> text");
		assertEquals("other text", shown(plain));
		// getText keeps the markup as it was set, while the document holds only the rendered
		// words.
		assertEquals("<i>other</i> text", plain.getText());
	}

	@Test
	void btnFiresActionEventsWhenActivatedAndNoneWhileDisabled() throws Exception
	{
		HTMLBtn btn = new HTMLBtn("click me");
		List<ActionEvent> events = new ArrayList<>();
		btn.addActionListener(events::add);
		btn.setSize(btn.getPreferredSize());
		// Character 3 lies inside the link text, so a click at the vertical middle of its box
		// activates the link.
		Rectangle r = btn.modelToView(3);
		btn.dispatchEvent(new MouseEvent(btn, MouseEvent.MOUSE_CLICKED, 0, 0, r.x, r.y + r.height / 2, 1, false,
				MouseEvent.BUTTON1));
		assertEquals(1, events.size());
		// The action command is the link's href.
		assertEquals("dmy", events.get(0).getActionCommand());

		// a new width keeps the text one link
		btn.setPreferredWidth(200);
		assertEquals("<a href='dmy'>click me</a>", btn.getText());

		btn.setEnabled(false);
		btn.fireHyperlinkUpdate(new HyperlinkEvent(btn, HyperlinkEvent.EventType.ACTIVATED, null, "dmy"));
		// Firing the activation directly on a disabled button adds no event, so the count stays at
		// 1.
		assertEquals(1, events.size());
	}
}
