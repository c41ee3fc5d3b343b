/*
 * Swing tree that keeps nodes marked unselectable out of its selection by listening to its own
 * selection changes and undoing them. It registers with the shared tooltip manager so per-node
 * tooltips can show, and hands the tree component given at construction to the drag-and-drop
 * framework as its controller.
 */
package se.jaldenex.dynamic;

import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDroppable;

/**
 * Tree that keeps unselectable nodes out of the selection
 */
class DynamicTree extends JTree implements DragAndDroppable, TreeSelectionListener
{
	
	/**
	 * Serial-ify
	 */
	private static final long serialVersionUID = -4069848799735615400L;
	
	private DynamicTreeComponent dragAndDropController;

	/**
	 * @param m Tree model
	 * @param controller Drag and drop controller
	 */
	public DynamicTree(DynamicTreeModel m, DynamicTreeComponent controller)
	{
		super(m);
		
		this.dragAndDropController = controller;
		
		// JTree shows no tooltips until it is registered here, so without this the renderer's
		// per-node tooltip text never appears.
		ToolTipManager.sharedInstance().registerComponent(this);
		addTreeSelectionListener(this);
	}

	@Override
	public DragAndDropController getDragAndDropController()
	{
		return dragAndDropController;
	}
	/**
	 * Remove unselectable nodes from selection
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// Only events whose first path was added are filtered, so events that only removed paths,
		// such as the one fired by the removal below, pass through.
		if (e.isAddedPath() && getSelectionModel() != null)
		{
			if (getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION)
			{
				// Single selection mode
				TreePath p = e.getNewLeadSelectionPath();
				
				if (p != null)
				{
					Object selected = p.getLastPathComponent();
					
					if (selected instanceof DynamicTreeNode)
					{
						// For an unselectable node, both the selection and the lead revert to the
						// previous lead path, so the click has no visible effect.
						if (!((DynamicTreeNode)selected).isSelectable())
						{
							// Deselect
							setSelectionPath(e.getOldLeadSelectionPath());
							setLeadSelectionPath(e.getOldLeadSelectionPath());
						}
					}
				}
			}
			else
			{
				// Paths to remove
				LinkedList<TreePath> remove = new LinkedList<TreePath>();
				// New selection path unselectable?
				boolean newLeaf = false;
				
				TreePath p = e.getNewLeadSelectionPath();
				
				if (p != null)
				{
					Object selected = p.getLastPathComponent();
					
					if (selected instanceof DynamicTreeNode)
					{
						// If not selectable
						newLeaf = !((DynamicTreeNode)selected).isSelectable();
					}
				}
				
				// Present paths
				TreePath[] paths = getSelectionPaths();
				
				// Every selected path is rechecked, not just the new lead, so unselectable nodes
				// added by a range or multi-path selection are also dropped.
				for (TreePath path : paths)
				{
					Object selected = path.getLastPathComponent();
					
					if (selected instanceof DynamicTreeNode)
					{
						// If not selectable
						if (!((DynamicTreeNode)selected).isSelectable())
							remove.add(path);
					}
				}
				
				// The lead is moved back before the removal so it does not stay on a path that is
				// leaving the selection.
				if (newLeaf)
					setLeadSelectionPath(e.getOldLeadSelectionPath());
				
				removeSelectionPaths(remove.toArray(new TreePath[0]));
			}
		}
	}
	
}
