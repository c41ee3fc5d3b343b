package se.jaldenex.dynamic;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.jaldenex.xml.XMLNode;

/**
 * Component for an image node. It shows one of the server images, named by the node's image
 * attribute, in a label.
 */
public class DynamicImageComponent extends DynamicAbstractComponent {

	private static final String TAG_NAME = "image";

	private final JLabel label;

	private DynamicImageComponent(DynamicComponent parentComponent, Object parentSubComponent, XMLNode xml) {
		super(parentComponent, parentSubComponent, xml);

		this.label = new JLabel(getImage(xml));
		super.setComponent(this.label);
	}

	/**
	 * Null when no image is named or the server has no image with that name.
	 */
	private ImageIcon getImage(XMLNode xml) {
		final String imageName = DynamicUtilities.getImage(xml);
		if (imageName != null && !imageName.equals("")) {
			return getDynamicRootComponent().getImage(imageName);
		}
		return null;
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

	/**
	 * An image has no value to send.
	 */
	public XMLNode getComponentXML(DynamicSubmit submit, boolean parentMember) {
		return null;
	}

	public XMLNode getParentXML(Object subComponent, XMLNode xml) {
		return null;
	}

	public boolean isEqualToNode(XMLNode xml) {
		return isEqualTo(xml);
	}

	public boolean update(XMLNode xml) {
		if (isEqualTo(xml)) {
			return updateComponent(xml);
		}
		return false;
	}

	/**
	 * The image is read again, so a node without one clears it.
	 */
	private boolean updateComponent(XMLNode xml) {
		this.label.setIcon(getImage(xml));
		return true;
	}

	public static DynamicComponent getDynamicComponent(DynamicComponent parentComponent,
			Object parentSubComponent, DynamicComponent oldComponent, XMLNode node) {
		if (!isEqualToTag(TAG_NAME, node)) {
			return null;
		}
		return new DynamicImageComponent(parentComponent, parentSubComponent, node);
	}
}
