package se.jaldenex.dynamic;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.preferences.MousePreferences;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * This class serves as a listener for DynamicTree change events and user interface events.
 * It also handles drag and drop events.
 */
public class DynamicTreeListener implements TreeSelectionListener, MouseListener, MouseMotionListener, ActionListener, DragAndDropController {

	/**
	 * Pointer to the tree parent.
	 */
	final private DynamicTreeComponent parent;

	/**
	 * Tree component.
	 */
	final private DynamicTree tree;

	/**
	 * Timer delaying click events until a double click can be ruled out.
	 */
	final private Timer timer;

	/**
	 * Value indicating if input is accepted.
	 */
	final private AtomicBoolean active;

	/**
	 * Selected node.
	 */
	private DynamicTreeNode node;

	/**
	 * Value indicating if node is added to selection.
	 */
	private boolean isAdded;

	/**
	 * Value indicating if add events are sendable.
	 */
	private boolean sendAdd;

	/**
	 * Value indicating if remove events are sendable.
	 */
	private boolean sendRemove;

	/**
	 * Value indicating if double click events are sendable.
	 */
	private boolean sendDoubleClick;

	/**
	 * Value indicating if right click events are sendable.
	 */
	private boolean sendRightClick;

	/**
	 * Last pressed point.
	 */
	private Point mousePressed;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            Pointer to the Dynamic Tree Component that created this Dynamic Tree Listener.
	 * @param tree
	 *            The parents tree component.
	 * @param active
	 *            Value indicating if listener is active or not (can be changed by calling setActive).
	 */
	public DynamicTreeListener(final DynamicTreeComponent parent, final DynamicTree tree, final boolean active) {
		super();

		this.parent = parent;
		this.tree = tree;
		this.active = new AtomicBoolean(active);

		// Create timer with correct delay.
		timer = new Timer(MousePreferences.getDoubleClickDelay(), this);
		timer.setRepeats(false);

		// Set initial values.
		node = null;
		sendAdd = true;
		sendRemove = true;
		sendDoubleClick = true;
		sendRightClick = true;
	}

	/**
	 * Selects if add events are sendable or not.
	 *
	 * @param sendAdd
	 *            If true add events are sent, otherwise not.
	 */
	public void setSendAdd(final boolean sendAdd) {
		this.sendAdd = sendAdd;
	}

	/**
	 * Selects if remove events are sendable or not.
	 *
	 * @param sendRemove
	 *            If true remove events are sent, otherwise not.
	 */
	public void setSendRemove(final boolean sendRemove) {
		this.sendRemove = sendRemove;
	}

	/**
	 * Selects if double click events are sendable or not.
	 *
	 * @param sendDoubleClick
	 *            If true double click events are sent, otherwise not.
	 */
	public void setSendDoubleClick(final boolean sendDoubleClick) {
		this.sendDoubleClick = sendDoubleClick;
	}

	/**
	 * Selects if right click events are sendable or not.
	 *
	 * @param sendRightClick
	 *            If true right click events are sent, otherwise not.
	 */
	public void setSendRightClick(final boolean sendRightClick) {
		this.sendRightClick = sendRightClick;
	}

	/**
	 * Sets if input is valid or not. If false all events are discarded.
	 *
	 * @param active
	 *            If true input is accepted, otherwise not.
	 */
	public void setActive(final boolean active) {
		this.active.set(active);
	}

