/*
 * Builds a text field with a list of popup values from an XML node and keeps it in step with later
 * nodes. The constructor and updateComponent read the same settings (enabled, focus, filter
 * limits, popup values, value) from the node; only the constructor sets up group membership and
 * the submit target. When a submit includes this component, getComponentXML reports the current
 * text as a "value" attribute. Text edits notify the root component of a modification, and an
 * action fires a submit event.
 */
package se.jaldenex.dynamic;

import java.awt.event.ActionEvent;

import javax.swing.event.DocumentEvent;

import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.xml.XMLNode;

public class DynamicTextPopupComponent extends DynamicAbstractComponent implements DynamicGroupModificationListener
{
	private static final String TAG_NAME = "textpopup";
	private DynamicTextPopup textPopup;
	private TimeEditDefaultTextFilter textFilter;
	private DynamicSubmit submit;
	/**
	 * Result of joining the node's groups; documentModified reports edits to the root component
	 * only when this is true.
	 */
	private final boolean sendModificationEvent;
	/**
	 * Read from the node on construction and update; focusComponent requests focus only while it
	 * is set, and clearFocus turns it off.
	 */
	private boolean focus;
	private boolean enabled;
	
	private DynamicTextPopupComponent(DynamicComponent parent, Object submitLayout, XMLNode node)
	{
		super(parent, submitLayout, node);
		
		// Setup component.
		sendModificationEvent = getDynamicRootComponent().addToGroups(node, this);
		submit = getDynamicRootComponent().getSubmit(node, this, null);
		enabled = getDynamicRootComponent().getEnabled(node, this);
		focus = DynamicUtilities.getFocus(node);
		// The filter must exist before the popup, which is handed the same instance; updateFilter
		// then configures that shared filter.
		textFilter = new TimeEditDefaultTextFilter();
		textPopup = new DynamicTextPopup(this, textFilter, DynamicUtilities.getCols(node, 0));
		DynamicUtilities.resizeComponent(DynamicUtilities.getFontSize(node), getDynamicRootComponent(), textPopup);
		textPopup.setEnabled(enabled);
		updateFilter(node);
		addPopupValues(node);
		// The value is set after the popup values are loaded.
		textPopup.setValue(DynamicUtilities.getValue(node));
		setComponent(textPopup);
	}
	
	private void updateFilter(XMLNode node)
	{
		// Update filter with new settings.
		textFilter.setLength(DynamicUtilities.getLengthEncoding(node, "UTF-8"), Math.max(0, DynamicUtilities.getMin(node, 0)), Math.max(0, DynamicUtilities.getMax(node, 0)));
		// Negative limits are clamped to 0.
		int minCharLength = Math.max(0, DynamicUtilities.getMinChar(node, 0));
		int maxCharLength = Math.max(0, DynamicUtilities.getMaxChar(node, 0));
		// Character limits are applied only when one is non-zero, so minChar -3 and maxChar 0 both
		// clamp to 0 and leave the filter's character length as it was.
		if (minCharLength != 0 || maxCharLength != 0)
		{
			textFilter.setCharLength(minCharLength, maxCharLength);
		}
		textFilter.setValidPattern(DynamicUtilities.getValid(node, ""));
		textFilter.setReplacePattern(DynamicUtilities.getPattern(node, null), DynamicUtilities.getReplace(node, null));
	}
	
	private void addPopupValues(XMLNode node)
	{
		// Replace the popup values with those of the popup node, if any.
		XMLNode popupNode = node.findChild("popup");
		// Without a "popup" child the existing values are kept, so an update node can omit the
		// list.
		if (popupNode != null)
		{
			textPopup.clearPopupValues();
			for (int loop = 0; loop < popupNode.getNumberOfChildren(); loop++)
			{
				XMLNode tempNode = popupNode.getChild(loop);
				// Takes the "value" attribute of every child of the popup node, whatever its tag.
				textPopup.addPopupValue(tempNode.getAttribute("value"));
			}
		}
	}
	
	@Override
	public void clearFocus()
	{
		focus = false;
	}
	
	@Override
	public boolean drawTopSeparator(Object submitLayout, DynamicComponent dynamicComponent)
	{
		return true;
	}
	
	@Override
	public boolean focusComponent()
	{
		if (focus)
		{
			return textPopup.requestFocusInWindow();
		}
		return false;
	}
	
	@Override
	public XMLNode getComponentXML(DynamicSubmit submit, boolean validateAll)
	{
		// Returns null when this component is not part of the given submit.
		if (submit.isMember(validateAll, this))
		{
			XMLNode node = createNewXML();
			node.addAttribute("value", textPopup.getValue());
			return node;
		}
		return null;
	}
	
	@Override
	public XMLNode getEventXML(Object submitLayout, DynamicEvent event)
	{
		return createNewXML();
	}
	
	@Override
	public XMLNode getParentXML(Object submitLayout, XMLNode node)
	{
		return null;
	}
	
	@Override
	public boolean isEqualToNode(XMLNode node)
	{
		return false;
	}
	
	@Override
	public boolean isSubmitParent(Object submitLayout)
	{
		return false;
	}
	
	@Override
	public boolean update(XMLNode componentNode)
	{
		// A node that does not match this component is ignored and false is returned.
		if (isEqualTo(componentNode))
		{
			return updateComponent(componentNode);
		}
		else
		{
			return false;
		}
	}
	
	private boolean updateComponent(XMLNode componentNode)
	{
		// Update component with new settings.
		enabled = getDynamicRootComponent().getEnabled(componentNode, this, enabled);
		focus = DynamicUtilities.getFocus(componentNode);
		textPopup.setEnabled(enabled);
		updateFilter(componentNode);
		addPopupValues(componentNode);
		textPopup.setValue(DynamicUtilities.getValue(componentNode));
		return true;
	}
	
	@Override
	public void modificationOccurred(DynamicComponent dynamicComponent, Object submitLayout)
	{
		// A component in the group was modified. Reenable this component.
		enabled = true;
		textPopup.setEnabled(enabled);
	}
	
	public void actionPerformed(ActionEvent event)
	{
		// If this component has a submit tag, fire a submit event.
		if (submit != null)
		{
			getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.SUBMIT, submit, null);
		}
	}
	
	public void documentModified(DocumentEvent event)
	{
		if (sendModificationEvent)
		{
			getDynamicRootComponent().modificationOccurred(this);
		}
	}
	
	public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object submitLayout, DynamicComponent childComponent, XMLNode node)
	{
		// Returns null for any node whose tag is not "textpopup".
		if (!isEqualToTag(TAG_NAME, node))
		{
			return null;
		}
		return new DynamicTextPopupComponent(parent, submitLayout, node);
	}
}
