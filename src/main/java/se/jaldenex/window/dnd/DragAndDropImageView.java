/*
 * Holds an optional drag image and a flag that records whether any setter ran since the last
 * clear. The transfer handler lends one instance to controllers during canImport, reads the flag
 * and image afterwards, then clears it.
 */
package se.jaldenex.window.dnd;

import java.awt.Image;

public class DragAndDropImageView
{
	private boolean isModified;
	private Image image;
	
	protected DragAndDropImageView()
	{
		clear();
	}
	
	public void setImage(Image image)
	{
		setModified();
		this.image = image;
	}
	
	public void removeImage()
	{
		setImage(null);
	}
	
	protected void setModified()
	{
		isModified = true;
	}
	
	protected Image getImage()
	{
		return image;
	}
	
	protected boolean hasImage()
	{
		return image != null;
	}
	
	protected boolean isModified()
	{
		return isModified;
	}
	
	protected void clear()
	{
		isModified = false;
		image = null;
	}
	
	public void free()
	{
		try
		{
			image = null;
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
