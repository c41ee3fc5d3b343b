/*
 * Adapts a DragAndDropObject to the AWT Transferable contract. The supported flavors are one per
 * class, from the payload's runtime class up to DragAndDropObject, followed by the payload's own
 * text and image flavors. For any flavor whose representation class descends from
 * DragAndDropObject, getTransferData returns the whole object. Otherwise it asks the object
 * itself, and throws when neither gives a value.
 */
package se.jaldenex.window.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class DragAndDropTransferable implements Transferable
{
	private final DataFlavor[] supportedFlavors;
	private final DragAndDropObject<?> transferObject;

    /**
     * Package-private constructor for an empty transferable with no flavors and no payload.
     */
    DragAndDropTransferable()
    {
    	supportedFlavors = new DataFlavor[0];
    	transferObject = null;
    }
	
    public DragAndDropTransferable(DragAndDropObject<?> transferObject)
    {
    	this.transferObject = transferObject;
    	
    	ArrayList<DataFlavor> dataFlavors = new ArrayList<DataFlavor>();
    	
    	// A null argument fails here with NullPointerException.
    	Class<?> THIS_CLASS = this.transferObject.getClass();
    	
        // Example: for a subclass Foo of DragAndDropObject, the loop adds a flavor for Foo. The
        // line after the loop adds DragAndDropObject, giving two class flavors before the text and
        // image flavors.
        while (!THIS_CLASS.equals(DragAndDropObject.class))
        {
        	dataFlavors.add(new DataFlavor(THIS_CLASS, THIS_CLASS.getName()));
        	THIS_CLASS = THIS_CLASS.getSuperclass();
        }
        dataFlavors.add(new DataFlavor(THIS_CLASS, THIS_CLASS.getName()));
        
        ArrayList<DataFlavor> OTHER_FLAVORS = this.transferObject.getFlavors();
    	
    	supportedFlavors = new DataFlavor[dataFlavors.size() + OTHER_FLAVORS.size()];
        
        for (int i = 0; i < dataFlavors.size(); i++)
        {
        	supportedFlavors[i] = dataFlavors.get(i);
        }
        
    	for (int i = 0; i < OTHER_FLAVORS.size(); i++)
        {
        	supportedFlavors[dataFlavors.size() + i] = OTHER_FLAVORS.get(i);
        }
    }
    
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return supportedFlavors;
	}

    @Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
    {
    	for (int i = 0; i < supportedFlavors.length; i++)
        {
    		if (supportedFlavors[i].equals(flavor))
    		{
    			return true;
    		}
        }
    	
    	return false;
    }
    
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
    	/*
    	 * Check if the data flavor represents a DragAndDropObject
    	 */
    	try
    	{
    		Class<?> REP_CLASS = flavor.getRepresentationClass();
    		
	        // Climbs the superclasses. The class stays non-null only if DragAndDropObject is
	        // reached, so stringFlavor, whose class is String, ends at null and falls through.
	        while (REP_CLASS != null && !DragAndDropObject.class.equals(REP_CLASS))
	        {
	        	REP_CLASS = REP_CLASS.getSuperclass();
	        }
	        
	        if (REP_CLASS != null)
	        {
	        	return transferObject;
	        }
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	/*
    	 * Check if the transfer object has data for the flavor
    	 */
    	try
    	{
    		// Falls back to the payload's own text or image for stringFlavor and imageFlavor.
    		Object object = transferObject.getTransferData(flavor);
    		
    		if (object != null)
    		{
    			return object;
    		}
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	throw new UnsupportedFlavorException(flavor);
    }
    
    public DragAndDropObject<?> getTransferData()
    {
    	return transferObject;
    }
    
    public void free()
    {
    	try
    	{
    		if (supportedFlavors != null)
    		{
    			for (int i = 0; i < supportedFlavors.length; i++)
    	    	{
    	    		supportedFlavors[i] = null;
    	    	}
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
