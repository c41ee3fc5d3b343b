/*
 * Builds a scrollable widget from a scrollpane XML node: the node's children yield one child
 * component, which is wrapped in a DynamicScrollPane whose policies, preferred size, border and
 * background come from the node. The static getDynamicComponent is the entry point, and it reuses
 * an old instance only when isEqualToNode accepts the new node. In that case the old child is
 * offered for reuse and the old scroll position is carried over. Focus, XML export and updates go
 * to the child.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JList;

import se.jaldenex.xml.XMLNode;

public class DynamicScrollPaneComponent extends DynamicAbstractComponent {

	private static final String TAG_NAME = "scrollpane";

	private final DynamicComponent child;
	
	private final DynamicScrollPane scrollPane;

	private DynamicScrollPaneComponent(DynamicComponent parentComponent,
			Object parentSubComponent, XMLNode xml, DynamicScrollPaneComponent oldComponent) {
		super(parentComponent, parentSubComponent, xml);

		getDynamicRootComponent().addToGroups(xml, this);
		DynamicComponent oldChild = null;
		if (oldComponent != null) {
			oldChild = oldComponent.child;
		}

		// The old child, if any, is offered for reuse when the single child is built from the
		// node's children; the result may be null, which gives an empty pane.
		this.child = DynamicRootComponent.getDynamicComponent(this, null, oldChild, xml.getChildren());
		final boolean hasBorder = DynamicUtilities.getHasBorder(xml, false);
		final boolean hasAltBackground = DynamicUtilities.getHasAltBackground(xml, false);
		final int width = DynamicUtilities.getWidth(xml, -1);
		final int height = DynamicUtilities.getHeight(xml, -1);
		// The vertical and horizontal reads differ only in their last argument, AUTOMATIC versus
		// NEVER. isEqualToNode repeats the same calls, so its comparison matches what was built
		// here.
		final int vscroll = DynamicUtilities.getVScroll(xml,
				DynamicScrollPane.SCROLLBAR_NEVER,
				DynamicScrollPane.SCROLLBAR_AUTOMATIC,
				DynamicScrollPane.SCROLLBAR_ALWAYS,
				DynamicScrollPane.SCROLLBAR_AUTOMATIC);
		final int hscroll = DynamicUtilities.getHScroll(xml,
				DynamicScrollPane.SCROLLBAR_NEVER,
				DynamicScrollPane.SCROLLBAR_AUTOMATIC,
				DynamicScrollPane.SCROLLBAR_ALWAYS,
				DynamicScrollPane.SCROLLBAR_NEVER);
		Color background = getDynamicRootComponent().getBackgroundColor();
		if (hasAltBackground) {
			final JList<Object> list = new JList<Object>(); // to get alternative background color
			background = list.getBackground();
		}
		if (this.child != null) {
			this.scrollPane = new DynamicScrollPane(this.child.getComponent(),
					vscroll,
					hscroll,
					background);
		} else {
			this.scrollPane = new DynamicScrollPane(null,
					vscroll,
					hscroll,
					background);
		}
		// A value of -1 from the XML leaves that axis of the pane's preferred size unset.
		if (width >= 0) {
			this.scrollPane.setPreferredWidth(width);
		}
		if (height >= 0) {
			this.scrollPane.setPreferredHeight(height);
		}
		if (hasBorder) {
			scrollPane.setBorder(
					BorderFactory.createLineBorder(getDynamicRootComponent()
							.getBorderLineColor()));
		}
		try {
			// The new pane is not sized yet, so the old position is stored and applied at its
			// first sizing. Any exception from the restore is dropped, so construction still
			// completes.
			if (oldComponent != null) {
				final Point viewPosition = oldComponent.scrollPane.getViewPosition();
				scrollPane.setViewPosition(viewPosition);
			}
		} catch (final Exception exception) {
		}
		super.setComponent(this.scrollPane);
	}

	public void free() {
		super.free();
		if (child != null) {
			child.free();
		}
		if (scrollPane != null) {
			scrollPane.free();
		}
	}

	public boolean focusComponent() {
		if (child != null) {
			return child.focusComponent();
		}
		return false;
	}

	public void clearFocus() {
		if (child != null) {
			child.clearFocus();
		}
	}

	/**
	 * The pane passes the separator question to its own parent, with itself as the child.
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
	 * Wraps the child's XML in a new node for this component, or returns null when there is no
	 * child or the child yields nothing.
	 */
	public XMLNode getComponentXML(DynamicSubmit submit, boolean parentMember) {
		if (child != null) {
			final XMLNode xml = child.getComponentXML(submit,
					submit.isMember(parentMember, this));
			if (xml != null) {
				final XMLNode newXML = createNewXML();
				DynamicUtilities.addChild(newXML, xml);
				return newXML;
			}
		}
		return null;
	}

	public XMLNode getParentXML(Object subComponent, XMLNode xml) {
		final XMLNode newXML = createNewXML();
		newXML.addChild(xml);
		return newXML;
	}

	public boolean isEqualToNode(XMLNode xml) {
		if (isEqualTo(xml)
				&& scrollPane.getHorizontalScrollBarPolicy() ==
						DynamicUtilities.getHScroll(xml,
								DynamicScrollPane.SCROLLBAR_NEVER,
								DynamicScrollPane.SCROLLBAR_AUTOMATIC,
								DynamicScrollPane.SCROLLBAR_ALWAYS,
								DynamicScrollPane.SCROLLBAR_NEVER)
						&& scrollPane.getVerticalScrollBarPolicy() ==
								DynamicUtilities.getVScroll(xml,
										DynamicScrollPane.SCROLLBAR_NEVER,
										DynamicScrollPane.SCROLLBAR_AUTOMATIC,
										DynamicScrollPane.SCROLLBAR_ALWAYS,
										DynamicScrollPane.SCROLLBAR_AUTOMATIC)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A node with a first child is passed to the child. One without goes to updateComponent, which
	 * returns false, so only the child can accept an update.
	 */
	public boolean update(XMLNode node) {
		if (isEqualTo(node)) {
			final XMLNode firstChild = node.getFirstChild();
			if (firstChild != null) {
				if (child != null && child.update(firstChild)) {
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
		// Other tags yield null. An old component whose node or policies no longer match is
		// dropped, and the pane is built fresh.
		if (!isEqualToTag(TAG_NAME, node)) {
			return null;
		}
		if (oldComponent != null) {
			if (!oldComponent.isEqualToNode(node)) {
				oldComponent = null;
			}
		}
		return new DynamicScrollPaneComponent(parentComponent,
				parentSubComponent, node, (DynamicScrollPaneComponent) oldComponent);
	}
		
}
