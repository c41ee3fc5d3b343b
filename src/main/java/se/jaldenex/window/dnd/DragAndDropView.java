/*
 * Describes what the ghost pane draws under the pointer during a drag: an image, the offset of its
 * hotspot, a cursor and optional drag limits. The image and offset given at construction are kept
 * as defaults. setImage(null) restores them, and a replacement image gets an offset scaled so the
 * hotspot keeps the same relative position.
 */
package se.jaldenex.window.dnd;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;

public class DragAndDropView implements GhostGlassPaneView
{
	private Image defaultImage;
	private int defaultImageWidth;
	private int defaultImageHeight;
	
	private int defaultOffsetX;
	private int defaultOffsetY;
	
	private Image image;
	private Point offset;
	private Cursor cursor;
	
	private ArrayList<GhostGlassPaneLimit> limits = null;
	
	public DragAndDropView(Image defaultImage, int defaultOffsetX, int defaultOffsetY, Cursor cursor)
	{
		setDefaultImage(defaultImage);
		setDefaultOffset(defaultOffsetX, defaultOffsetY);
		
		setCursor(cursor);
	}
	
	private void setDefaultImage(Image image)
	{
		this.defaultImage = image;
		// The constructor needs a non-null image. setImage divides by these cached sizes, so they
		// must be non-zero.
		this.defaultImageWidth = this.defaultImage.getWidth(null);
		this.defaultImageHeight = this.defaultImage.getHeight(null);
		
		this.image = this.defaultImage;
	}
	
	private void setDefaultOffset(int x, int y)
	{
		this.defaultOffsetX = x;
		this.defaultOffsetY = y;
		
		this.offset = new Point(this.defaultOffsetX, this.defaultOffsetY);
	}
	
	public void setImage(Image image)
	{
		if (image == null)
		{
			this.image = defaultImage;
			this.offset = new Point(defaultOffsetX, defaultOffsetY);
		}
		else
		{
			this.image = image;
			
			int w = this.image.getWidth(null);
			int h = this.image.getHeight(null);
			
			int centerX = defaultImageWidth / 2;
			int xOff = defaultOffsetX;
			int xDiff = centerX - xOff;
			int xModOff = w / 2;
			// Example: a 100-wide default with offset 20 gives xDiff 30. A 50-wide replacement
			// then gets x = 25 - (30*50)/100 = 10, which is 20% across, the same as 20 of 100.
			int x = xModOff - ((xDiff * w) / defaultImageWidth);
			
			int centerY = defaultImageHeight / 2;
			int yOff = defaultOffsetY;
			int yDiff = centerY - yOff;
			int yModOff = h / 2;
			int y = yModOff - ((yDiff * h) / defaultImageHeight);
			
			this.offset = new Point(x, y);
		}
	}
	
	public void setOffset(int x, int y)
	{
		this.offset = new Point(x, y);
	}
	
	public void setCursor(Cursor cursor)
	{
		this.cursor = cursor;
	}
	
	@Override
	public Image getImage()
	{
		return image;
	}
	
	public boolean hasImage()
	{
		return (image != null);
	}
	
	@Override
	public Point getOffset()
	{
		return offset;
	}
	
	@Override
	public Cursor getCursor()
	{
		return cursor;
	}
	
	public void addLimit(GhostGlassPaneLimit limit)
	{
		if (limits == null)
		{
			limits = new ArrayList<GhostGlassPaneLimit>();
		}
		limits.add(limit);
	}
	
	public void clearLimits()
	{
		if (limits != null)
		{
			limits.clear();
		}
	}
	
	@Override
	public GhostGlassPaneLimit[] getDragLimits()
	{
		// Returns null rather than an empty array when there are no limits.
		if (limits == null || limits.size() == 0)
		{
			return null;
		}
		
		GhostGlassPaneLimit[] out = new GhostGlassPaneLimit[limits.size()];
		
		int i = 0;
		for (GhostGlassPaneLimit limit : limits)
		{
			out[i++] = limit;
		}
		
		return out;
	}
	
	public void free()
	{
		try
		{
			defaultImage = null;
			image = null;
			offset = null;
			cursor = null;
			if (limits != null)
			{
				limits.clear();
			}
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
