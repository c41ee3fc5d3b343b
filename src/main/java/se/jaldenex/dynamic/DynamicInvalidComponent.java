/*
 * Builds a red placeholder label for a node that could not become a real component, whether the
 * cause is an unknown tag, a plain message or a thrown exception. All three static factories end
 * in the one private constructor, which also sets the message as the tool tip so that cut-off text
 * can still be read. Each DynamicComponent query gives the inert answer, so the placeholder takes
 * no focus, sends no XML and is neither matched nor updated.
 */
package se.jaldenex.dynamic;

import java.awt.Color;

import javax.swing.JLabel;

import se.jaldenex.xml.XMLNode;

/**
 * Placeholder shown where no component could be built: a red label telling what is wrong. It
 * sends nothing and is never updated or reused.
 */
public class DynamicInvalidComponent extends DynamicAbstractComponent {

	private DynamicInvalidComponent(DynamicComponent parentComponent, Object parentSubComponent, XMLNode node, String message) {
		super(parentComponent, parentSubComponent, node);

		final JLabel label = new JLabel(message);
		label.setForeground(Color.RED);
		label.setToolTipText(message);
		setComponent(label);
	}

	public boolean focusComponent() {
		return false;
	}

	public void clearFocus() {
	}

	public boolean drawTopSeparator(Object subComponent, DynamicComponent child) {
		return true;
	}

	public boolean isSubmitParent(Object subComponent) {
		return false;
	}

	public XMLNode getEventXML(Object subComponent, DynamicEvent event) {
		return null;
	}

	public XMLNode getComponentXML(DynamicSubmit submit, boolean parentMember) {
		return null;
	}

	public XMLNode getParentXML(Object subComponent, XMLNode xml) {
		return null;
	}

	/**
	 * Factories such as the one in DynamicFlowPaneComponent drop an old component whose
	 * isEqualToNode is false, so a later rebuild never reuses this placeholder.
	 */
	public boolean isEqualToNode(XMLNode xml) {
		return false;
	}

	public boolean update(XMLNode xml) {
		return false;
	}

	/**
	 * For a node no factory accepted.
	 */
	public static DynamicComponent getDynamicComponent(DynamicComponent parentComponent,
			Object parentSubComponent, DynamicComponent oldComponent, XMLNode node) {
		return new DynamicInvalidComponent(parentComponent, parentSubComponent, node,
				"Unknown component: " + node.getName());
	}

	public static DynamicComponent getDynamicComponent(DynamicComponent parentComponent,
			Object parentSubComponent, DynamicComponent oldComponent, String message) {
		// The node is null here and in the exception variant, so the superclass gets no XML for
		// these placeholders.
		return new DynamicInvalidComponent(parentComponent, parentSubComponent, null, message);
	}

	/**
	 * For an exception thrown while building.
	 */
	public static DynamicComponent getDynamicComponent(DynamicComponent parentComponent,
			Object parentSubComponent, DynamicComponent oldComponent, Exception exception) {
		// The text comes from the exception's toString, which gives its class name followed by its
		// message, if it has one.
		return new DynamicInvalidComponent(parentComponent, parentSubComponent, null,
				"Invalid component: " + exception);
	}
}
