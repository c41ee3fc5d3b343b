/*
 * Extends the drag image view with a hotspot offset and a cursor. Each setter marks the view as
 * modified, and clear resets all of them to zero or null. exportAsDrag copies the image, offsets
 * and cursor into a DragAndDropView when a drag is exported.
 */
package se.jaldenex.window.dnd;

import java.awt.Cursor;

public class DragAndDropDefaultImageView extends DragAndDropImageView
{
	private int offsetX;
	private int offsetY;
	private Cursor cursor;
	
	public DragAndDropDefaultImageView()
	{
		offsetX = 0;
		offsetY = 0;
		cursor = null;
	}
	
	public void setOffset(int offsetX, int offsetY)
	{
		setModified();
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public void setCursor(Cursor cursor)
	{
		setModified();
		this.cursor = cursor;
	}
	
	protected int getOffsetX()
	{
		return offsetX;
	}
	
	protected int getOffsetY()
	{
		return offsetY;
	}
	
	protected Cursor getCursor()
	{
		if (cursor != null)
		{
			return cursor;
		}
		// Falls back to the platform default cursor when none has been set.
		return Cursor.getDefaultCursor();
	}
	
	@Override
	protected void clear()
	{
		super.clear();
		
		offsetX = 0;
		offsetY = 0;
		cursor = null;
	}
	
	@Override
	public void free()
	{
		try
		{
			cursor = null;
		}
		catch (Throwable e)
		{
			
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		free();
		super.finalize();
	}
}
