/*
 * Coordinates drag and drop between registered Swing components and their controllers. It acts as
 * the transfer handler, drag gesture listener, drag source listener and drop target listener for
 * each of them. A drag begins with exportAsDrag, which stores the source, transferable, action,
 * start point and view in fields, then fires the component's recognizer so dragGestureRecognized
 * can start the AWT drag. While dragging, a timer moves the ghost image, and drop events go
 * through canImport and importData to the target's controller. dragDropEnd reports the outcome to
 * the source controller and clears the stored state, so the fields describe one drag at a time.
 */
package se.jaldenex.window.dnd;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import se.jaldenex.general.MouseEventUtil;

public class DragAndDropTransferHandler extends TransferHandler implements DragGestureListener, DragSourceListener, DropTargetListener, ActionListener
{
	private static final long serialVersionUID = -8458116467438853051L;
	
	/**
	 * A 1x1 transparent image, created on the first drag and given to startDrag as the drag image.
	 * The visible image is drawn by the ghost pane.
	 */
	private Image emptyImage;
	private Point emptyPoint;
	
	private final DragAndDropWindow window;
	private final GhostGlassPane ghostPane;
	
	/**
	 * Parallel lists: the recognizer at index i belongs to the component at index i, and
	 * exportAsDrag relies on this.
	 */
	private final ArrayList<DragAndDroppable> dragAndDroppables;
	private final ArrayList<DragAndDropGestureRecognizer> dragGestureRecognizers;
	
	/**
	 * State of the current drag, set by exportAsDrag and reset by dragEnd.
	 */
	private DragAndDroppable dnd;
	private DragAndDropTransferable transferable;
	private int action;
	private Point startPoint;
	private DragAndDropView view;
	/**
	 * Reused for every canImport call so controllers can ask for an image change. It is cleared
	 * after each call.
	 */
	private final DragAndDropImageView imageView;
	/**
	 * Fires every 10 ms while a ghost image is shown, calling actionPerformed to move it.
	 */
	private final Timer drawTimer;
	
	public DragAndDropTransferHandler(DragAndDropWindow window, GhostGlassPane ghostPane)
	{
		super();
		
		this.window = window;
		this.ghostPane = ghostPane;
		
		dragAndDroppables = new ArrayList<DragAndDroppable>();
		dragGestureRecognizers = new ArrayList<DragAndDropGestureRecognizer>();
		
		emptyImage = null;
		
		dnd = null;
		transferable = null;
		action = 0;
		startPoint = null;
		view = null;
		imageView = new DragAndDropImageView();
		drawTimer = new Timer(10, this);
	}
	
	public void addDragAndDroppable(DragAndDroppable dnd)
	{
		// Only a JComponent can take a transfer handler, drop target and recognizer, so anything
		// else, including null, is rejected.
		if (!(dnd instanceof JComponent))
		{
			throw new ClassCastException((dnd != null ? dnd.getClass().getName() : "NULL") + " not an instance of " + JComponent.class.getName());
		}
		
		// Search by identity, so adding the same component again does nothing.
		int index = -1;
		for (int i = 0; i < dragAndDroppables.size(); i++)
		{
			if (dragAndDroppables.get(i) == dnd)
			{
				index = i;
				break;
			}
		}
		
		if (index == -1)
		{
			((JComponent)dnd).setTransferHandler(this);
			
			DragSource ds = new DragSource();
			
			// The source actions are read from the controller once, at registration.
			DragAndDropGestureRecognizer dg = new DragAndDropGestureRecognizer(ds, (JComponent)dnd, dnd.getDragAndDropController().getSourceActions(dnd), this);
			
			dragAndDroppables.add(dnd);
			dragGestureRecognizers.add(dg);
			
			// The DropTarget constructor attaches itself to the component and routes its drop
			// events to this handler's DropTargetListener methods.
			new DropTarget((JComponent)dnd, this);
		}
	}
	
	public void exportAsDrag(DragAndDroppable dnd, DragAndDropObject<?> transferObject, InputEvent event, int action, Point startPoint) throws ClassCastException
	{
		exportAsDrag(dnd, transferObject, event, action, startPoint, null);
	}
	
