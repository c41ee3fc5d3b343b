/*
 * Scroll bar whose model can be frozen. After lock, every setter on the model is ignored, so
 * neither the user nor code can move the bar until unlock or unlockValues. This keeps a reported
 * position fixed until fresh values arrive from outside.
 */
package se.jaldenex.calwindow.calendar.table;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JScrollBar;

public class CalendarTableScrollBar extends JScrollBar {

	private static final long serialVersionUID = 4023595405856057424L;

	public CalendarTableScrollBar(final int orientation, final int value,
			final int extent, final int min, final int max,
			final boolean enabled) {
		super(orientation);
		// The lockable model has to be installed before setValues, because JScrollBar.setValues
		// goes through the model's setRangeProperties.
		this.setModel(new CalendarTableScrollBarModel());
		super.setValues(value, extent, min, max);
		super.setEnabled(enabled);
	}

	public void free() {
		try {
			this.setModel(null);
		} catch(final Exception e) {
		}
	}
	
	public void lock() {
		((CalendarTableScrollBarModel)this.getModel()).lock();
	}
	
	public void unlock() {
		((CalendarTableScrollBarModel)this.getModel()).unlock();
	}
	
	/**
	 * Unlocking has to come first, since a locked model drops the setRangeProperties call that
	 * setValues makes.
	 */
	public void unlockValues(final int value, final int extent, final int min, final int max, final boolean enabled) {
		this.unlock();
		super.setValues(value, extent, min, max);
		super.setEnabled(enabled);
	}
	
	protected class CalendarTableScrollBarModel extends DefaultBoundedRangeModel {

		private static final long serialVersionUID = 5697816306146275549L;
		/**
		 * Starts true, so a new bar accepts values until lock is called.
		 */
		private boolean unlocked;

		public CalendarTableScrollBarModel() {
			this.unlocked = true;
		}

		public void lock() {
			this.unlocked = false;
		}
		
		public void unlock() {
			this.unlocked = true;
		}
		
	    public void setRangeProperties(final int newValue, final int newExtent, final int newMin, int newMax,
	    		final boolean adjusting) {
	    	if(this.unlocked)
	    		super.setRangeProperties(newValue, newExtent, newMin, newMax, adjusting);
	    }

	    public void setExtent(final int newExtent) {
	    	if(this.unlocked)
	    		super.setExtent(newExtent);
	    }

	    public void setMaximum(final int newMax) {
	    	if(this.unlocked)
	    		super.setMaximum(newMax);
	    }

	    public void setMinimum(final int newMin) {
	    	if(this.unlocked)
	    		super.setMinimum(newMin);
	    }

	    public void setValue(final int newValue) {
	    	if(this.unlocked)
	    		super.setValue(newValue);
	    }
	    
	    public void setValueIsAdjusting(final boolean b) {
	    	if(this.unlocked)
	    		super.setValueIsAdjusting(b);
	    }

	}

}
