/*
 * Callbacks for a list view: yes/no queries on whether events and automatic selection on click,
 * double click, right click and deselection apply, and notifications for a row click, a click
 * below the rows, a request to update a range of rows, and a drop onto a row.
 */
package se.jaldenex.dynamic;

import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

public interface DynamicListViewListener
{
	
	public boolean listAllowEvent();
	
	public boolean listAutoSelect();
	
	public boolean listAutoDoubleSelect();
	
	public boolean listAutoRightSelect();
	
	public boolean listAutoDeselect();
	
	
	public void listRowClicked(DynamicListView list, TimeEditModifier modifier, int row);
	
	public void listBelowPaneRowClicked(DynamicListView list, TimeEditModifier modifier);
	
	public void listUpdateRows(DynamicListView list, int row1, int row2, int rowsFree);
	
	public void listRowDropped(DynamicListView list, TimeEditModifier modifier, XMLNode aNode, int row);
	
}
