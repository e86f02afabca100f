package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MultiLineLabelTest
{
	@Test
	void mainOpensTheDemoDialogWithTheWrappedMessage() throws Exception
	{
		// main shows the dialog and returns, so the dialog is looked up among the open windows.
		MultiLineLabel.main(new String[0]);
		guiDialog dialog = (guiDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof guiDialog && w.isShowing()).findFirst().orElseThrow();
		try
		{
			assertEquals("Message", dialog.getTitle());
			MultiLineLabel label = (MultiLineLabel) dialog.getDialogPane().getComponent(0);
			assertTrue(label.getText().startsWith("Now is the time for all good men"));
			assertTrue(label.getLineWrap() && label.getWrapStyleWord() && !label.isEditable());
			// The whole wrapped message fits: the label gets the height its width needs (the window system
			// may resize the dialog once more after it is shown, so allow a moment).
			for (int i = 0; i < 100 && label.getHeight() < label.getPreferredSize().height; i++)
				Thread.sleep(50);
			assertTrue(label.isShowing() && label.getHeight() >= label.getPreferredSize().height);
			// More than three font sizes tall means the message wraps over several lines.
			assertTrue(label.getHeight() > 3 * label.getFont().getSize());
		}
		finally
		{
			// Disposing in finally keeps a failed check from leaving the window open.
			dialog.dispose();
		}
	}
}
