/*
 * Supplies the dragged ghost's image, its offset from the pointer, an optional cursor and per-view
 * drag limits.
 */
package se.jaldenex.window.dnd;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;

public interface GhostGlassPaneView
{
	public Image								getImage();
	
	public Point getOffset();
	
	public Cursor getCursor();
	
	public GhostGlassPaneLimit[] getDragLimits();
}
