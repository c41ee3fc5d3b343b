/*
 * Selection model that extends DefaultListSelectionModel but keeps all selection state and
 * listeners in a separate inner DefaultListSelectionModel, so the inherited state goes unused.
 * Query methods forward to the inner model and return empty-selection answers once free has
 * cleared it. Changes to the selection take effect only in simple mode and skip any row the owning
 * DynamicList reports as disabled. Insert and remove notifications are ignored, so selected
 * indices are not shifted when rows change.
 */
package se.jaldenex.dynamic;

import javax.swing.DefaultListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class DynamicListSelectionModel extends DefaultListSelectionModel
{


	private static final long serialVersionUID = 1065089791223084096L;
	
	
	protected DefaultListSelectionModel model;
	protected DynamicList list;
	/**
	 * When false, setSelectionInterval, addSelectionInterval, removeSelectionInterval,
	 * setLeadSelectionIndex and clearSelection do nothing; the Visible methods still work
	 * directly.
	 */
	protected final boolean simpleMode;
	
	
	public DynamicListSelectionModel(DynamicList list, boolean simpleMode)
	{
		this.model = new DefaultListSelectionModel();
		this.list = list;
		this.simpleMode = simpleMode;
	}
	
	
	/**
	 * After this call only the query methods give defined results (-1, false or true). The setters
	 * and the listener methods use model and list directly, so they need to run before free.
	 */
	public void free()
	{
		this.model = null;
		this.list = null;
	}
	

	/**
	 * Replaces the whole selection with the enabled rows in the range.
	 */
	public void setSelectionInterval(int index1,
            int index2)
	{
		if (this.simpleMode)
		{
			this.clearVisibleSelection();
			this.addVisibleSelectionInterval(index1, index2);
		}
	}


    public void addSelectionInterval(int index1,
                                       int index2)
    {
    	if (this.simpleMode)
    		this.addVisibleSelectionInterval(index1, index2);
    }


	public void removeSelectionInterval(int index1,
                                          int index2)
	{
		if (this.simpleMode)
			this.removeVisibleSelectionInterval(index1, index2);
	}


	/**
	 * Ignored, so the stored indices keep pointing at the same numbers after rows are inserted or
	 * removed.
	 */
	public void insertIndexInterval(int index1, int index2, boolean insertOrRemove)
	{
		// do nothing
		return;
	}


	public void removeIndexInterval(int index1, int index2)
	{
		// do nothing
	}


	public int getMinSelectionIndex()
	{
		if (this.model != null)
			return this.model.getMinSelectionIndex();
		else
			return -1;
	}


	public int getMaxSelectionIndex()
	{
		if (this.model != null)
			return this.model.getMaxSelectionIndex();
		else
			return -1;
	}


	public boolean isSelectedIndex(int index)
	{
		if (this.model != null)
			return this.model.isSelectedIndex(index);
		else
			return false;
	}


	public int getAnchorSelectionIndex()
	{
		if (this.model != null)
			return this.model.getAnchorSelectionIndex();
		else
			return -1;
	}


	/**
	 * Unlike the lead index, the anchor is set without checking simple mode; only the row's
	 * enabled state is checked.
	 */
	public void setAnchorSelectionIndex(int index)
	{
		if (this.list.isRowEnabled(index))
			this.model.setAnchorSelectionIndex(index);
	}

	public int getLeadSelectionIndex()
	{
		if (this.model != null)
			return this.model.getLeadSelectionIndex();
		else
			return -1;
	}


	public void setLeadSelectionIndex(int index)
	{
		if (this.simpleMode && this.list.isRowEnabled(index))
			this.model.setLeadSelectionIndex(index);
	}


	public void clearSelection()
	{
		if (this.simpleMode)
			this.clearVisibleSelection();
	}


	public boolean isSelectionEmpty()
	{
		if (this.model != null)
			return this.model.isSelectionEmpty();
		else
			return true;
	}


	public void setValueIsAdjusting(boolean valueIsAdjusting)
	{
		this.model.setValueIsAdjusting(valueIsAdjusting);
	}


	public boolean getValueIsAdjusting()
	{
		if (this.model != null)
			return this.model.getValueIsAdjusting();
		else
			return false;
	}


	public void setSelectionMode(int selectionMode)
	{
		this.model.setSelectionMode(selectionMode);
	}


	public void addListSelectionListener(
	          ListSelectionListener x)
	{
		this.model.addListSelectionListener(x);
	}


	public void removeListSelectionListener(
	          ListSelectionListener x)
	{
		this.model.removeListSelectionListener(x);
	}
	
	
	
	
	public void clearVisibleSelection()
	{
		this.model.clearSelection();
	}
	
	
	/**
	 * The result does not depend on argument order: (5,2) acts like (2,5). Rows are added one at a
	 * time, so a disabled row leaves a gap. For example, rows 2..5 with row 4 disabled select 2, 3
	 * and 5.
	 */
	public void addVisibleSelectionInterval(int index1, int index2)
	{
		int row1 = index1;
		int row2 = index2;
		if (row1 > row2)
		{
			int temp = row1;
			row1 = row2;
			row2 = temp;
		}
		for (int row=row1; row<=row2; row++)
		{
			if (this.list.isRowEnabled(row))
				this.model.addSelectionInterval(row, row);
		}
	}
	
	
	/**
	 * Removal does not check enabled state; the whole range is removed as given.
	 */
	public void removeVisibleSelectionInterval(int index1, int index2)
	{
		this.model.removeSelectionInterval(index1, index2);
	}
}
