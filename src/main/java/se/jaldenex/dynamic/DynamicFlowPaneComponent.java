package se.jaldenex.dynamic;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import se.jaldenex.xml.XMLNode;

/**
 * Component for a flowpane node. Each child of the node is a wrapper (any tag) holding one
 * component, and the components are laid out in a row by a DynamicFlowPane. As in the table pane,
 * the wrappers are not written back: the children's XML goes directly under this pane's node.
 */
public class DynamicFlowPaneComponent extends DynamicAbstractComponent {

	private static final String TAG_NAME = "flowpane";

	/**
	 * One entry per wrapper in node order. A wrapper without a component gives null.
	 */
	private final ArrayList<DynamicComponent> children;

	/**
	 * Copy of the node's tag and id, compared by isEqualToNode.
	 */
	private XMLNode originalXML;

	private final DynamicFlowPane flowPane;

	/**
	 * oldComponent is passed only when isEqualToNode matched, so it has as many children as the
	 * node and its children are reused by position.
	 */
	private DynamicFlowPaneComponent(DynamicComponent parentComponent,
			Object parentSubComponent, XMLNode xml, DynamicFlowPaneComponent oldComponent) {
		super(parentComponent, parentSubComponent, xml);

		getDynamicRootComponent().addToGroups(xml, this);
		this.originalXML = DynamicUtilities.copyXML(xml, false, "id");
		this.children = new ArrayList<DynamicComponent>(xml.getNumberOfChildren());

		final Color background = DynamicUtilities.getColorFromString(DynamicUtilities.getBackgroundColor(xml), null);
		final int align = DynamicUtilities.getAlign(xml, DynamicFlowPane.LEFT, DynamicFlowPane.CENTER,
				DynamicFlowPane.RIGHT, DynamicFlowPane.CENTER);
		// 5 is the FlowLayout default gap.
		final int hgap = DynamicUtilities.getHorizontalSpacing(xml, 5);
		final int vgap = DynamicUtilities.getVerticalSpacing(xml, 5);
		this.flowPane = new DynamicFlowPane(background, align, hgap, vgap);

		Iterator<DynamicComponent> iterator = null;
		if (oldComponent != null) {
			iterator = oldComponent.children.iterator();
		}
		for (XMLNode wrapper : xml.getChildren()) {
			DynamicComponent oldChild = null;
			if (iterator != null) {
				oldChild = iterator.next();
			}
			final DynamicComponent child = DynamicRootComponent.getDynamicComponent(this, null, oldChild,
					wrapper.getChildren());
			this.children.add(child);
			if (child != null) {
				this.flowPane.add(child.getComponent());
			}
		}
		super.setComponent(this.flowPane);
	}

	public void free() {
		super.free();
		for (DynamicComponent child : children) {
			if (child != null) {
				child.free();
			}
		}
		DynamicUtilities.free(children);
		if (originalXML != null) {
			originalXML.free();
		}
		originalXML = null;
		flowPane.free();
	}

	/**
	 * Gives focus to the first child that accepts it.
	 */
	public boolean focusComponent() {
		for (DynamicComponent child : children) {
			if (child != null && child.focusComponent()) {
				return true;
			}
		}
		return false;
	}

	public void clearFocus() {
		for (DynamicComponent child : children) {
			if (child != null) {
				child.clearFocus();
			}
		}
	}

	/**
	 * All children share one row at the top, so the parent is asked about this pane.
	 */
	public boolean drawTopSeparator(Object subComponent, DynamicComponent child) {
		return getDynamicParentComponent()
				.drawTopSeparator(getDynamicParentSubComponent(), this);
	}

	public boolean isSubmitParent(Object subComponent) {
		return false;
	}

	public XMLNode getEventXML(Object subComponent, DynamicEvent event) {
		return null;
	}

	/**
	 * Null when no child contributes XML.
	 */
	public XMLNode getComponentXML(DynamicSubmit submit, boolean parentMember) {
		final ArrayList<XMLNode> list = new ArrayList<XMLNode>();
		parentMember = submit.isMember(parentMember, this);
		for (DynamicComponent child : children) {
			if (child != null) {
				final XMLNode xml = child.getComponentXML(submit, parentMember);
				if (xml != null) {
					list.add(xml);
				}
			}
		}
		if (list.size() != 0) {
			final XMLNode newXML = createNewXML();
			for (XMLNode xml : list) {
				newXML.addChild(xml);
			}
			return newXML;
		}
		return null;
	}

	public XMLNode getParentXML(Object subComponent, XMLNode xml) {
		final XMLNode newXML = createNewXML();
		newXML.addChild(xml);
		return newXML;
	}

	/**
	 * The child count must match as well, so old children can be reused by position.
	 */
	public boolean isEqualToNode(XMLNode xml) {
		return DynamicUtilities.isSubset(originalXML, xml)
				&& children.size() == xml.getNumberOfChildren();
	}

	/**
	 * The node's children are offered in order to the children of this pane, as in the table
	 * pane. A node child is consumed only when a pane child accepts it.
	 */
	public boolean update(XMLNode node) {
		if (isEqualTo(node)) {
			if (node.hasChildren()) {
				int n = 0;
				for (DynamicComponent child : children) {
					if (child != null && n < node.getNumberOfChildren() && child.update(node.getChild(n))) {
						n++;
					}
				}
				if (n != 0) {
					return true;
				}
			} else {
				if (updateComponent(node)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean updateComponent(XMLNode node) {
		return false;
	}

	public static DynamicComponent getDynamicComponent(DynamicComponent parentComponent,
			Object parentSubComponent, DynamicComponent oldComponent, XMLNode node) {
		if (!isEqualToTag(TAG_NAME, node)) {
			return null;
		}
		if (oldComponent != null && !oldComponent.isEqualToNode(node)) {
			oldComponent = null;
		}
		return new DynamicFlowPaneComponent(parentComponent,
				parentSubComponent, node, (DynamicFlowPaneComponent) oldComponent);
	}
}
