/*
 * Builds an immutable tree of display nodes from an XML description and writes a node's state back
 * out as XML. The private constructor recurses over the XML children, reads each node's flags from
 * integer attributes, and appends the paths of nodes marked expanded or selected to the two lists
 * the caller supplies. getTreePath walks parent links to the root and caches the result. toXml,
 * getPathXml and getComponentXML all emit bare "node" elements keyed by index; the last one keeps
 * only the branches that a JTree currently shows as expanded or selected.
 */
package se.jaldenex.dynamic;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import se.jaldenex.xml.XMLNode;

public class DynamicTreeNode {
	private final DynamicTreeNode parent;
	private final String title, tooltip;
	private final boolean bold, italic, dragable, selectable;
	private final int index;
	/**
	 * Null rather than empty for a leaf; getNumberOfChildren and getChild turn null into 0
	 * children.
	 */
	private final ArrayList<DynamicTreeNode> children;
	/**
	 * Cached by getTreePath. The cache stays valid because parent is final.
	 */
	private TreePath treePath;

	public DynamicTreeNode() {
		this(null, null, null, null);
	}

	public DynamicTreeNode(XMLNode treeXML, ArrayList<TreePath> expanded, ArrayList<TreePath> selected) {
		this(null, treeXML, expanded, selected);
	}

	/**
	 * The expanded and selected lists may be null only if no node in the XML has a nonzero
	 * "expanded" or "selected" attribute.
	 */
	private DynamicTreeNode(DynamicTreeNode parent, XMLNode treeXML, ArrayList<TreePath> expanded, ArrayList<TreePath> selected) {
		this.parent = parent;
		this.treePath = null;
		if(treeXML != null) {
			String col = treeXML.getAttribute("title");
			if(col != null)
				this.title = col;
			else
				this.title = "";
			this.tooltip = treeXML.getAttribute("tooltip");
			// Flags are read as integers. Any nonzero number is true, and a missing or non-numeric
			// value takes the default. Selectable defaults to 1, so it is true; the others default
			// to 0.
			this.bold = getValue(treeXML.getAttribute("bold"), 0) != 0;
			this.italic = getValue(treeXML.getAttribute("italic"), 0) != 0;
			this.index = getValue(treeXML.getAttribute("index"), 0);
			this.dragable = getValue(treeXML.getAttribute("dragable"), 0) != 0;
			this.selectable = getValue(treeXML.getAttribute("selectable"), 1) != 0;
			if(getValue(treeXML.getAttribute("expanded"), 0) != 0)
				expanded.add(getTreePath());
			if(getValue(treeXML.getAttribute("selected"), 0) != 0)
				selected.add(getTreePath());
			if(treeXML.getNumberOfChildren() != 0) {
				this.children = new ArrayList<DynamicTreeNode>(treeXML.getNumberOfChildren());
				for(int i=0; i<treeXML.getNumberOfChildren(); i++)
					this.children.add(new DynamicTreeNode(this, treeXML.getChild(i), expanded, selected));
			} else {
				this.children = null;
			}
		} else {
			this.title = "";
			this.tooltip = null;
			this.bold = false;
			this.italic = false;
			this.dragable = false;
			this.selectable = false;
			this.index = 0;
			this.children = null;
		}
	}

	public String getTitle() {
		return this.title;
	}

	public boolean hasTooltip() {
		return this.tooltip != null && (! this.tooltip.equals(""));
	}

	public String getTooltip() {
		return this.tooltip;
	}

	public boolean isBold() {
		return this.bold;
	}

	public boolean isItalic() {
		return this.italic;
	}

	public int getIndex() {
		return this.index;
	}

	public boolean isDragable() {
		return this.dragable;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public int getNumberOfChildren() {
		if(this.children != null)
			return this.children.size();
		else
			return 0;
	}

	public DynamicTreeNode getChild(int index) {
		if(this.children != null && index < this.children.size())
			return this.children.get(index);
		else
			return null;
	}

	public String toString() {
		return this.title;
	}

	/**
	 * The path holds these node objects themselves. This class does not override equals, so the
	 * path matches in a JTree only when the tree uses these same instances.
	 */
	public TreePath getTreePath() {
		if(this.treePath == null) {
			LinkedList<DynamicTreeNode> treePath = new LinkedList<DynamicTreeNode>();
			treePath.addFirst(this);
			DynamicTreeNode parent = this.parent;
			while(parent != null) {
				treePath.addFirst(parent);
				parent = parent.parent;
			}
			this.treePath = new TreePath(treePath.toArray());
		}
		return this.treePath;
	}

	/**
	 * Wraps this node in a fresh copy of each ancestor, up to the root. For a node two levels
	 * down, the result is root > middle > this, with one child per level. Only index attributes
	 * are written.
	 */
	public XMLNode getPathXml() {
		XMLNode xml = this.toXml(null);
		DynamicTreeNode parent = this.parent;
		while(parent != null) {
			XMLNode nextXmlParent = parent.toXml(null);
			nextXmlParent.addChild(xml);
			xml = nextXmlParent;
			parent = parent.parent;
		}
		return xml;
	}

	/**
	 * Children are serialised first so the prune test can see them. A node with no expanded,
	 * selected or kept descendants returns null, and that null also removes it from its parent's
	 * list.
	 */
	public XMLNode getComponentXML(JTree tree) {
		ArrayList<XMLNode> children = null;
		if(this.children != null) {
			children = new ArrayList<XMLNode>();
			for(DynamicTreeNode child : this.children) {
				XMLNode childXml = child.getComponentXML(tree);
				if(childXml != null)
					children.add(childXml);
			}
		}
		if(!this.isExpanded(tree) && !this.isSelected(tree) && (children == null || children.size() == 0))
			return null;
		XMLNode xml = this.toXml(tree);
		if(children != null)
			for(XMLNode child : children)
				xml.addChild(child);
		return xml;
	}

	/**
	 * Writes only the index, plus flags when a tree is given. Title, tooltip and style attributes
	 * are not written back.
	 */
	public XMLNode toXml(JTree tree) {
		XMLNode xml = new XMLNode("node");
		xml.addAttribute("index", index);
		if(tree != null) {
			if(isExpanded(tree))
				xml.addAttribute("expanded", 1);
			if(isSelected(tree))
				xml.addAttribute("selected", 1);
		}
		return xml;
	}

	private boolean isSelected(JTree tree) {
		return tree.getSelectionModel().isPathSelected(this.getTreePath());
	}

	private boolean isExpanded(JTree tree) {
		return tree.isExpanded(this.getTreePath());
	}

	/**
	 * parseInt throws on null as well as on bad text, so a missing attribute also yields def.
	 */
	private static int getValue(String value, int def) {
		try {
			return Integer.parseInt(value);
		} catch(Exception e) {
			return def;
		}
	}
}
