/*
 * Builds a tab pane from a "tabpane" XML node, one tab per child node, with each tab's content
 * built as its own dynamic component. Tab ids, child components and the tab index used as
 * sub-component key stay aligned by position. When a submit is configured, clicks do not switch
 * tabs on their own but are reported to the root as CLICK events through selectPerformed. The
 * component can write its tab contents back as tab-wrapped XML and update matching children in
 * place, and a new instance built for an equal node reuses the previous instance's children tab by
 * tab.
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

public class DynamicTabPaneComponent extends DynamicAbstractComponent implements
		DynamicTabPaneListener {

	private static final String TAG_NAME = "tabpane";

	private static final String TAB_TAG_NAME = "tab";

	private final ArrayList<String> tabIds;

	private final ArrayList<DynamicComponent> childComponents;

	private final DynamicTabPane tabPane;

	private final DynamicSubmit submit;

	private int selectedTab;

	/**
	 * Insets read from the XML, ordered top, left, bottom, right as passed to createEmptyBorder,
	 * or null when none are given.
	 */
	private final int[] border;

	/**
	 * Copy of the pane node plus one copy per tab node, against which isEqualToNode tests later
	 * XML.
	 */
	private XMLNode originalXML;

	private DynamicTabPaneComponent(DynamicComponent parentComponent,
			Object parentSubComponent, XMLNode xml,
			DynamicTabPaneComponent oldComponent) {
		super(parentComponent, parentSubComponent, xml);

		getDynamicRootComponent().addToGroups(xml, this);

		originalXML = DynamicUtilities.copyXML(xml, false, "id");
		int noOfTabs = xml.getNumberOfChildren();
		tabIds = new ArrayList<String>(noOfTabs);
		childComponents = new ArrayList<DynamicComponent>(noOfTabs);

		submit = getDynamicRootComponent().getSubmit(xml, this, null);

		border = DynamicUtilities.getInsets(xml);

		Color backgroundColor = getDynamicRootComponent()
				.getBackgroundColor();
		Color tabBackgroundColor = getDynamicRootComponent()
				.getTabBackgroundColor();
		Color tabForegroundColor = getDynamicRootComponent()
				.getTabForegroundColor();
		Color tabSelectedBackgroundColor = getDynamicRootComponent()
				.getTabSelectedBackgroundColor();
		Color tabSelectedForegroundColor = getDynamicRootComponent()
				.getTabSelectedForegroundColor();
		Color tabSelectedLineColor = getDynamicRootComponent()
				.getTabSelectedLineColor();
		int width = DynamicUtilities.getMinWidth(xml, Integer.MAX_VALUE);

		boolean drawTopSeparator = false;
		// A non-zero top inset forces the separator; otherwise the parent decides.
		if (border != null && border[0] != 0)
			drawTopSeparator = true;
		else
			drawTopSeparator = getDynamicParentComponent().drawTopSeparator(
					getDynamicParentSubComponent(), this);

		tabPane = new DynamicTabPane(backgroundColor, tabBackgroundColor,
				tabForegroundColor, tabSelectedBackgroundColor,
				tabSelectedForegroundColor, tabSelectedLineColor,
				drawTopSeparator, width);
		if (border != null)
			tabPane.setBorder(createBorder(border));
		if (submit != null) {
			tabPane.setAutoSelect(false);
			tabPane.addDynamicTabPaneListener(this);
		}

		// Children of the previous component are offered for reuse, tab by tab
		ArrayList<DynamicComponent> oldChildren = null;
		try {
			if (oldComponent != null)
				oldChildren = new ArrayList<DynamicComponent>(
						oldComponent.childComponents);
		} catch (Exception exc) {
		}
		// Advanced once per tab, so the old component must have at least as many children as there
		// are tabs; isEqualToNode's count check, applied in getDynamicComponent, ensures this.
		Iterator<DynamicComponent> oldChildrenIterator = null;
		if (oldChildren != null)
			oldChildrenIterator = oldChildren.iterator();

		// The first tab flagged selected wins, but a selected id on the pane overrides it below.
		selectedTab = -1;
		int tab = 0;
		for (XMLNode childXML : xml.getChildren()) {
			originalXML.addChild(DynamicUtilities.copyXML(childXML, false,
					"id", "title"));
			getDynamicRootComponent().addToGroups(childXML, this,
					Integer.valueOf(tab));
			String id = DynamicUtilities.getId(childXML);
			String title = DynamicUtilities.getTitle(childXML);
			String tip = DynamicUtilities.getToolTip(childXML);
			boolean isSelected = DynamicUtilities.getIsSelected(childXML, false);

			ImageIcon imageLeft = null;
			ImageIcon imageRight = null;
			Object imageKind = DynamicUtilities.getImageKind(childXML);
			if (imageKind != null) {
				String[] imageIds = DynamicUtilities.getImageIds(childXML);
				imageLeft = getDynamicRootComponent().getImage(imageKind,
						imageIds, 0);
				// The second image is looked up only when the first exists.
				if (imageLeft != null)
					imageRight = getDynamicRootComponent().getImage(imageKind,
							imageIds, 1);
			}
			// Without an image kind, a named image is used, and its "_selected" variant fills the
			// second slot.
			if (imageLeft == null) {
				String image = DynamicUtilities.getImageName(childXML);
				if (image != null && !image.equals("")) {
					imageLeft = getDynamicRootComponent().getImage(image);
					imageRight = getDynamicRootComponent().getImage(
							image + "_selected");
				}
			}

			if (isSelected && selectedTab == -1)
				selectedTab = tab;

			DynamicComponent oldChild = null;
			if (oldChildrenIterator != null)
				oldChild = oldChildrenIterator.next();

			// A null child still gets a tab and a null slot, so positions stay aligned with
			// tabIds.
			DynamicComponent child = DynamicRootComponent.getDynamicComponent(
					this, Integer.valueOf(tab), oldChild, childXML.getChildren());
			if (child != null)
				tabPane.add(title, imageLeft, imageRight, tip, child
						.getComponent());
			else
				tabPane.add(title, imageLeft, imageRight, tip);
			tabIds.add(id);
			childComponents.add(child);
			tab++;
		}

		String selectedTabId = DynamicUtilities.getSelectedId(xml);
		if (selectedTabId != null) {
			// For tabs a, b, c with tab a flagged selected and selected id "c", selectedTab ends
			// as 2.
			int index = tabIds.indexOf(selectedTabId);
			if (index != -1)
				selectedTab = index;
		}
		if (selectedTab != -1)
			tabPane.setSelected(selectedTab);

		setComponent(tabPane);
	}

	@Override
	public void free() {
		// Releases the submit, pane and every child before dropping the id list, child list and
		// XML copy.
		super.free();

		if (submit != null)
			submit.free();

		tabPane.free();

		DynamicUtilities.free(tabIds);
		for (DynamicComponent child : childComponents)
			if (child != null)
				child.free();

		DynamicUtilities.free(childComponents);
		if (originalXML != null)
			originalXML.free();
		originalXML = null;
	}

	/**
	 * Left, bottom and right each get a one-pixel line inside any remaining empty space, while the
	 * top is only empty space; e.g. insets {2,3,0,1} give empty (2,2,0,0) around lines (0,1,0,1).
	 */
	private Border createBorder(int[] border) {
		Border outerBorder = null;
		if (this.border[0] > 0 || this.border[1] > 1
				|| border[2] > 1 || border[3] > 1)
			outerBorder = BorderFactory.createEmptyBorder(border[0],
					Math.max(0, border[1] - 1), Math.max(0,
							border[2] - 1), Math.max(0,
							border[3] - 1));

		TimeEditBorder innerBorder = null;
		if (this.border[1] > 0 || border[2] > 0
				|| border[3] > 0)
			innerBorder = new TimeEditBorder(getDynamicRootComponent()
					.getBorderLineColor(), 0, Math
					.min(border[1], 1), Math.min(border[2],
					1), Math.min(border[3], 1));

		if (outerBorder != null && innerBorder != null)
			return BorderFactory.createCompoundBorder(outerBorder, innerBorder);
		else if (outerBorder != null)
			return outerBorder;
		else if (innerBorder != null)
			return innerBorder;
		else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicTabPaneListener#selectPerformed(int,
	 *      java.awt.Component)
	 */
	@Override
	public void selectPerformed(int index, Component tabComponent) {
		// Index -1 or a click on the current tab sends nothing; the old tab's submit value is sent
		// only when a tab was selected before and the submit has values.
		int newTab = index;
		if (newTab != -1 && newTab != selectedTab) {
			int oldTab = selectedTab;
			if (oldTab != -1) {
				if (submit.hasValues())
					getDynamicRootComponent().dynamicEventOccurred(this,
							Integer.valueOf(newTab), DynamicEvent.CLICK,
							getDynamicRootComponent().getSubmitValue(this,
									Integer.valueOf(oldTab)));
				else
					getDynamicRootComponent().dynamicEventOccurred(this,
							Integer.valueOf(newTab), DynamicEvent.CLICK,
							getDynamicRootComponent().getSubmitNoValue());
			} else
				getDynamicRootComponent().dynamicEventOccurred(this,
						Integer.valueOf(newTab), DynamicEvent.CLICK,
						getDynamicRootComponent().getSubmitNoValue());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicComponent#focusComponent()
	 */
	@Override
	public boolean focusComponent() {
		// Tries children in tab order and stops at the first that takes focus.
		for (DynamicComponent child : childComponents)
			if (child != null && child.focusComponent())
				return true;
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicComponent#clearFocus()
	 */
	@Override
	public void clearFocus() {
		for (DynamicComponent child : childComponents)
			if (child != null)
				child.clearFocus();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicComponent#drawTopSeparator(java.lang.Object,
	 *      se.jaldenex.dynamic.DynamicComponent)
	 */
	@Override
	public boolean drawTopSeparator(Object parentSubComponent,
			DynamicComponent child) {
		// Children of a tab never draw a top separator.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicComponent#isSubmitParent(java.lang.Object)
	 */
	@Override
	public boolean isSubmitParent(Object subComponent) {
		// Only a tab, keyed by its Integer index, is a submit parent; the pane itself (null) is
		// not.
		return subComponent != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicAbstractComponent#getEventXML(java.lang.Object,
	 *      se.jaldenex.dynamic.DynamicEvent)
	 */
	@Override
	public XMLNode getEventXML(Object subComponent, DynamicEvent event) {
		XMLNode xml = createNewXML();
		// subComponent is the Integer tab index, so index 1 yields a tab node carrying
		// tabIds.get(1).
		DynamicUtilities.createChild(xml, TAB_TAG_NAME, tabIds.get(((Integer) subComponent)
				.intValue()));
		return xml;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicComponent#getComponentXML(se.jaldenex.dynamic.DynamicSubmit,
	 *      boolean)
	 */
	@Override
	public XMLNode getComponentXML(DynamicSubmit submit,
			boolean parentSelected) {
		ArrayList<XMLNode> children = new ArrayList<XMLNode>();
		// Each tab's membership is then computed with the pane's own membership as its parent
		// flag.
		boolean selected = submit.isMember(parentSelected, this);

		int tab = 0;
		for (DynamicComponent child : childComponents) {
			if (child != null) {
				boolean addChild = submit.isMember(selected, this,
						Integer.valueOf(tab));
				XMLNode childXML = child.getComponentXML(submit, addChild);
				// Tabs whose child returns no XML are left out, and the pane returns null when no
				// tab produced any.
				if (childXML != null) {
					XMLNode tabXML = DynamicUtilities.createNode(TAB_TAG_NAME,
							tabIds.get(tab));
					tabXML.addChild(childXML);
					children.add(tabXML);
				}
			}
			tab++;
		}

		if (children.size() != 0) {
			XMLNode xml = createNewXML();
			for (XMLNode child : children)
				xml.addChild(child);
			return xml;
		} else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicComponent#getParentXML(java.lang.Object,
	 *      se.jaldenex.xml.XMLNode)
	 */
	@Override
	public XMLNode getParentXML(Object subComponent, XMLNode xml) {
		XMLNode newXML = createNewXML();
		// Wraps a descendant's XML in its tab node, then in the pane node.
		DynamicUtilities.createChild(newXML, TAB_TAG_NAME, tabIds.get(
				((Integer) subComponent).intValue())).addChild(xml);
		return newXML;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicAbstractComponent#isEqualToNode(se.jaldenex.xml.XMLNode)
	 */
	@Override
	public boolean isEqualToNode(XMLNode xml) {
		// Requires both the stored copy to be a subset of the node and the tab counts to match.
		if (DynamicUtilities.isSubset(originalXML, xml))
			return childComponents.size() == xml.getNumberOfChildren();
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.jaldenex.dynamic.DynamicAbstractComponent#update(se.jaldenex.xml.XMLNode)
	 */
	@Override
	public boolean update(XMLNode xml) {
		if (isEqualTo(xml)) {
			if (xml.hasChildren()) {
				int child = 0;
				int tab = 0;
				// Incoming tab nodes are matched by tag and id in tab order and consumed only on a
				// match; for tabs a, b, c and an incoming node holding only b, tab a is skipped,
				// b's child updates from b's first child node, and c finds no node left.
				for (String id : tabIds) {
					XMLNode childXML = null;
					if (child < xml.getNumberOfChildren())
						childXML = xml.getChild(child);
					if (childXML != null
							&& DynamicUtilities.compareTagAndId(TAB_TAG_NAME, id, childXML)) {
						++child;
						childXML = childXML.getFirstChild();
						DynamicComponent dynamicChild = childComponents.get(tab);
						if (childXML != null && dynamicChild != null)
							dynamicChild.update(childXML);
					} else if (updateComponent(childXML))
						return true;
					tab++;
				}
			} else if (updateComponent(xml))
				return true;
		}
		return false;
	}

	private boolean updateComponent(XMLNode xml) {
		return false;
	}

	public static DynamicComponent getDynamicComponent(
			DynamicComponent parentComponent, Object parentSubComponent,
			DynamicComponent oldComponent, XMLNode xml) {
		if (!isEqualToTag(TAG_NAME, xml))
			return null;
		else {
			// An old component that no longer matches is dropped, so its children are not reused.
			if (oldComponent != null && !oldComponent.isEqualToNode(xml))
				oldComponent = null;
			return new DynamicTabPaneComponent(parentComponent,
					parentSubComponent, xml,
					((DynamicTabPaneComponent) oldComponent));
		}
	}
}
