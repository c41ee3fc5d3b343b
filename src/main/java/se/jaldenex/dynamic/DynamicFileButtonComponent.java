/*
 * Builds a file button from a "file_button" node and, once a file is chosen, turns the file's
 * contents into XML for submission. The button calls fileSelected, which stores the file, notifies
 * group dependents when registered to, and fires a SELECT event if a submit exists.
 * getComponentXML later reads the stored file and encodes it into Base64 chunks. update reapplies
 * the enabled state, focus, title, filter and size limit from a new node and can clear the stored
 * file.
 */
package se.jaldenex.dynamic;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import se.jaldenex.general.Base64;
import se.jaldenex.xml.XMLNode;

public class DynamicFileButtonComponent extends DynamicAbstractComponent implements
		DynamicGroupModificationListener {
	private static final String TAG_NAME = "file_button";

	private final DynamicFileButton fileButton;

	private DynamicSubmit submit;
	private boolean focus;

	private final boolean sendModificationEvent;

	private File file;


	private DynamicFileButtonComponent(DynamicComponent parent, Object parentSubComponent, XMLNode node) {
		super(parent, parentSubComponent, node);

		// The value returned by addToGroups decides whether fileSelected reports modifications to
		// the group.
		sendModificationEvent = getDynamicRootComponent().addToGroups(node, this);

		submit = getDynamicRootComponent().getSubmit(node, this, null);
		focus = DynamicUtilities.getFocus(node);
		boolean enabled = getDynamicRootComponent().getEnabled(node, this);

		ImageIcon image = null;
		ImageIcon disabledImage = null;

		String imageName = DynamicUtilities.getImage(node);
		String tooltip = DynamicUtilities.getToolTip(node);

		// A disabled image is looked up only when a normal image is given.
		if (imageName != null && !imageName.equals("")) {
			image = getDynamicRootComponent().getImage(imageName);

			imageName = DynamicUtilities.getImageDisabled(node);
			if (imageName != null && !imageName.equals(""))
				disabledImage = getDynamicRootComponent().getImage(imageName);
		}

		this.fileButton = new DynamicFileButton(this, DynamicUtilities.getTitle(node), image, disabledImage,
				tooltip, getDynamicRootComponent().supportsOpenFile(), DynamicUtilities.getIsBevelButton(node));

		// set dialog title
		String dialogTitle = DynamicUtilities.getDialogTitle(node, null);
		this.fileButton.setDialogTitle(dialogTitle);

		this.fileButton.setEnabled(enabled);

		// -1 is the default when the node has no maximum size; it leaves the filter at 0, which
		// means no limit.
		long value = DynamicUtilities.getMaximumSize(node, -1L);
		if (value >= 0)
			this.fileButton.setMaxLength(value);

		// set extension filter
		String extensions = DynamicUtilities.getExtensions(node);
		this.fileButton.setFilterExtensions(extensions);

		this.file = null;

		this.fileButton.resizeComponent(DynamicUtilities.getFontSize(node), getDynamicRootComponent());
		setComponent(this.fileButton);
	}


	@Override
	public void free() {
		super.free();
		fileButton.free();
		file = null;
	}


	/**
	 * Enables the button whatever its earlier state.
	 */
	public void modificationOccurred(DynamicComponent sender, Object eventInfo) {
		// a group member has been modified, enable the button
		fileButton.setEnabled(true);
	}


	/**
	 * Focus is taken only when the node asked for it; after clearFocus this returns false until
	 * update reads the focus flag again.
	 */
	public boolean focusComponent() {
		if (focus)
			return fileButton.focusComponent();
		return false;
	}


	public void clearFocus() {
		focus = false;
	}


	public boolean drawTopSeparator(Object parentSubComponent, DynamicComponent component) {
		// dummy
		return true;
	}


	public boolean isSubmitParent(Object parentSubComponent) {
		// dummy
		return false;
	}


	public XMLNode getEventXML(Object parentSubComponent, DynamicEvent event) {
		// dummy
		return createNewXML();
	}


	/**
	 * Returns null for non-members. A member with no existing file gets an empty node. Otherwise
	 * the node gets "name" and "size" children, then one "bin" child per encode call until encode
	 * returns null or an empty string. Any exception replaces the node with an empty one, so
	 * partial content is never sent.
	 */
	public XMLNode getComponentXML(DynamicSubmit componentSubmit, boolean isMember) {
		if (componentSubmit.isMember(isMember, this)) {
			XMLNode xml = createNewXML();

			// try to create a binary stream
			try {
				if (file != null && file.exists()) {
					FileInputStream stream = new FileInputStream(file);

					try {
					if (stream != null) {
						// add name and size
						xml.addChild("name", file.getName());
						xml.addChild("size", Long.valueOf(file.length()));

						// add binary data
						String binary;
						do {
							binary = Base64.encode(stream, 786432);
							if (binary != null && !binary.equals(""))
								xml.addChild("bin", binary);
						}
						while (binary != null && !binary.equals(""));
					}
					}
					finally {
						stream.close();
					}
				}
			}
			catch (Exception e) {
				// send no file content, as when no file is selected
				xml = createNewXML();
			}

			return xml;
		}

		return null;
	}


	public XMLNode getParentXML(Object parentSubComponent, XMLNode child) {
		// dummy
		return null;
	}


	/**
	 * Matching uses isEqualTo alone, with no attribute comparison.
	 */
	public boolean isEqualToNode(XMLNode node) {
		return isEqualTo(node);
	}


	public boolean update(XMLNode node) {
		if (isEqualTo(node))
			return updateComponent(node);

		return false;
	}


	public JFrame getFrame() {
		return getDynamicRootComponent().getFrame();
	}


	public boolean isMacOSXLAF() {
		return getDynamicRootComponent().isMacOSXLAF();
	}


	/**
	 * Enabled defaults to the button's current state. A null title or filter, or a size of -1,
	 * keeps the current value, but focus is always overwritten. Always returns true.
	 */
	private boolean updateComponent(XMLNode node) {
		fileButton.setEnabled(getDynamicRootComponent().getEnabled(node, this, fileButton.isEnabled()));

		// handle focus
		focus = DynamicUtilities.getFocus(node);

		// handle new name/title
		String newTitle = DynamicUtilities.getTitle(node);
		if (newTitle != null)
			fileButton.setTitle(newTitle);

		// handle new filename filter
		String newFilter = DynamicUtilities.getExtensions(node);
		if (newFilter != null)
			fileButton.setFilterExtensions(newFilter);

		// handle new maximum filesize
		long value = DynamicUtilities.getMaximumSize(node, -1L);
		if (value >= 0)
			fileButton.setMaxLength(value);

		// check if the file button should be cleared
		if (DynamicUtilities.getClear(node, false))
			file = null;

		return true;
	}


	public void fileSelected(File file) {
		this.file = file;

		if (this.file != null) {
			if (sendModificationEvent)
				getDynamicRootComponent().modificationOccurred(this); // notify group depends
			if (submit != null)
				getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.SELECT, submit, null);
		}
	}


	/**
	 * An earlier component is never reused; each call for a matching tag builds a new instance.
	 */
	public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object parentSubComponent,
			DynamicComponent component, XMLNode node) {
		if (!isEqualToTag(TAG_NAME, node))
			return null;

		return new DynamicFileButtonComponent(parent, parentSubComponent, node);
	}
}
