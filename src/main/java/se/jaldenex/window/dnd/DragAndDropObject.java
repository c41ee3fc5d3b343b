/*
 * Wraps a payload with optional text and an optional image that describe it during a drag. The
 * constructor lists stringFlavor if text is given and imageFlavor if an image is given, in that
 * order. getTransferData answers only those two flavors.
 */
package se.jaldenex.window.dnd;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;

public class DragAndDropObject<T>
{
	private final T object;
	private final String text;
	private final Image image;
	private final ArrayList<DataFlavor> flavors;
	
	public DragAndDropObject(T object)
	{
		this(object, null);
	}
	
	public DragAndDropObject(T object, String text)
	{
		this(object, text, null);
	}
	
	public DragAndDropObject(T object, String text, Image image)
	{
		this.object = object;
		this.text = text;
		this.image = image;
		
		flavors = new ArrayList<DataFlavor>();
		
		if (this.text != null)
		{
			flavors.add(DataFlavor.stringFlavor);
		}
		if (this.image != null)
		{
			flavors.add(DataFlavor.imageFlavor);
		}
	}
	
	public T getObject()
	{
		return object;
	}
	
	public String getText()
	{
		return text;
	}
	
	public Image getImage()
	{
		return image;
	}
	
	public ArrayList<DataFlavor> getFlavors()
	{
		// Returns the live list, not a copy. DragAndDropTransferable reads it once, when it is
		// built.
		return flavors;
	}
	
	public Object getTransferData(DataFlavor flavor)
	{
		if (DataFlavor.stringFlavor.equals(flavor))
		{
			return getText();
		}
		if (DataFlavor.imageFlavor.equals(flavor))
		{
			return getImage();
		}
		// A null result makes DragAndDropTransferable throw UnsupportedFlavorException for this
		// flavor.
		return null;
	}
	
	@Override
	public String toString()
	{
		String out = "Text: " + (text != null ? text : "") + "\n";
		out += (object != null ? object.toString() : "");
		return out;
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
