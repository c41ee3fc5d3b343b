/*
 * Builds and maintains a DynamicPopup from a "popup" XML node, turning each child into a
 * DynamicPopupDefaultItem. The static getDynamicComponent creates an instance only for that tag.
 * The constructor reads group membership, submit, enabled and focus settings through the root
 * component, and update rebuilds the items from a matching node. Selection changes reach
 * actionPerformed, which reports a modification to the root component, sends a SELECT event
 * through the submit, or both. getComponentXML returns the selected item's XML.
 */
package se.jaldenex.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import se.jaldenex.general.OperatingSystem;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

public class DynamicPopupComponent extends DynamicAbstractComponent implements ActionListener, DynamicGroupModificationListener
{


	private static final String TAG_NAME = "popup";

	
	private final DynamicPopup popup;
	private DynamicSubmit submit;
	private final boolean sendModificationEvent;
	private boolean focus;
	private boolean enabled;
	
	
	private DynamicPopupComponent(DynamicComponent aDrc, Object context, XMLNode node)
	{
		super(aDrc, context, node);
		
		this.sendModificationEvent = this.getDynamicRootComponent().addToGroups(node, this);
		this.submit = this.getDynamicRootComponent().getSubmit(node, this, null);
		this.enabled = this.getDynamicRootComponent().getEnabled(node, this);
		this.focus = DynamicUtilities.getFocus(node);
		
		
		// populate the popup with items
		Collection<DynamicPopupItem> list = new ArrayList<DynamicPopupItem>();
		// The first child flagged as selected sets the index, but any child whose id equals the
		// node's selected id overrides it, and later matches win. For example, A(selected)
		// followed by B(id match) gives 1. With no flag and no match the index is 0; with no
		// children it stays -1.
		int selectIx = -1;
		String id = DynamicUtilities.getSelectedId(node);
		int ix = 0;
		for (XMLNode aNode : node.getChildren())
		{
			DynamicPopupDefaultItem ai = new DynamicPopupDefaultItem(aNode);
			list.add(ai);
			if (selectIx == -1 && ai.isSelected())
				selectIx = ix;
			if (ai.getId().equals(id))
				selectIx = ix;
			++ix;
		}
		if (selectIx == -1 && list.size() != 0)
			selectIx = 0;
		
		
		int width = DynamicUtilities.getCols(node, 0);
		int height = DynamicUtilities.getRows(node, 0);
		
		// The rows value becomes the maximum visible row count, so 0 keeps the default. The
		// pop-down property is set only when a submit exists.
		this.popup = new DynamicPopup(list, height, (this.submit != null)); 
		
		// size based on font
		DynamicUtilities.resizeComponent(DynamicUtilities.getFontSize(node), this.getDynamicRootComponent(), this.popup);
		
		DynamicUtilities.addAttributes(node, this.popup);
		
		// A positive column count sets a prototype value, which then fixes the width instead of
		// the longest item.
		if (width > 0)
		{
			this.popup.setPrototypeDisplayValue(DynamicPopupDefaultItem.newPrototypeValue(width));
		}
		
		this.popup.setEnabled(this.enabled);
		
		// setSelectedIndexAll lets the initial choice be a disabled item. The listener is attached
		// only after this step, so the choice triggers no event.
		if (selectIx != -1)
			this.popup.setSelectedIndexAll(selectIx);
		
		this.addActionListener(true); 
		
		this.setComponent(this.popup);
		
	}
	
	
	
	/**
	 * The listener is attached or detached only when there is something to notify: a submit or
	 * group modification events.
	 */
	private void addActionListener(boolean add)
	{
		if (this.submit != null || this.sendModificationEvent)
		{
			if (add)
				this.popup.addActionListener(this);
			else
				this.popup.removeActionListener(this);
		}
	}
	
	
	
	@Override
	public void free()
	{
		super.free();
		if (this.submit != null)
		{
			this.submit.free();
			this.submit = null;
		}
		this.popup.free();
	}