	/**
	 * If input is active.
	 *
	 * @return If input is active.
	 */
	private boolean isActive() {
		return active.get();
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		// Clicks are examined only when right or double clicks may be sent.
		if (isActive() && (sendRightClick || sendDoubleClick)) {
			final TimeEditModifier modifiers = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), e);
			if (modifiers.isPlainRightClick() || modifiers.isPlainDoubleClick()) {
				DynamicTreeNode node2 = null;
				try {
					final Point clickLocation = e.getPoint();
					final TreePath path = tree.getPathForLocation(clickLocation.x, clickLocation.y);

					// A click outside every row gives a null path. The exception is caught and the
					// click is ignored.
					node2 = ((DynamicTreeNode) path.getLastPathComponent());
				} catch (final Exception exception) {
					node2 = null;
				}
				if (node2 != null) {
					if (sendRightClick && modifiers.isPlainRightClick()) {
						// Stopping the timer drops the ADD or REMOVE still pending from the same
						// click's selection change, so only the right click is reported.
						if (timer.isRunning()) {
							timer.stop();
						}
						parent.actionRightClick(node2);
					} else if (sendDoubleClick) {
						// The double click likewise replaces the pending single-click event.
						if (timer.isRunning()) {
							timer.stop();
						}
						parent.actionDoubleClick(node2);
					}
				}
			}
		}
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		mousePressed = null;
		// The press point is kept as the origin for the drag distance test in mouseDragged.
		mousePressed = e.getPoint();

		final TimeEditModifier modifiers = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), e);
		if (e.isPopupTrigger() && modifiers.isRightClick()) {
		}

		// The closest row is found even when the press is beside it, so clicks in the blank area
		// to the left or right of a row still act on that row.
		final int row = tree.getClosestRowForLocation(e.getX(), e.getY());
		if (row != -1) {
			// only handle the row here if the mouse is outside its bounds
			final Rectangle rowBounds = tree.getRowBounds(row);
			final boolean isInside = e.getX() >= rowBounds.x && e.getX() <= rowBounds.x + rowBounds.width && e.getY() >= rowBounds.y && e.getY() < rowBounds.y + rowBounds.height;
			if (!isInside) {
				final Object nodeObject = tree.getPathForRow(row).getLastPathComponent();
				final TreeModel model = tree.getModel();
				if (model.isLeaf(nodeObject)) {
					tree.setSelectionRow(row);
				}

				// toggle expansion on double click
				if (e.getClickCount() == 2) {
					if (tree.isCollapsed(row)) {
						tree.expandRow(row);
					} else if (tree.isExpanded(row)) {
						tree.collapseRow(row);
					}
				}
			}
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
	}

	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		if (isActive()) {
			node = null;
			try {
				node = (DynamicTreeNode) e.getPath().getLastPathComponent();
				isAdded = e.isAddedPath();
			} catch (final Exception exception) {
				node = null;
			}

			if (node != null) {
				// Each new selection restarts the delay, so only the last change in a burst is
				// reported when it runs out.
				if (timer.isRunning()) {
					timer.stop();
				}

				// Group notification is immediate; only the submit event is delayed.
				parent.actionSelectionChanged(node, isAdded);

				if ((sendAdd && isAdded) || (sendRemove && !isAdded)) {
					// The submit is deferred only when a right or double click could still replace
					// it; otherwise it is sent at once.
					if (sendRightClick || sendDoubleClick) {
						timer.start();
					} else {
						parent.actionClick(node, isAdded);
					}
				}
			}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			// When the timer fires, the latest node and isAdded from valueChanged are reported.
			final DynamicTreeNode node2 = node;
			if (node2 != null) {
				parent.actionClick(node2, isAdded);
			}
		} catch (final Exception e2) {
			// A failure in the click action only prints the trace.
			e2.printStackTrace();
		}
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
		final Point currentMouseDrag = e.getPoint();

		// A drag starts only from a press inside the tree and after at least the minimum drag
		// distance.
		if (parent == null //
				|| mousePressed == null //
				|| !DynamicUtilities.isPointInComponent(tree, mousePressed) //
				|| !DynamicUtilities.isDragDistance(MousePreferences.getMinimumDragDistance(), mousePressed, currentMouseDrag)) {
			return;
		}

		// Get and create target image.
		Image image;
		Point imageOffset;
		final Point mousePressedPoint = mousePressed;

		// ///////////////////////////////////////////////////////
		// Get preview mouse position and selected item under it.//
		final int selIndex = tree.getRowForLocation(mousePressedPoint.x, mousePressedPoint.y);
		// A press that was not on a row starts no drag.
		if (selIndex < 0) {
			return;
		}
		// ///////////////////////////////////////////////////////

		// /////////////////////////////////////////////////////////////
		// Get item type to be exported.                              //
		final XMLNode source = parent.listGetDragXML(selIndex);
		if (source == null) {
			return;
		}
		// /////////////////////////////////////////////////////////////

		// ///////////////////////////////////////
		// Check if this list can be dragged.//
		final DynamicTreeNode nodeObject = (DynamicTreeNode) tree.getPathForRow(selIndex).getLastPathComponent();
		final Boolean allowDrag = Boolean.valueOf(true);
		if (allowDrag == null || allowDrag.booleanValue() == false) {
			return;
		}
		// ///////////////////////////////////////
		try {

			// /////////////////////////////////////////
			// Create image for re-colored list item.//
			String label = null;
			int labelIndent = 0;
			int labelMaxWidth = 0;
			if (nodeObject != null) {
				label = nodeObject.getTitle();
			}
			if (label == null) {
				label = "";
			}
			final int width = tree.getWidth();
			final Rectangle pathBounds = tree.getPathBounds(nodeObject.getTreePath());
			final int height = pathBounds.height;
			final Point dstPoint = new Point(pathBounds.x, pathBounds.y);

			final Component renderer = tree.getCellRenderer().getTreeCellRendererComponent(tree, nodeObject, false, false, true, selIndex, true);
			final Font font = renderer.getFont();
			imageOffset = new Point(0, 0);

			image = DynamicListItemImage.renderImage(parent.listGetListDragBackgroundColor(), parent.listGetListDragForegroundColor(), parent.listGetListDragBorderColor(),
					new String[] { label }, new int[] { width }, new int[] { labelMaxWidth }, height, dstPoint,
					font, mousePressedPoint, imageOffset);

			final Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

			// //////////////////////////////////////////////
			// Export to draggable image object for this  //
			// draggable list component.                  //
			// //////////////////////////////////////////////
			final DragAndDropObject<XMLNode> dragAndDropObject = new DragAndDropObject<>(source, label);
			final DragAndDropDefaultImageView imageView = new DragAndDropDefaultImageView();
			imageView.setImage(image);
			imageView.setOffset(imageOffset.x, imageOffset.y);
			imageView.setCursor(cursor);
			// Clearing the press point makes one press export at most one drag; further drag
			// events return early until the next press.
			mousePressed = null;
			parent.listExportAsDrag(tree, dragAndDropObject, e, 1, currentMouseDrag, imageView);
		} catch (final Exception e2) {
			// Any failure while building the image only prints the trace, and no drag starts.
			e2.printStackTrace();
		}
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		MouseEventUtil.updateMousePosition(e);
	}

	@Override
	public void exportDone(DragAndDroppable source, DragAndDropObject<?> data, int action) {
		// Do nothing.
	}

	@Override
	public void dragEnd(DragAndDroppable source, DragAndDropObject<?> data) {
		// Do nothing.
	}

	// ///////////////////////////////////
	// Implement drag-and-drop for list.//
	@Override
	public boolean canImport(DragAndDroppable component, final DragAndDropObject<?> dragAndDropObject, final DataFlavor[] flavors, final Point location, final DragAndDropImageView imageView) {
		return true;
	}

	@Override
	public boolean importData(DragAndDroppable source, DragAndDropObject<?> data, Transferable transferable, Point location, int modifiers) {
		return parent.importData(source, data, transferable, location, modifiers);
	}

	@Override
	public int getSourceActions(DragAndDroppable source) {
		// This controller offers no source actions; the tree component's own controller reports
		// copy and move.
		return DnDConstants.ACTION_NONE;
	}
	// ///////////////////////////////////

}
