package se.jaldenex.preferences.mouse;

import java.awt.Point;

public interface MousePrefs {

	/** @return	Single click delay in milliseconds */
	public int getSingleClickDelay();
	
	/** @return	Double click delay in milliseconds */
	public int getDoubleClickDelay();
	
	/** @return	Minimum number of pixels for drag event */
	public int getMinimumDragDistance();
	
	/** @return	Scroll update timeout in millisecond */
	public int getScrollUpdateTimeout();
	
	/** @return ToolTip initial delay in milliseconds */
	public int getToolTipInitialDelay();
	
	/** @return ToolTip dismiss delay in milliseconds */
	public int getToolTipDismissDelay();

	/** @return ToolTip reshow delay in milliseconds */
	public int getToolTipReshowDelay();
	
	/** @return ToolTip reshow submit delay in milliseconds */
	public int getToolTipReshowSubmitDelay();
	
	/** @return ToolTip Offset */
	public Point getToolTipOffset();
	
}