	public void exportAsDrag(DragAndDroppable dnd, DragAndDropObject<?> transferObject, InputEvent event, int action, Point startPoint, DragAndDropDefaultImageView view) throws ClassCastException
	{
		if (!(dnd instanceof JComponent))
		{
			throw new ClassCastException((dnd != null ? dnd.getClass().getName() : "NULL") + " not an instance of " + JComponent.class.getName());
		}
		
		int index = -1;
		for (int i = 0; i < dragAndDroppables.size(); i++)
		{
			if (dragAndDroppables.get(i) == dnd)
			{
				index = i;
				break;
			}
		}
		
		// A component that was never passed to addDragAndDroppable raises NullPointerException.
		if (index == -1)
		{
			throw new NullPointerException();
		}
		
		DragAndDropGestureRecognizer dg = dragGestureRecognizers.get(index);
		
		this.dnd = dnd;
		this.transferable = new DragAndDropTransferable(transferObject);
		this.action = action;
		this.startPoint = new Point(startPoint);
		
		// The caller's view is copied into a DragAndDropView. With no view, the drag uses the
		// default cursor and no ghost image is drawn.
		if (view != null)
		{
			this.view = new DragAndDropView(view.getImage(), view.getOffsetX(), view.getOffsetY(), view.getCursor());
		}
		else
		{
			this.view = null;
		}
		
		// Recognition runs synchronously into dragGestureRecognized, so the fields above must be
		// set before this call.
		dg.initDrag(event, this.action, this.startPoint);
	}
	
