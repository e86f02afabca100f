/*
 * Shows the current colour as a 24 by 12 icon, starting with black. A click opens a colour chooser
 * set to that colour, and setColor stores the new colour and redraws the icon.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import melvotra.Intl;

/**
 * A button showing a colour swatch; a click lets the user choose another colour.
 */
public class ColorButton extends JButton
{
	private Color d_color;

	public ColorButton()
	{
		setColor(Color.BLACK);
		addActionListener(e ->
		{
			Color c = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
			// showDialog returns null when the user cancels, so the current colour is kept.
			if (c != null)
				setColor(c);
		});
	}

	public void setColor(Color color)
	{
		d_color = color;
		// A new image is made on each call and filled entirely with the colour; its graphics are
		// disposed once drawing is done.
		BufferedImage img = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 24, 12);
		g.dispose();
		setIcon(new ImageIcon(img));
	}

	public Color getColor()
	{
		return d_color;
	}
}
