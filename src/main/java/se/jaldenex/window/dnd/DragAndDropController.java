package se.jaldenex.window.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;

/**
 * Callbacks the transfer handler makes into each registered component; every method receives the
 * component that triggered it.
 */
public interface DragAndDropController
{
	/**
	 * These equal the DnDConstants values, so they compare directly with the action values passed
	 * to these methods.
	 */
	public static final int COPY = DnDConstants.ACTION_COPY;
	public static final int MOVE = DnDConstants.ACTION_MOVE;
	public static final int COPY_OR_MOVE = DnDConstants.ACTION_COPY_OR_MOVE;
	
	/**
	 * The drag perform by export as drag is done.
	 * @param component
	 * @param object
	 * @param action
	 */
	public void exportDone(DragAndDroppable component, DragAndDropObject<?> object, int action);
	
	/**
	 * The drag is end.
	 * @param component
	 * @param object
	 */
	public void dragEnd(DragAndDroppable component, DragAndDropObject<?> object);
	
	/**
	 * @param component The component that called this method.
	 * @param object The object that is about to dropped.
	 * @param flavors
	 * @param mousePosition The position of the mouse relative to the component.
	 * @param view Can be used to set the drag image view.
	 * @return Return true if the operation is allowed.
	 */
	public boolean canImport(DragAndDroppable component, DragAndDropObject<?> object, DataFlavor[] flavors, Point mousePosition, DragAndDropImageView view);
	
	/**
	 * Called when anything is drop on this controllers component.
	 * @param component The component that called this method.
	 * @param source The object that is about to dropped.
	 * @param transferable If the drop source isn't the local transfer handler something come from outside.
	 * @param mousePosition The position of the mouse relative to the component.
	 * @param action
	 * @return true if the drag done.
	 */
	public boolean importData(DragAndDroppable component, DragAndDropObject<?> source, Transferable transferable, Point mousePosition, int action);
	
	/**
	 * Return the source actions this component supports.
	 * @param component The component that called this method.
	 * @return the allowed drop actions.
	 */
	public int getSourceActions(DragAndDroppable component);
}
