/*
 * Holds the display data for one list row: a string value, an optional tooltip, style flags for
 * bold, italic, light foreground, separator and draggable, and optional background and foreground
 * colors. Both constructors set every flag to false except draggable, which starts true, and leave
 * the tooltip and colors null. Fields change only through the setters, and a row marked as a
 * separator is never reported as draggable, whatever its own draggable flag says.
 */
package se.jaldenex.dynamic;

import java.awt.Color;

public class DynamicListItem
{

	
	private String value;
	private String toolTip;

	private boolean bold;
	private boolean italic;
	private boolean light;
	private boolean separator;
	private boolean dragable;
	
	private Color background;
	private Color foreground;
	
	
	
	public DynamicListItem(String name)
	{
		this.value = name;
		
		this.toolTip = null;
		this.bold = false;
		this.italic = false;
		this.light = false;
		this.separator = false;
		this.dragable = true;
		
		this.background = null;
		this.foreground = null;
	}
	
	
	public DynamicListItem()
	{
		this.value = null;
		
		this.toolTip = null;
		this.bold = false;
		this.italic = false;
		this.light = false;
		this.separator = false;
		this.dragable = true;
		
		this.background = null;
		this.foreground = null;
	}
	
	
	/**
	 * Clears only the value; the tooltip, flags and colors keep their current settings.
	 */
	public void free()
	{
		this.value = null;
	}
	
	
	public String getValue()
	{
		return this.value;
	}
	
	
	public void setValue(String name)
	{
		this.value = name;
	}
	
	
	public String getToolTip()
	{
		return this.toolTip;
	}
	
	
	/**
	 * An empty string is stored as null, so getToolTip returns either null or non-empty text and
	 * callers need only a null check.
	 */
	public void setToolTip(String toolTip)
	{
		if (toolTip != null && !toolTip.equals(""))
			this.toolTip = toolTip;
		else
			this.toolTip = null;
	}
	
	
	public boolean isBold()
	{
		return this.bold;
	}
	
	
	public void setIsBold(boolean bold)
	{
		this.bold = bold;
	}
	
	
	public boolean isItalic()
	{
		return this.italic;
	}
	
	
	public void setIsItalic(boolean italic)
	{
		this.italic = italic;
	}
	
	
	public boolean isLightForeground()
	{
		return this.light;
	}
	
	
	public void setIsLightForeground(boolean light)
	{
		this.light = light;
	}
	
	
	public boolean isSeparator()
	{
		return this.separator;
	}
	
	
	public void setIsSeparator(boolean separator)
	{
		this.separator = separator;
	}
	
	
	/**
	 * The separator flag overrides the stored flag: dragable true with separator true gives false.
	 */
	public boolean isDragable()
	{
		return (this.dragable && !this.separator);
	}
	
	
	public void setIsDragable(boolean dragable)
	{
		this.dragable = dragable;
	}
	
	
	public Color getBackground()
	{
		return this.background;
	}
	
	
	public void setBackground(Color background)
	{
		this.background = background;
	}
	
	
	public Color getForeground()
	{
		return this.foreground;
	}
	
	
	public void setForeground(Color foreground)
	{
		this.foreground = foreground;
	}
	
	
}
