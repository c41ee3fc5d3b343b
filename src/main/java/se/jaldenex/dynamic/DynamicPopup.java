/*
 * Non-editable combo box of DynamicPopupItem entries with its own model and renderer. The model
 * refuses disabled items and separators unless setSelectedIndexAll briefly turns on its selectAll
 * flag. It also records whether the last selection was one the user could make, and
 * fireActionEvent sends events to listeners only when that record is set. The renderer draws
 * separators as a JSeparator and hands other items to a DefaultListCellRenderer, greying disabled
 * items and applying the tooltip and an italic or bold font.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class DynamicPopup extends JComboBox<DynamicPopupItem> 
{
	
	
	
	private static final long serialVersionUID = 3075329498100409927L;
	
	
	private DynamicPopupRenderer renderer;
	private DynamicPopupModel model;
	
	
	/**
	 * The collection becomes an array because super(items) and the custom model both take arrays.
	 */
	public DynamicPopup(Collection<DynamicPopupItem> items, int no_rows, boolean isPopDown)
	{
		this(items.toArray(new DynamicPopupItem[0]), no_rows, isPopDown);
	}
	
	
	private DynamicPopup(DynamicPopupItem[] items, int no_rows, boolean isPopDown)
	{
		// The model that super builds from items is replaced by DynamicPopupModel further down.
		super(items);
		
		this.setEditable(false);
		
		if (isPopDown)
			this.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
		
		
		// A zero or negative count keeps the combo box's default row count.
		if (no_rows > 0)
			this.setMaximumRowCount(no_rows);
		
		this.renderer = new DynamicPopupRenderer();
		this.setRenderer(this.renderer);
		this.model = new DynamicPopupModel(items);
		this.setModel(this.model);
		
	}
	
	
	
	/**
	 * Afterwards model is null, so fireActionEvent and setSelectedIndexAll must not run.
	 */
	public void free()
	{
		this.renderer.free();
		this.renderer = null;
		
		this.model.free();
		this.model = null;
		
	}
	
	
	/**
	 * selectAll is on only for the super call, so code can select disabled items and separators.
	 * selectionChanged is still set from the item's state, so forcing a disabled item sends no
	 * action event.
	 */
	public void setSelectedIndexAll(int anIndex)
	{
		this.model.setSelectAll(true);
		super.setSelectedIndex(anIndex);
		this.model.setSelectAll(false);
	}
	
	
	public int getPopupItemCount()
	{
		return super.getItemCount();
	}
	
	
	public void removeAllPopupItems()
	{
		super.removeAllItems();
	}
	
	
	public DynamicPopupItem getSelectedPopupItem()
	{
		return (DynamicPopupItem)super.getSelectedItem();
	}
	
	
	public void insertPopupItem(int anIndex, DynamicPopupItem anItem)
	{
		super.insertItemAt(anItem, anIndex);
	}
	
	
	public void addPopupItem(DynamicPopupItem anItem)
	{
		super.addItem(anItem);
	}
	
	
	public void addPopupItems(Collection<DynamicPopupItem> someItems)
	{
		for (DynamicPopupItem item : someItems)
			super.addItem(item);
	}
	
	
	public void removePopupItem(DynamicPopupItem anItem)
	{
		super.removeItem(anItem);
	}
	
	
	public void removePopupItem(int anIndex)
	{
		super.removeItemAt(anIndex);
	}
	
	
	public void setMaximumRowCount(int aCount)
	{
		super.setMaximumRowCount(aCount);
	}
	
	
	
	
	
	/**
	 * Sends an {@link java.awt.event.ActionEvent ActionEvent} to all 
	 * <code>ActionListeners</code> that have registered interest in 
	 * <code>ActionEvent</code>s with this <code>DynamicPopup</code>.
	 * Only sends the event if the new selection has changed!
	 */
	@Override
	protected void fireActionEvent()
	{
		// selectionChanged reflects the last setSelectedItem call that reached the model and is
		// cleared once its event is sent. Choosing a disabled item or a separator changes nothing
		// and fires no event.
		if (this.model.selectionChanged())
		{
			// Cleared before listeners run, so a selection a listener makes during the event keeps
			// its own value and is not overwritten afterwards.
			this.model.selectionChanged = false;
			super.fireActionEvent();
		}
	}
	
	
	
	protected class DynamicPopupModel extends DefaultComboBoxModel<DynamicPopupItem>
	{

		
		private static final long serialVersionUID = -3643983519634207031L;
		
		
		/**
		 * True when the last item given to setSelectedItem was enabled and not a separator.
		 */
		private boolean selectionChanged;
		private boolean selectAll;
		
		
		public DynamicPopupModel(DynamicPopupItem[] items)
		{
			super(items);
			
			this.selectionChanged = false;
			this.selectAll = false;
		}
		

		public void free()
		{
			
		}
		
		
		public void setSelectAll(boolean selectAll)
		{
			this.selectAll = selectAll;
		}
		
		
		/**
		 * Values that are not DynamicPopupItems, null included, are ignored: the selection stays
		 * as it was and selectionChanged keeps its old value.
		 */
		public void setSelectedItem(Object anItem)
		{
			if (anItem instanceof DynamicPopupItem)
			{
				DynamicPopupItem dpi = (DynamicPopupItem)anItem;
				// For a disabled item this becomes false, and unless selectAll is on, the previous
				// selection stays.
				this.selectionChanged = (dpi.isEnabled() && !dpi.isSeparator());
				if (this.selectAll || this.selectionChanged)
				{
					super.setSelectedItem(anItem);
				}
			}
		}
		
		
		public boolean selectionChanged()
		{
			return this.selectionChanged;
		}
	}
	
	
	
	
	
	
	
	protected class DynamicPopupRenderer extends JLabel implements ListCellRenderer<DynamicPopupItem>
	{

	
		private static final long serialVersionUID = -1018854981450046142L;
		
		/**
		 * Receives the title text rather than the item, so it never sees DynamicPopupItem.
		 */
		private ListCellRenderer<Object> defaultRenderer;
		private JSeparator separator;
		private Color disabledFgColor;
		
		
		public DynamicPopupRenderer()
		{
			super();
			
			this.setOpaque(true);
			this.setHorizontalAlignment(LEFT);
			this.setVerticalAlignment(CENTER);
			
			this.defaultRenderer = new DefaultListCellRenderer();
			this.separator = new JSeparator();
			
			this.disabledFgColor = null;
			try
			{
				// A missing key gives null; a value that is not a Color throws ClassCastException,
				// which is caught. Either way the fallback is grey (128,128,128).
				this.disabledFgColor = (Color)UIManager.get("Label.disabledForeground");
			}
			catch(Exception e)
			{
				this.disabledFgColor = null;
			}
			if (this.disabledFgColor == null)
				this.disabledFgColor = new Color(128, 128, 128);
		}
		
		
		public void free()
		{
			this.defaultRenderer = null;
			this.separator = null;
			
		}
	
		
		
		public Component getListCellRendererComponent(JList<? extends DynamicPopupItem> list, DynamicPopupItem value, int index, boolean isSelected, boolean cellHasFocus)
		{
			DynamicPopupItem dpi = null;
			if (value instanceof DynamicPopupItem)
				dpi = value;
			// Every separator returns the same JSeparator instance, whatever its selection or
			// focus state.
			if (dpi != null && dpi.isSeparator())
				return separator;
			
			String text = null;
			if (dpi != null)
				text = dpi.getTitle();
			else if (value != null)
				text = value.toString();
			if(text == null || text.equals(""))
				text = " "; // set to something if empty, otherwise height = 0!!
			
			if (this.defaultRenderer != null)
			{
				Component c = this.defaultRenderer.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				if (c instanceof JComponent)
				{
					// DefaultListCellRenderer resets foreground and font on each call, so these
					// changes do not carry over to the next cell. Italic is checked first, so an
					// item that is both italic and bold shows only italic.
					if (dpi != null && !dpi.isEnabled())
						((JComponent) c).setForeground(this.disabledFgColor);
					String toolTip = null;
					if (dpi != null)
						toolTip = dpi.getToolTip();
					if (toolTip != null && !toolTip.equals(""))
						((JComponent) c).setToolTipText(toolTip);
					else
					((JComponent) c).setToolTipText(null);
					if (dpi != null && dpi.isItalic())
						((JComponent) c).setFont(((JComponent) c).getFont().deriveFont(Font.ITALIC));
					else if (dpi != null && dpi.isBold())
						((JComponent) c).setFont(((JComponent) c).getFont().deriveFont(Font.BOLD));
				}
				return c;
			}
			else
			{
				// This branch is reached only after free has cleared the default renderer.
				return null;
			}
		}
		
		
	}
	
	
	
	
}
