package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * This component represents a component in the Tree Format. It contains a JTree object,
 * JScrollPane, and a tree model for handling the tree components nodes.
 *
 */
public class DynamicTreeComponent extends DynamicAbstractComponent implements DragAndDropController, DynamicGroupModificationListener {

	/**
	 * Tag name for this component in XML.
	 */
	private static final String TAG_NAME = "tree";

	/**
	 * Row tag name.
	 */
	private static final String ROW_TAG_NAME = "row";

	/**
	 * Scroll pane containing this component;
	 */
	final private JScrollPane scrollPane;

	/**
	 * Tree component.
	 */
	final private DynamicTree tree;

	/**
	 * Tree model.
	 */
	final private DynamicTreeModel model;

	/**
	 * Tree listener.
	 */
	final private DynamicTreeListener listener;

	/**
	 * List of drag and drop items accepted by this list drag and drop target.
	 */
	final private String[] dropables;

	/**
	 * Value indicating whether this tree component has a drag and drop source.
	 */
	final private boolean dragable;

	/**
	 * Submit information if modification event trigger submission.
	 */
	private DynamicSubmit submit;

	/**
	 * Value indicating whether a focus has been requested.
	 */
	private boolean focus;

	/**
	 * Value indicating whether modification events should be sent.
	 */
	final private boolean sendModificationEvent;

	/**
	 * Dragable source (or null if none).
	 */
	private XMLNode dragSrc;

	/**
	 * Dragable destination node (or null if none).
	 */
	private DynamicTreeNode dstNode;

	/**
	 * Dragable modifiers for this source
	 */
	private TimeEditModifier dragModifiers;

	/**
	 * Selected node.
	 */
	private DynamicTreeNode selectedNode;

	/**
	 * First visible row number.
	 */
	private int firstVisibleRow;

