/*
 * Builds a Swing expand pane from an "expandpane" XML node, where each child node becomes one
 * expander. Each expander's content comes from DynamicRootComponent.getDynamicComponent, and its
 * id is kept in expanderIds at the same index as that content in childComponents. Expand and
 * collapse actions reach expandPerformed, which turns them into submit events through submitValue
 * when a submit is configured. The two index-aligned lists let getEventXML, getComponentXML and
 * getParentXML wrap XML in "expand" elements keyed by expander id. originalXML keeps a copy of the
 * node that isEqualToNode uses to decide whether an older instance's children may be reused.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

import se.jaldenex.window.border.TimeEditBorder;
import se.jaldenex.xml.XMLNode;

public class DynamicExpandPaneComponent extends DynamicAbstractComponent implements DynamicExpandPaneListener {
	private static final String TAG_NAME = "expandpane";
	private static final String EXPAND_TAG_NAME = "expand";

	private final DynamicExpandPane expandPane;
	private final ArrayList<String> expanderIds;
	private final ArrayList<DynamicComponent> childComponents;

	private final DynamicSubmit submit;
	private int size;
	private final int[] border;
	private XMLNode originalXML;


	/**
	 * component is an earlier instance that getDynamicComponent has already checked with
	 * isEqualToNode, or null; its children are offered, in order, as reuse candidates for the new
	 * expanders.
	 */
	private DynamicExpandPaneComponent(DynamicComponent parent, Object parentSubComponent, XMLNode node, DynamicExpandPaneComponent component) {
		super(parent, parentSubComponent, node);

		getDynamicRootComponent().addToGroups(node, this);

		// Each expander's copy is appended to this copy in the loop below, so isEqualToNode can
		// compare a later node against the whole tree.
		originalXML = DynamicUtilities.copyXML(node, false, "id");
		size = node.getNumberOfChildren();
		this.expanderIds = new ArrayList<String>(size);
		this.childComponents = new ArrayList<DynamicComponent>(size);
		this.submit = getDynamicRootComponent().getSubmit(node, this, null);

		boolean isMultiple = DynamicUtilities.getIsMultiple(node, true);
		// Cascading defaults to on only when the node has no submit.
		boolean isCascade = DynamicUtilities.getIsCascade(node, submit == null);
		int fillIndex = DynamicUtilities.getFillIndex(node, -1);
		this.border = DynamicUtilities.getInsets(node);
		ImageIcon collapsedImage = getDynamicRootComponent().getExpandPaneImage(0);
		ImageIcon expandedImage = getDynamicRootComponent().getExpandPaneImage(1);
		int headerHeight = 1;
		Color mainColor = getDynamicRootComponent().getBackgroundColor();
		Color separatorColor = getDynamicRootComponent().getExpandSeparatorColor();
		Color headerColor = getDynamicRootComponent().getExpandHeaderBackgroundColor();
		Color fontColor = getDynamicRootComponent().getExpandHeaderForegroundColor();
		// A top separator is drawn when the node has a nonzero top inset or the parent component
		// asks for one.
		boolean showTopSeparator = (border != null && border[0] != 0)
			|| getDynamicParentComponent().drawTopSeparator(getDynamicParentSubComponent(), this);

		this.expandPane = new DynamicExpandPane(mainColor, collapsedImage, expandedImage, headerHeight, separatorColor,
				showTopSeparator, headerColor, fontColor);
		if (border != null)
			this.expandPane.setBorder(createBorder(border));
		// With a submit, auto-expand is turned off and this object listens for expand actions,
		// which expandPerformed turns into submit events.
		if (submit != null) {
			this.expandPane.setAutoExpand(false);
			this.expandPane.addDynamicExpandPaneListener(this);
		}
		this.expandPane.setMultipleExpand(isMultiple);
		this.expandPane.setCascade(isCascade);
		// -1 is the default returned when the node gives no fill index, so the pane keeps its own
		// setting.
		if (fillIndex != -1)
			this.expandPane.setFillIndex(fillIndex);

		int index = 0;

		// isEqualToNode required the old child count to equal the new one, so calling next() once
		// per expander pairs old child i with new expander i and never runs past the end.
		Iterator<DynamicComponent> iterator = null;
		if (component != null)
			iterator = component.childComponents.iterator();
		for (XMLNode expanderNode : node.getChildren()) {
			this.originalXML.addChild(DynamicUtilities.copyXML(expanderNode, false, "id", "title"));

			// The expander index is the sub-key, so a group can address a single expander.
			getDynamicRootComponent().addToGroups(expanderNode, this, Integer.valueOf(index));

			String id = DynamicUtilities.getId(expanderNode);
			String title = DynamicUtilities.getTitle(expanderNode);
			String title2 = DynamicUtilities.getExtraTitle(expanderNode);
			String tooltip = DynamicUtilities.getToolTip(expanderNode);
			boolean isExpandable = DynamicUtilities.getIsExpandable(expanderNode, true);
			boolean isVisible = DynamicUtilities.getIsVisible(expanderNode, true);

			DynamicComponent childComponent = null;
			if (iterator != null)
				childComponent = iterator.next();
			childComponent = DynamicRootComponent.getDynamicComponent(this, Integer.valueOf(index), childComponent,
					expanderNode.getChildren());
			// The id and the child are added even when the child is null, keeping both lists
			// index-aligned with the pane's expanders.
			this.expanderIds.add(id);
			this.childComponents.add(childComponent);

			if (childComponent != null) {
				boolean isExpanded = DynamicUtilities.getIsExpanded(expanderNode, true);
				int[] destBorder = DynamicUtilities.getInsets(expanderNode);
				// Insets are read in the order top, left, bottom, right, as createEmptyBorder
				// expects.
				if (destBorder != null)
					childComponent.getComponent().setBorder(
							BorderFactory.createEmptyBorder(destBorder[0], destBorder[1], destBorder[2],
									destBorder[3]));

				this.expandPane.add(title, title2, tooltip, isExpanded, isExpandable, isVisible,
						childComponent.getComponent());
			}
			else
				this.expandPane.add(title, title2, tooltip, false, isExpandable, isVisible, null);

			index++;
		}

		setComponent(this.expandPane);
	}


	@Override
	public void free() {
		super.free();

		// free top level
		expandPane.free();
		DynamicUtilities.free(expanderIds);

		// free child level
		for (DynamicComponent component : childComponents) {
			if (component != null)
				component.free();
		}
		DynamicUtilities.free(childComponents);

		if (submit != null)
			submit.free();
		if (originalXML != null)
			originalXML.free();

		// set references to null
		originalXML = null;
	}


	/**
	 * Builds an empty border from the four insets, plus an inner line border when left, bottom or
	 * right is nonzero. Each side of the line is min(inset, 1), and the top is always 0. For
	 * example, insets {5, 0, 3, 0} give empty margins of 5 and 3 and a 1-pixel bottom line.
	 */
	private Border createBorder(int[] border) {
		Border outerBorder = BorderFactory.createEmptyBorder(border[0], border[1], border[2], border[3]);

		if (this.border[1] != 0 || border[2] != 0 || border[3] != 0) {
			int thickness = 1;
			outerBorder = BorderFactory.createCompoundBorder(outerBorder, new TimeEditBorder(getDynamicRootComponent()
					.getBorderLineColor(),
					0, Math.min(border[1], thickness), Math.min(border[2], thickness),
					Math.min(border[3], thickness)));
		}

		return outerBorder;
	}


	/**
	 * Runs only when a submit exists. With values and close false, a true isSubmitValue sends the
	 * root's no-value submit. Any other case with values sends a new DynamicSubmit derived from
	 * this one. Without values, the no-value submit is always sent.
	 */
	public void submitValue(boolean close, Object eventInfo, int type) {
		if (this.submit != null) {
			if (this.submit.hasValues()) {
				if (!close && this.submit.isSubmitValue(this, null))
					getDynamicRootComponent().dynamicEventOccurred(this, eventInfo, type,
							getDynamicRootComponent().getSubmitNoValue());
				else {
					DynamicSubmit childSubmit = new DynamicSubmit(this.submit, this, eventInfo);
					getDynamicRootComponent().dynamicEventOccurred(this, eventInfo, type, childSubmit);
				}
			}
			else
				getDynamicRootComponent().dynamicEventOccurred(this, eventInfo, type,
						getDynamicRootComponent().getSubmitNoValue());
		}
	}


	/**
	 * Expand-all passes close=false and collapse-all passes close=true. A single collapse always
	 * passes close=true. A single expand passes close=true only in single-expand mode and only
	 * when the pane already reports an expanded index. In multiple-expand mode expanderIndex stays
	 * -1, so close is false.
	 */
	public void expandPerformed(boolean expand, boolean expandAll, int index, Component component) {
		if (expandAll) {
			if (expand)
				submitValue(false, index, DynamicEvent.EXPAND_ALL);
			else
				submitValue(true, index, DynamicEvent.COLLAPSE_ALL);
		}
		else {
			if (expand) {
				int expanderIndex = -1;

				if (!expandPane.isMultipleExpand()) {
					int[] array = expandPane.getExpandedIndices();
					if (array.length != 0)
						expanderIndex = array[0];
				}

				submitValue(expanderIndex != -1, index, DynamicEvent.EXPAND);
			}
			else {
				submitValue(true, index, DynamicEvent.COLLAPSE);
			}
		}
	}


	/**
	 * Children are tried in expander order, and the first that takes focus ends the search.
	 */
	public boolean focusComponent() {
		for (DynamicComponent component : childComponents) {
			if (component != null) {
				boolean value = component.focusComponent();
				if (value)
					return true;
			}
		}

		return false;
	}


	public void clearFocus() {
		for (DynamicComponent component : childComponents) {
			if (component != null)
				component.clearFocus();
		}
	}


	/**
	 * Children pass their Integer expander index, so any non-null value marks a call coming from a
	 * child.
	 */
	public boolean isSubmitParent(Object parentSubComponent) {
		return parentSubComponent != null;
	}


	/**
	 * parentSubComponent must be the Integer index given to the child in the constructor; it
	 * selects which expander id goes on the "expand" element.
	 */
	public XMLNode getEventXML(Object parentSubComponent, DynamicEvent event) {
		XMLNode xml = createNewXML();

		DynamicUtilities.createChild(xml, EXPAND_TAG_NAME, expanderIds.get(((Integer)parentSubComponent)
				.intValue()));

		return xml;
	}


	/**
	 * Each non-null child is asked with membership recomputed for its index. Children returning
	 * null are left out. If none contributes, null is returned so the parent adds nothing. For
	 * example, with three expanders where only the second yields XML, the result holds one
	 * "expand" element carrying expanderIds.get(1).
	 */
	public XMLNode getComponentXML(DynamicSubmit componentSubmit, boolean isMember) {
		ArrayList<XMLNode> list = new ArrayList<XMLNode>();

		isMember = componentSubmit.isMember(isMember, this);
		int index = 0;

		for (DynamicComponent component : childComponents) {
			if (component != null) {
				XMLNode childXML = component.getComponentXML(componentSubmit,
						componentSubmit.isMember(isMember, this, Integer.valueOf(index)));

				if (childXML != null) {
					XMLNode tempXML = DynamicUtilities.createNode(EXPAND_TAG_NAME, expanderIds.get(index));
					tempXML.addChild(childXML);

					list.add(tempXML);
				}
			}

			index++;
		}

		if (list.size() != 0) {
			XMLNode node = createNewXML();
			for (XMLNode tempXML : list)
				node.addChild(tempXML);
			return node;
		}

		return null;
	}


	/**
	 * Wraps a child's XML in an "expand" element for that child's index, inside a new node for
	 * this pane.
	 */
	public XMLNode getParentXML(Object parentSubComponent, XMLNode child) {
		XMLNode parentXML = createNewXML();
		XMLNode expandXML = DynamicUtilities.createChild(parentXML, EXPAND_TAG_NAME, expanderIds.get(((Integer)parentSubComponent)
				.intValue()));
		expandXML.addChild(child);

		return parentXML;
	}


	/**
	 * Children of this pane are never given a top separator from here.
	 */
	public boolean drawTopSeparator(Object parentSubComponent, DynamicComponent component) {
		// dummy
		return false;
	}


	/**
	 * The child-count check is what lets the constructor pair old and new children one to one.
	 */
	public boolean isEqualToNode(XMLNode node) {
		return (DynamicUtilities.isSubset(originalXML, node))
				&& (childComponents.size() == node.getNumberOfChildren());
	}


	/**
	 * Two counters are used: index walks the node's children and expandIndex walks this pane's
	 * expanders. A node child matches only an "expand" element with the same id, so the node may
	 * list a subset in the same order. With ids a, b, c and a node holding only "expand b", a is
	 * unmatched, b updates from child 0, and c finds no child left. Unmatched expanders go to
	 * updateComponent, which returns false, so they are skipped. The method returns true when any
	 * content update reported a change.
	 */
	public boolean update(XMLNode node) {
		if (isEqualTo(node)) {
			if (node.hasChildren()) {
				int index = 0;
				int expandIndex = 0;

				boolean changed = false;

				for (String id : expanderIds) {
					// get expand node
					XMLNode expandNode = null;
					if (index < node.getNumberOfChildren())
						expandNode = node.getChild(index);

					if ((expandNode != null)
							&& DynamicUtilities.compareTagAndId(EXPAND_TAG_NAME, id, expandNode)) {
						index++;
						// Only the first child of an "expand" element is passed to the content
						// component.
						XMLNode child = expandNode.getFirstChild();

						// update expand title and tooltip
						expandPane.setTitle(expandIndex, DynamicUtilities.getTitle(expandNode), DynamicUtilities
								.getToolTip(expandNode),
								DynamicUtilities.getExtraTitle(expandNode));

						DynamicComponent sub = childComponents.get(expandIndex);
						if ((child != null) && (sub != null))
							changed |= sub.update(child);
					}
					else {
						if (updateComponent(expandNode)) {
							return true;
						}
					}

					expandIndex++;
				}

				if (changed)
					return true;
			}
			else {
				if (updateComponent(node))
					return true;
			}
		}

		return false;
	}


	private boolean updateComponent(XMLNode child) {
		return false;
	}


	/**
	 * Returns null for any other tag. An old component that no longer matches the node is dropped,
	 * so none of its children are reused.
	 */
	public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object parentSubComponent,
			DynamicComponent component, XMLNode node) {
		if (!isEqualToTag(TAG_NAME, node))
			return null;

		if (component != null && !component.isEqualToNode(node))
			component = null;

		return new DynamicExpandPaneComponent(parent, parentSubComponent, node,
				(DynamicExpandPaneComponent)component);
	}
}