	@Override
	protected Transferable createTransferable(JComponent c)
	{
		if (c instanceof DragAndDroppable)
		{
			// Hands Swing the transferable prepared by exportAsDrag, which is null outside a drag.
			return transferable;
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void exportDone(JComponent c, Transferable t, int action)
	{
		if (c instanceof DragAndDroppable && t instanceof DragAndDropTransferable)
		{
			((DragAndDroppable)c).getDragAndDropController().exportDone((DragAndDroppable)c, ((DragAndDropTransferable)t).getTransferData(), action);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void dragEnd(JComponent c, Transferable t)
	{
		if (c instanceof DragAndDroppable && t instanceof DragAndDropTransferable)
		{
			((DragAndDroppable)c).getDragAndDropController().dragEnd((DragAndDroppable)c, ((DragAndDropTransferable)t).getTransferData());
		}
		
		// Once these are cleared, canImport and importData treat any incoming data as coming from
		// outside.
		this.dnd = null;
		this.transferable = null;
		this.action = 0;
		this.startPoint = null;
		this.view = null;
	}
	
	@Override
	public int getSourceActions(JComponent c)
	{
		if (c instanceof DragAndDroppable)
		{
			return ((DragAndDroppable)c).getDragAndDropController().getSourceActions((DragAndDroppable)c);
		}
		
		return NONE;
	}
	
	@Override
	public boolean canImport(JComponent c, DataFlavor[] transferFlavors)
	{
		if (c instanceof DragAndDroppable)
		{
			// If no pointer position is available, the drop is refused without asking the
			// controller.
			Point mousePoint = MouseEventUtil.getMousePosition(c);
			
			boolean canDrop = false;
			
			if (mousePoint != null)
			{
				DragAndDropObject<?> transferObject = null;
				
				if (transferable != null)
				{
					transferObject = transferable.getTransferData();
				}
				
				// The controller gets imageView only during a local drag that has a view.
				// Otherwise it gets null, and for a drag from outside the object is null as well.
				if (view != null && transferable != null)
				{
					canDrop = ((DragAndDroppable)c).getDragAndDropController().canImport((DragAndDroppable)c, transferObject, transferFlavors, mousePoint, imageView);
					
					// An image change requested by the controller is copied to the view. Removing
					// the image restores the default image and offset through setImage(null).
					if (imageView.isModified())
					{
						if (imageView.hasImage())
						{
							view.setImage(imageView.getImage());
						}
						else
						{
							view.setImage(null);
						}
					}
					// Cleared on every call so the modified flag reflects only the next controller
					// call.
					imageView.clear();
				}
				else
				{
					canDrop = ((DragAndDroppable)c).getDragAndDropController().canImport((DragAndDroppable)c, transferObject, transferFlavors, mousePoint, null);
				}
			}
			
			return canDrop;
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public boolean importData(JComponent c, Transferable t, int action)
	{
		if (c instanceof DragAndDroppable)
		{
			Point mousePoint = MouseEventUtil.getMousePosition(c);
			
			// A local drag hands the controller its own DragAndDropObject. Data from outside
			// arrives only as the event's Transferable, with a null object.
			if (transferable != null)
			{
				return ((DragAndDroppable)c).getDragAndDropController().importData((DragAndDroppable)c, transferable.getTransferData(), transferable, mousePoint, action);
			}
			else
			{
				return ((DragAndDroppable)c).getDragAndDropController().importData((DragAndDroppable)c, null, t, mousePoint, action);
			}
		}
		
		return false;
	}
	
	@Override
	public Icon getVisualRepresentation(Transferable t)
	{
		return null;
	}
	
	/****************************************************************************************************/
	/* DragGestureListener */
	
	@Override
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		// A gesture recognized with no pending exportAsDrag finds transferable null and starts
		// nothing.
		if (transferable != null)
		{
			if (emptyImage == null)
			{
				emptyImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
				emptyPoint = new Point(0, 0);
			}
			
			if (view == null)
			{
				dge.startDrag(Cursor.getDefaultCursor(), emptyImage, emptyPoint, transferable, this);
			}
			else
			{
				dge.startDrag(view.getCursor(), emptyImage, emptyPoint, transferable, this);
				
				if (view.hasImage())
				{
					// The ghost pane starts at the start point converted from the source component
					// into root pane coordinates. The timer then moves it on every tick.
					ghostPane.setView(view);
					
					Point startPointCopy = new Point(startPoint);
					Point ghostPoint = SwingUtilities.convertPoint((JComponent)dnd, startPointCopy, window.getRootPane());
					ghostPane.start(ghostPoint);
					drawTimer.start();
				}
			}
		}
	}
	
	/****************************************************************************************************/
	/* DragSourceListener */
	
	@Override
	public void dragEnter(DragSourceDragEvent dsde)
	{
		// Each drag source callback records the pointer position from its event in MouseEventUtil.
		MouseEventUtil.updateMousePosition(dsde);
	}
	
	@Override
	public void dragExit(DragSourceEvent dse)
	{
		MouseEventUtil.updateMousePosition(dse);
	}
	
	@Override
	public void dragOver(DragSourceDragEvent dsde)
	{
		MouseEventUtil.updateMousePosition(dsde);
	}
	
	@Override
	public void dropActionChanged(DragSourceDragEvent dsde)
	{
		MouseEventUtil.updateMousePosition(dsde);
	}
	
	@Override
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		MouseEventUtil.updateMousePosition(dsde);
		// The timer stops first, so the ghost no longer moves before the pane is told the outcome.
		drawTimer.stop();
		
		boolean success = dsde.getDropSuccess();
		
		if (view != null && view.hasImage())
		{
			if (!success)
			{
				// After a failed drop, the view returns to its default image before the ghost pane
				// stops.
				view.setImage(null);
			}
			ghostPane.stop(success);
		}
		
		// exportDone runs only on success, but dragEnd always runs and clears the drag state.
		if (success)
		{
			exportDone((JComponent)dnd, transferable, dsde.getDropAction());
		}
		dragEnd((JComponent)dnd, transferable);
	}
	
	/****************************************************************************************************/
	/* DropTargetListener */
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		MouseEventUtil.updateMousePosition(dtde);
		
		// Acceptance is decided on entry only; dragOver just records the position.
		if (canImport((JComponent)dtde.getDropTargetContext().getDropTarget().getComponent(), dtde.getCurrentDataFlavors()))
		{
			dtde.acceptDrag(dtde.getDropAction());
		}
		else
		{
			dtde.rejectDrag();
		}
	}
	
	@Override
	public void dragExit(DropTargetEvent dte)
	{
		
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde)
	{
		MouseEventUtil.updateMousePosition(dtde);
	}
	
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde)
	{
		MouseEventUtil.updateMousePosition(dtde);
	}
	
	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		MouseEventUtil.updateMousePosition(dtde);
		
		// The outcome is passed to dropComplete, which the source side then sees as getDropSuccess
		// in dragDropEnd.
		if (importData((JComponent)dtde.getDropTargetContext().getDropTarget().getComponent(), dtde.getTransferable(), dtde.getDropAction()))
		{
			dtde.acceptDrop(dtde.getDropAction());
			dtde.dropComplete(true);
		}
		else
		{
			dtde.rejectDrop();
			dtde.dropComplete(false);
		}
	}
	
	/****************************************************************************************************/
	/* ActionListener */
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// On each tick, the ghost image is hidden whenever no pointer position over the ghost pane
		// is available.
		if (view != null && view.hasImage())
		{
			Point mousePoint = MouseEventUtil.getMousePosition(ghostPane);
			
			if (mousePoint != null)
			{
				ghostPane.setVisibleImage(true);
				ghostPane.update(mousePoint);
			}
			else
			{
				ghostPane.setVisibleImage(false);
			}
		}
	}
	
	/****************************************************************************************************/
	
	public void free()
	{
		// Releases the handler's references and empties both registration lists.
		try
		{
			emptyImage = null;
			emptyPoint = null;
			dnd = null;
			transferable = null;
			startPoint = null;
			view = null;
			if (dragAndDroppables != null)
			{
				dragAndDroppables.clear();
			}
			if (dragGestureRecognizers != null)
			{
				dragGestureRecognizers.clear();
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
