package se.jaldenex.dynamic;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.jaldenex.xml.XMLNode;

/**
 * This class is a custom representation of a tree modell.
 * The tree modell contains a root DynamicTreeNode.
 *
 */
public class DynamicTreeModel implements TreeModel {

	/**
	 * Top level node of this tree model.
	 */
	private DynamicTreeNode root;

	/**
	 * List of all tree model listeners associated with this model.
	 */
	private final ArrayList<TreeModelListener> listeners;

	/**
	 * Constructor for this class.
	 */
	public DynamicTreeModel() {
		super();

		// Until the first updateNodes the model holds an empty root.
		root = new DynamicTreeNode();
		listeners = new ArrayList<TreeModelListener>(1);
	}

	/**
	 * Updates all nodes of this model using the passed root XML node.
	 *
	 * @param firstChild
	 *            Root node from which the tree model should be updated.
	 * @param openNodes
	 *            The description list of open nodes in the model.
	 * @param selectedNodes
	 *            The description list of selected nodes in the model.
	 */
	public void updateNodes(final XMLNode firstChild, final ArrayList<TreePath> openNodes, final ArrayList<TreePath> selectedNodes) {
		// The old root's path is taken before the swap, so the event tells JTree that everything
		// under the former root changed.
		final TreePath oldPath = root.getTreePath();
		// The path lists are filled while the new tree is built, so callers pass fresh lists and
		// apply them afterwards.
		root = new DynamicTreeNode(firstChild, openNodes, selectedNodes);
		final TreeModelEvent event = new TreeModelEvent(this, oldPath);
		// Listeners are notified after the swap, so getRoot already returns the new root.
		for (final TreeModelListener listener : listeners) {
			// Update listeners.
			listener.treeStructureChanged(event);
		}
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(final Object node, final int index) {
		return ((DynamicTreeNode) node).getChild(index);
	}

	@Override
	public int getChildCount(final Object node) {
		return ((DynamicTreeNode) node).getNumberOfChildren();
	}

	@Override
	public boolean isLeaf(final Object node) {
		// A node with no children is a leaf, even if it is meant as an empty folder.
		return ((DynamicTreeNode) node).getNumberOfChildren() == 0;
	}

	@Override
	public void valueForPathChanged(final TreePath path, final Object newValue) {
		// Not used in non-editable tree.
	}

	@Override
	public int getIndexOfChild(final Object node, final Object child) {
		// The child's position is looked up among the children of node, matching getChild.
		final DynamicTreeNode parent = (DynamicTreeNode) node;
		for (int i = 0; i < parent.getNumberOfChildren(); i++) {
			if (parent.getChild(i) == child) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(final TreeModelListener listener) {
		// Add listener.
		listeners.add(listener);
	}

	@Override
	public void removeTreeModelListener(final TreeModelListener listener) {
		// Remove listener.
		listeners.remove(listener);
	}

	/**
	 * Returns a xml node containing all model node.
	 *
	 * @param tree
	 *            Source tree
	 * @return xml of all model nodes.
	 */
	public XMLNode getComponentXML(final JTree tree) {
		// May be null; the tree component checks for that.
		final XMLNode result = root.getComponentXML(tree);

		return result;
	}
}
