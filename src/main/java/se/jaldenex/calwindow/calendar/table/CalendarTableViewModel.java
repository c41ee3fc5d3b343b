package se.jaldenex.calwindow.calendar.table;

import java.awt.Dimension;
import java.awt.Insets;

/**
 * Holds the table size, insets and the blurred and resized flags. The view reads it, and copy()
 * hands out a separate instance.
 */
public class CalendarTableViewModel {

	//==========================================================================
	// Component Description
	//==========================================================================

	/**
	 * view data modell<br>
	 * This is refreshed with the model and used to know how the CalendarTableView is supposed to look<br>
	 * The view is never supposed to change this, but only to look at it.
	 */

	//==========================================================================
	// internal data
	//==========================================================================

	private int tableWidth;
	private int tableHeight;
	private Insets tableInsets;
	private boolean blurred;
	private boolean resized;

	//==========================================================================
	// constructor/destructor
	//==========================================================================

	public CalendarTableViewModel() {
		this.tableWidth = 0;
		this.tableHeight = 0;
		// This Insets object belongs to the model. update copies field by field into it, so later
		// changes to the caller's insets do not carry over.
		this.tableInsets = new Insets(0, 0, 0, 0);
		this.blurred = false;
		// A fresh model reports resized as true.
		this.resized = true;
	}

	/**
	 * Used by copy(). this() first creates the model's own Insets, which update then fills.
	 */
	private CalendarTableViewModel(final int width, final int height, final Insets insets, final boolean blurred, final boolean resized) {
		this();
		update(width, height, insets, blurred, resized);
	}

	//==========================================================================
	// public interface
	//==========================================================================

	/**
	 * Copies the given values into this view model; the insets are copied
	 * field by field.
	 */
	public void update(final int width, final int height, final Insets insets, final boolean blurred, final boolean resized) {
		this.tableWidth = width;
		this.tableHeight = height;
		// insets must not be null, or the field access throws NullPointerException.
		this.tableInsets.top = insets.top;
		this.tableInsets.left = insets.left;
		this.tableInsets.bottom = insets.bottom;
		this.tableInsets.right = insets.right;
		this.blurred = blurred;
		this.resized = resized;
	}

	/**
	 * Copies the values of the given view model into this one. Does nothing if
	 * it is null.
	 */
	public void update(final CalendarTableViewModel viewModel) {
		if (viewModel != null)
			update(viewModel.tableWidth, viewModel.tableHeight, viewModel.tableInsets, viewModel.blurred, viewModel.resized);
	}

	/**
	 * Sets the blurred state.
	 * 
	 * @return returns true if the blurred has changed value.
	 */
	public boolean setBlurred(final boolean blurred) {
		if (this.blurred != blurred) {
			this.blurred = blurred;
			return true;
		}
		return false;
	}

	/**
	 * Sets the resized state.
	 * 
	 * @return Returns true if the resized has changed value.
	 */
	public boolean setResized(final boolean resized) {
		if (this.resized != resized) {
			this.resized = resized;
			return true;
		}
		return false;
	}

	//==========================================================================
	// public gets for table
	//==========================================================================

	public Dimension getTableSize() {
		// Returns a new Dimension on each call, so callers may change it without affecting the
		// model.
		return new Dimension(this.tableWidth, this.tableHeight);
	}

	public CalendarTableViewModel copy() {
		return new CalendarTableViewModel(this.tableWidth, this.tableHeight, this.tableInsets, this.blurred, this.resized);
	}
	
	public int getTableWidth() {
		return this.tableWidth;
	}
	
	public int getTableHeight() {
		return this.tableHeight;
	}
	
	public int getTableInsetsTop() {
		return this.tableInsets.top;
	}
	
	public int getTableInsetsLeft() {
		return this.tableInsets.left;
	}
	
	public int getTableInsetsBottom() {
		return this.tableInsets.bottom;
	}
	
	public int getTableInsetsRight() {
		return this.tableInsets.right;
	}
	
	public boolean isBlurred() {
		return this.blurred;
	}
	
	public boolean isResized() {
		return this.resized;
	}

}
