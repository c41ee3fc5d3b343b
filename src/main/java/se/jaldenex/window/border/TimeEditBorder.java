/*
 * Paints a solid-colour border as up to four filled strips, one for each side whose inset is
 * positive, and reports the same insets to Swing layout. The insets are copied into a new object
 * at construction and never change afterwards.
 */
package se.jaldenex.window.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class TimeEditBorder extends AbstractBorder
{
	private static final long serialVersionUID = -968725191454150886L;
	
	protected final Color color;
	protected final Insets insets;
	
	public TimeEditBorder(Color color, Insets insets)
	{
		this(color, insets.top, insets.left, insets.bottom, insets.right);
	}
	
	public TimeEditBorder(Color color, int top, int left, int bottom, int right)
	{
		this.color = color;
		this.insets = new Insets(top, left, bottom, right);
	}
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(color);
		if (insets.top > 0)
		{
			g.fillRect(x, y, width, insets.top);
		}
		if (insets.left > 0)
		{
			g.fillRect(x, y, insets.left, height);
		}
		if (insets.bottom > 0)
		{
			// The bottom strip starts inset rows above the bottom edge. For example, with height
			// 20 and bottom 2 it covers rows y+18 and y+19. Corners where strips overlap are
			// filled twice with the same colour.
			g.fillRect(x, y + height - insets.bottom, width, insets.bottom);
		}
		if (insets.right > 0)
		{
			g.fillRect(x + width - insets.right, y, insets.right, height);
		}
	}
	
	@Override
	public Insets getBorderInsets(Component c)
	{
		// Returns a copy, so a caller that changes the result cannot alter the border's own
		// insets.
		return (Insets)insets.clone();
	}
	
	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// Fills the caller's object and returns it, so no new Insets is allocated. The parameter
		// hides the field, which is why the field is read through this.
		insets.set(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
		return insets;
	}
	
	public void free()
	{
		
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		free();
		super.finalize();
	}
}