	/**
	 * Constructor.
	 *
	 * @param parentContainer
	 *            Container for all Dynamic Components.
	 * @param rootComponent
	 *            Root component.
	 * @param firstChild
	 *            First child
	 */
	private DynamicTreeComponent(final DynamicComponent parentContainer, final Object rootComponent, final XMLNode firstChild) {
		// sendModificationEvent is fixed here: true when this tree joined a modification group.
		// Selection changes are reported to the group only in that case.
		super(parentContainer, rootComponent, firstChild);
		sendModificationEvent = getDynamicRootComponent().addToGroups(firstChild, this);
		final XMLNode submitNode = firstChild;
		submit = getDynamicRootComponent().getSubmit(submitNode, this, null);
		focus = DynamicUtilities.getFocus(firstChild);
		final boolean enabled = getDynamicRootComponent().getEnabled(firstChild, this);

		selectedNode = null;
		model = new DynamicTreeModel();
		tree = new DynamicTree(model, this);
		tree.setCellRenderer(new DynamicTreeCellRenderer());
		dragable = DynamicUtilities.getIsDragable(firstChild, false);
		dropables = DynamicUtilities.getDropables(firstChild);

		if (dragable) {
			tree.setDragEnabled(dragable);
			listSetAsDragAndDroppable(tree);
		}

		DynamicUtilities.resizeComponent(DynamicUtilities.getFontSize(firstChild), getDynamicRootComponent(), tree);

		// Without a submit and without group membership there is no listener at all. No clicks,
		// selection events or drag exports are then handled by this component.
		if (submit != null || sendModificationEvent) {
			// The listener is created inactive. The expand and select calls below then fire no
			// events until it is switched on at the end of the constructor.
			listener = new DynamicTreeListener(this, tree, false);
		} else {
			listener = null;
		}

		boolean submitAdd = DynamicUtilities.getIsSubmitAdd(firstChild, true);
		boolean submitRemove = DynamicUtilities.getIsSubmitRemove(firstChild, true);
		boolean submitDoubleClick = DynamicUtilities.getIsSubmitDoubleClick(firstChild, true);
		boolean submitRightClick = DynamicUtilities.getIsSubmitRightClick(firstChild, true);
		// Each submit flag defaults to true, so the listener is changed only for flags set to
		// false.
		if (listener != null) {
			if (!submitAdd) {
				listener.setSendAdd(false);
			}
			if (!submitRemove) {
				listener.setSendRemove(false);
			}
			if (!submitDoubleClick) {
				listener.setSendDoubleClick(false);
			}
			if (!submitRightClick) {
				listener.setSendRightClick(false);
			}

			tree.addTreeSelectionListener(listener);
			tree.addMouseListener(listener);
			tree.addMouseMotionListener(listener);
		}

		tree.setEnabled(enabled);
		// The model root is only a holder for the top-level rows, so it is hidden and handles are
		// drawn for its children instead.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);

		final boolean multiple = DynamicUtilities.getIsMultiple(firstChild, false);
		if (multiple) {
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else {
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}

		tree.setExpandsSelectedPaths(DynamicUtilities.getIsExpandSelected(firstChild, true));
		// A toggle count of 0 stops JTree from expanding or collapsing on a double click, so a
		// double click can go to the submission instead.
		if (submit != null && submitDoubleClick) {
			tree.setToggleClickCount(0);
		}

		final ArrayList<TreePath> expandedPaths = new ArrayList<TreePath>();
		final ArrayList<TreePath> selectedPaths = new ArrayList<TreePath>();
		// The model is rebuilt first. The expanded and selected paths it collects are applied
		// afterwards, because they refer to the new nodes.
		model.updateNodes(firstChild.getFirstChild(), expandedPaths, selectedPaths);
		firstVisibleRow = firstChild.getIntAttribute("first_visible_row", 0);
		for (final TreePath expandedPath : expandedPaths) {
			tree.expandPath(expandedPath);
		}
		for (final TreePath selectedPath : selectedPaths) {
			tree.addSelectionPath(selectedPath);
		}
		// Row 0 is already at the top, so scrolling happens only for a later row.
		if (firstVisibleRow != 0) {
			tree.scrollRowToVisible(firstVisibleRow);
		}
		final int vScroll = DynamicUtilities.getVScroll(firstChild, 0, 2, 1, 2);
		// A value of 1 shows the vertical scrollbar always; any other value shows it as needed.
		// Horizontal scrolling is never offered.
		final int vertical = vScroll == 1 ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
		scrollPane = new JScrollPane(tree, vertical, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		if (scrollPane != null) {
			setComponent(scrollPane);
		} else {
			setComponent(tree);
		}

		if (listener != null) {
			listener.setActive(true);
		}
	}

	@Override
	public void free() {
		super.free();
	}

	@Override
	public void modificationOccurred(final DynamicComponent source, final Object parameter) {
		// Any modification in a group this tree belongs to enables it; nothing here disables it
		// again.
		tree.setEnabled(true);
	}

	@Override
	public boolean focusComponent() {
		if (focus) {
			return tree.requestFocusInWindow();
		}
		return false;
	}

	@Override
	public void clearFocus() {
		focus = false;
	}

	@Override
	public boolean drawTopSeparator(final Object root, final DynamicComponent stopComponent) {
		return true;
	}

	@Override
	public boolean isSubmitParent(final Object root) {
		return false;
	}

	@Override
	public XMLNode getEventXML(Object root, DynamicEvent dynamicEvent) {
		final XMLNode result = createNewXML();
		// selectedNode is set by the click handlers before they dispatch an event. A drop that
		// arrives before any click gives the drop target in its place.
		result.addChild((selectedNode != null ? selectedNode : dstNode).getPathXml());
		// For a drop, dstNode and dragSrc were stored by treeNodeDropped just before the event was
		// dispatched.
		if (dynamicEvent.getEvent() == DynamicEvent.DROP) {
			result.addChild(this.dstNode.getPathXml());
			DynamicUtilities.addDragSrc(result, dragSrc);
		}
		return result;
	}

	@Override
	public XMLNode getComponentXML(final DynamicSubmit submit2, final boolean always) {
		// Returns null when this tree is not part of the given submission.
		if (submit2.isMember(always, this)) {
			final XMLNode listNode = createNewXML();
			final XMLNode componentXML = model.getComponentXML(tree);
			if (componentXML != null) {
				listNode.addChild(componentXML);
			}
			return listNode;
		}
		return null;
	}

	@Override
	public XMLNode getParentXML(Object root, XMLNode firstChild) {
		return null;
	}

	@Override
	public boolean isEqualToNode(final XMLNode firstChild) {
		return isEqualTo(firstChild);
	}

	@Override
	public boolean update(final XMLNode firstChild) {
		final boolean result;
		// A node with a different tag is refused with false and the component is left unchanged.
		if (isEqualTo(firstChild)) {
			result = updateComponent(firstChild);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * This function updates this Tree Component with setting in the passed XMLNode.
	 *
	 * @param xml
	 *            XML containing the new settings.
	 * @return true if the update was successfully, otherwise false.
	 */
	private boolean updateComponent(final XMLNode xml) {
		// The current top row is captured before the model is replaced, so the scroll position
		// survives the rebuild. It is -1 when no row lies at the visible top-left corner, and then
		// no scroll is done.
		final Rectangle r = tree.getVisibleRect();
		firstVisibleRow = tree.getRowForLocation(r.x, r.y);

		tree.setEnabled(getDynamicRootComponent().getEnabled(xml, this, tree.isEnabled()));
		focus = DynamicUtilities.getFocus(xml);

		// Switched off so the expand and select calls below fire no selection or click events.
		if (listener != null) {
			listener.setActive(false);
		}

		final ArrayList<TreePath> expandedPaths = new ArrayList<TreePath>();
		final ArrayList<TreePath> selectedPaths = new ArrayList<TreePath>();
		model.updateNodes(xml.getFirstChild(), expandedPaths, selectedPaths);

		if (tree.isRootVisible()) {
			tree.collapseRow(0);
		}
		for (final TreePath expandedPath : expandedPaths) {
			tree.expandPath(expandedPath);
		}
		for (final TreePath selectedPath : selectedPaths) {
			tree.addSelectionPath(selectedPath);
		}
		// An XML value of 0 or a missing attribute keeps the captured position; only a positive
		// value overrides it.
		final int firstVisibleRow2 = xml.getIntAttribute("first_visible_row", 0);
		if (firstVisibleRow2 > 0) {
			firstVisibleRow = firstVisibleRow2;
		}
		if (firstVisibleRow > 0) {
			tree.scrollRowToVisible(firstVisibleRow);
		}

		if (listener != null) {
			listener.setActive(true);
		}

		return true;
	}

	/**
	 * Returns weather or not this list can be used as a drag-and-drop source.
	 *
	 * @return true if it can be used as a drag-and-droppable source, otherwise false.
	 */
	public boolean listAllowDrag() {
		return dragable;
	}

	/**
	 * Returns weather or not this list can be used as a drag-and-drop target.
	 *
	 * @return true if it can be used as a drag-and-droppable target, otherwise false.
	 */
	public boolean listAllowDrop() {
		// A null or empty drop list means this tree accepts no drops at all.
		return dropables != null && dropables.length != 0;
	}

	/**
	 * Returns weather or not this list accepts a specified drop id.
	 *
	 * @param id
	 *            The drag ID to test.
	 * @return true if accepted, otherwise false.
	 */
	public boolean listAllowDrop(final String id) {
		// A null id is never accepted. Matching is exact string equality against the drop list.
		if (dropables != null && id != null) {
			for (int i = 0; i < dropables.length; i++) {
				if (id.equals(dropables[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets a drag-and-droppable source.
	 *
	 * @param dragAndDroppable
	 *            A drag-and-droppable source.
	 * @return true if the source was accepted, otherwise false.
	 */
	public boolean listSetAsDragAndDroppable(final DragAndDroppable dragAndDroppable) {
		return getDynamicRootComponent().setAsDragAndDroppable(dragAndDroppable);
	}

	/**
	 * Export a drag-and-drop start object to the window component.
	 *
	 * @param dragAndDroppable
	 *            The drag-and-droppable source.
	 * @param dragAndDropObject
	 *            The drag-and-drop transferable to export to the window component.
	 * @param event
	 *            The mouse event that generated the drag-and-drop.
	 * @param actions
	 *            The type of drag-and-drop action.
	 * @param offset
	 *            The mouse offset within the dragged object.
	 * @param imageView
	 *            Drag and drop view.
	 * @return true if the object was accepted for drag-and-drop, otherwise false.
	 */
	public boolean listExportAsDrag(final DragAndDroppable dragAndDroppable, final DragAndDropObject<XMLNode> dragAndDropObject, final InputEvent event, final int actions, final Point offset,
			final DragAndDropDefaultImageView imageView) {
		final boolean result;
		if (dragable) {
			// The event must be a MouseEvent. The modifiers are kept and sent with the DROP event
			// that treeNodeDropped fires later.
			dragModifiers = new TimeEditModifier(true, (MouseEvent) event);
			result = getDynamicRootComponent().exportAsDrag(dragAndDroppable, dragAndDropObject, event, actions, offset, imageView);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns a XMLNode containing drag source information.
	 *
	 * @param row
	 *            Row of the dragged item, or -1 if none.
	 *
	 * @return drag source information xml (root + model etry).
	 */
	public XMLNode listGetDragXML(int row) {
		final XMLNode listNode = createNewXML();
		// A row of -1 gives a bare tree element with no row child.
		if (row != -1) {
			final XMLNode modelItemNode = listNode.addChild(ROW_TAG_NAME);
			DynamicUtilities.addIndex(modelItemNode, row);
			// The id is the title of the currently selected node, not of the node at row, so a
			// selection must exist here.
			DynamicUtilities.addId(modelItemNode, ((DynamicTreeNode) tree.getSelectionPath().getLastPathComponent()).getTitle());
		}
		return listNode;
	}

	/**
	 * Gets the background color of the Drag Image.
	 *
	 * @return The background color of the Drag Image.
	 */
	public Color listGetListDragBackgroundColor() {
		return getDynamicRootComponent().getListDragBackgroundColor();
	}

	/**
	 * Gets the foreground color of the Drag Image.
	 *
	 * @return The foreground color of the Drag Image.
	 */
	public Color listGetListDragForegroundColor() {
		return getDynamicRootComponent().getListDragForegroundColor();
	}

	/**
	 * Gets the border color of the Drag Image.
	 *
	 * @return The border color of the Drag Image.
	 */
	public Color listGetListDragBorderColor() {
		return getDynamicRootComponent().getListDragBorderColor();
	}

	public void treeNodeDropped(final DynamicTreeComponent tree2, final TimeEditModifier modifiers, final XMLNode dragXML, final int targetRow) {
		// A drop is reported only when both a submit and group membership are configured;
		// otherwise it is silently dropped.
		if (submit != null && sendModificationEvent) {
			this.dragSrc = dragXML;
			// targetRow must be a visible row; importData never passes -1.
			this.dstNode = (DynamicTreeNode) tree.getPathForRow(targetRow).getLastPathComponent();
			// The modifiers are those recorded by the last drag this component exported, and are
			// null if it has exported none.
			getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.DROP, getDynamicRootComponent().getSubmitNoValue(), dragModifiers);
		}
	}

	public void actionRightClick(final DynamicTreeNode node) {
		if (submit != null) {
			selectedNode = node;
			// Right clicks and double clicks both report CLICK; only the modifiers tell them
			// apart.
			final TimeEditModifier modifiers = new TimeEditModifier(false, false, false, true, false);
			getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.CLICK, submit, modifiers);
		}
	}

	public void actionDoubleClick(final DynamicTreeNode node) {
		if (submit != null) {
			selectedNode = node;
			final TimeEditModifier modifiers = new TimeEditModifier(false, false, false, false, true);
			getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.CLICK, submit, modifiers);
		}
	}

	public void actionClick(final DynamicTreeNode node, final boolean added) {
		if (submit != null) {
			selectedNode = node;
			if (added) {
				// ADD and REMOVE events carry no modifiers.
				getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.ADD, submit, null);
			} else {
				getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.REMOVE, submit, null);
			}
		}
	}

	public void actionSelectionChanged(final DynamicTreeNode node, final boolean added) {
		// The group is notified even when there is no submit.
		if (sendModificationEvent) {
			getDynamicRootComponent().modificationOccurred(this);
		}
	}

	/**
	 * Creates a Dynamic Tree Component if the passed XML node is a tree node.
	 *
	 * @param parentContainer
	 *            Container for all Dynamic Components.
	 * @param rootComponent
	 *            Root component.
	 * @param parentComponent
	 *            Component parent component.
	 * @param firstChild
	 *            XML containing the tree root node.
	 * @return Created Dynamic Tree Component if this is a tree node, otherwise null.
	 */
	public static DynamicComponent getDynamicComponent(final DynamicComponent parentContainer, final Object rootComponent, final DynamicComponent parentComponent, final XMLNode firstChild) {
		final DynamicComponent result;

		// Any other tag yields null, so the next component factory can try the node.
		if (!isEqualToTag(TAG_NAME, firstChild))
		// Is not the correct tag.
		{
			result = null;
		} else {
			result = new DynamicTreeComponent(parentContainer, rootComponent, firstChild);
		}

		return result;
	}

	@Override
	public void exportDone(DragAndDroppable source, DragAndDropObject<?> data, int action) {
	}

	@Override
	public void dragEnd(DragAndDroppable source, DragAndDropObject<?> data) {
	}

	@Override
	public boolean canImport(DragAndDroppable source, DragAndDropObject<?> data, DataFlavor[] flavor, Point offset, DragAndDropImageView imageView) {
		try {
			// A payload that is not an XMLNode, or any other failure, rejects the drop. It is
			// accepted only when its "id" attribute is in the drop list.
			XMLNode listDragXML = (XMLNode) data.getObject();
			String id = listDragXML.getAttribute("id");
			return listAllowDrop(id);
		} catch (final Exception e) {
			// Wrong object.
			return false;
		}
	}

	@Override
	public boolean importData(DragAndDroppable source, DragAndDropObject<?> data, Transferable transferable, Point location, int modifiers) {
		boolean result;

		try {
			// ////////////
			// Get data.//
			// ////////////
			final XMLNode listDragFlavor = (XMLNode) data.getObject();
			// A drop on blank space below or beside the rows finds no row and is rejected.
			final int targetRow = tree.getRowForLocation(location.x, location.y);

			if (targetRow == -1) {
				result = false;
			} else {
				treeNodeDropped(this, null, listDragFlavor, targetRow);
				result = true;
			}
		} catch (final Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Supports both copy and move actions.
	 */
	@Override
	public int getSourceActions(DragAndDroppable source) {
		// As a source this tree offers both move and copy.
		final int HAND_CURSOR_ACTION = DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
		return HAND_CURSOR_ACTION;
	}

}