	@Override
	public boolean focusComponent()
	{
		if (this.focus)
			return this.popup.requestFocusInWindow();
		else
			return false;
	}
	
	
	@Override
	public void clearFocus()
	{
		this.focus = false;
	}


	@Override
	public boolean drawTopSeparator(Object context, DynamicComponent component)
	{
		return true;
	}


	@Override
	public boolean isSubmitParent(Object context)
	{
		return false;
	}
	
	
	@Override
	public XMLNode getEventXML(Object context, DynamicEvent aDe)
	{
		return this.createNewXML();
	}


	@Override
	public XMLNode getComponentXML(DynamicSubmit aSubmit, boolean initiallySelected)
	{
		// Returns XML only when the submit counts this component as a member. The cast holds
		// because this class adds only DynamicPopupDefaultItem entries.
		if (aSubmit.isMember(initiallySelected, this))
		{
			XMLNode node = this.createNewXML();
			// add the children
			Object obj = this.popup.getSelectedItem(); // returns null if nothing selected
			if (obj != null)
			{
				DynamicPopupDefaultItem item = (DynamicPopupDefaultItem)obj;
				node.addChild(item.toXML());
			}
			return node;
		}
		else
			return null;
	}


	@Override
	public XMLNode getParentXML(Object context, XMLNode node)
	{
		return null;
	}


	@Override
	public boolean isEqualToNode(XMLNode node)
	{
		return false;
	}


	@Override
	public boolean update(XMLNode node)
	{
		// Nodes that isEqualTo rejects are left alone, and the method returns false for them.
		if (this.isEqualTo(node))
			return this.updateComponent(node);
		else
			return false;
	}


	private boolean updateComponent(XMLNode node)
	{
		// The three-argument overload also receives the current enabled state.
		this.enabled = this.getDynamicRootComponent().getEnabled(node, this, this.enabled);
		this.focus = DynamicUtilities.getFocus(node);
		
		// enable or disable the popup
		this.popup.setEnabled(this.enabled);			
		
		DynamicUtilities.setToolTip(popup, node);
		
		// populate the popup with items
		Collection<DynamicPopupItem> list = new ArrayList<DynamicPopupItem>();
		int selectIx = -1;
		String id = DynamicUtilities.getSelectedId(node);
		int ix = 0;
		for (XMLNode aNode : node.getChildren())
		{
			DynamicPopupDefaultItem ai = new DynamicPopupDefaultItem(aNode);
			list.add(ai);
			if (selectIx == -1 && ai.isSelected())
				selectIx = ix;
			if (ai.getId().equals(id))
				selectIx = ix;
			++ix;
		}
		if (selectIx == -1 && list.size() != 0)
			selectIx = 0;
		
		
		// reset the controls
		this.addActionListener(false);
		
		this.popup.removeAllPopupItems();
		this.popup.addPopupItems(list);
		if (selectIx != -1)
			this.popup.setSelectedIndexAll(selectIx);
		
		this.addActionListener(true);
		
		return true;
	}


	@Override
	public void modificationOccurred(DynamicComponent context, Object participant)
	{
		// Any modification reported to this listener enables the popup; nothing here disables it
		// again.
		this.enabled = true;
		this.popup.setEnabled(this.enabled);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// One selection can do both: the modification is reported first, then the SELECT event is
		// sent with a modifier built from the event and whether the system is a Macintosh.
		if (this.sendModificationEvent)
			this.getDynamicRootComponent().modificationOccurred(this);
		if (this.submit != null)
		{
			this.getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.SELECT, this.submit, new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), e));
		}
	}
	
	
	
	public static DynamicComponent getDynamicComponent(DynamicComponent aPrc, Object context, DynamicComponent aParent, XMLNode aChild)
	{
		if (!DynamicAbstractComponent.isEqualToTag(TAG_NAME, aChild))
			return null;
		
		return new DynamicPopupComponent(aPrc, context, aChild);
	}
	
	
	
}
