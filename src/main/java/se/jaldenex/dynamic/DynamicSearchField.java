/*
 * Declares what a search text field offers the dynamic components: sizing, enabling and editing,
 * font, value, caret and selection, focus, popup menus, listeners, its text filter and release
 * through free.
 */
package se.jaldenex.dynamic;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JPopupMenu;

import se.jaldenex.general.TimeEditDefaultTextFilter;

public interface DynamicSearchField {
	
	public void resizeComponent();
	
	public boolean isEnabled();
	
	public void setEnabled(boolean enabled);
	
	public void setFocusable(boolean focusable);
	
	public void setToolTipText(String text);
	
	public Font getSearchFieldFont();
	
	public void setSearchFieldFont(Font font);
	
	public void setEditable(boolean editable);
	
	public boolean isEditable();
	
	/**
	 * These size, enable, focus and tooltip methods share JComponent's signatures, so a Swing
	 * component can satisfy them with inherited methods.
	 */
	public Dimension getPreferredSize();
	
	public void setMinimumSize(Dimension dimension);
	
	public void setPreferredSize(Dimension dimension);
	
	public void setMaximumSize(Dimension dimension);
		
	public void setTitle(String title);
	
	public String getValue();
	
	public void setValue(String value);
	
	/**
	 * Column, caret and selection methods share JTextField's signatures.
	 */
	public void setColumns(int columns);
	
	public void setCaretPosition(int position);
	
	public void moveCaretPosition(int position);
	
	public int getCaretPosition();
	
	public int getSelectionStart();
	
	public int getSelectionEnd();
	
	public boolean focusComponent();
	
	public boolean hasDelayedPopupMenu();
	
	public void setPopupMenu(boolean timer);
	
	public void setPopupMenuChanged();
	
	public void setPopupMenu(JPopupMenu popupMenu);
	
	public void addDynamicSearchFieldListener(DynamicSearchFieldListener listener);
	
	public void removeDynamicSearchFieldListener(DynamicSearchFieldListener listener);
				
	public TimeEditDefaultTextFilter getFilter();
	
	public void free();
	
}
