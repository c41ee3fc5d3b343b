package se.jaldenex.window.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class GhostGlassPaneLimit
{
	private final Component										parent;
	private final Component										limitComponent;
	private final Rectangle										limitRectangle;
	
	/**
	 * Limit instance that limit the drag and drop function of the ghost glass pane. The limit is a rectangle in the glass pane.
	 * @param parent_ The parent of the glass pane/limit this glass pane is used on
	 * @param limit The limit rectangle
	 */
	public GhostGlassPaneLimit(Component parent_, Rectangle limit)
	{
		this.parent =parent_;
		this.limitRectangle =limit;
		this.limitComponent =null;
	}

	/**
	 * Limit instance that limit the drag and drop function of the ghost glass pane. The limit is a component  in the glass pane.
	 * @param parent_ The parent of the glass pane/limit this glass pane is used on
	 * @param component The limit component
	 */
	public GhostGlassPaneLimit(Component parent_, Component component)
	{
		this.parent =parent_;
		this.limitRectangle =null;
		this.limitComponent =component;
	}
	
	public Component getParentComponent()
	{
		return this.parent;
	}

	public Rectangle getLimitRectangle()
	{
		return this.limitRectangle;
	}

	public Component getLimitComponent()
	{
		return this.limitComponent;
	}
	
	public boolean adjust(final Component myParent, final Point point, Rectangle view)
    {
    	Rectangle limitRect;
    	if (this.limitRectangle !=null)
    	{
    		limitRect =this.limitRectangle;
    	}
    	else
    	{
    		limitRect =this.limitComponent.getBounds();
    	}
    	
    	if (limitRect.contains(SwingUtilities.convertPoint(myParent, point.x, point.y, this.parent)) ==false)
    	{
    		return false;
    	}
    	Point viewPos =SwingUtilities.convertPoint(myParent, view.x, view.y, this.parent);
    	int x =viewPos.x;
    	int y =viewPos.y;
    	int width =view.width;
    	int height =view.height;
    	
    	if (width >limitRect.width)
    	{
    		width =limitRect.width;
    	}
    	if (height >limitRect.height)
    	{
    		height =limitRect.height;
    	}
    	
    	if (x <limitRect.x)
    	{
    		x =limitRect.x;
    	}
    	else if ((x +width) >(limitRect.x +limitRect.width))
    	{
    		x =limitRect.x +limitRect.width -width;
    	}
    	
    	if (y <limitRect.y)
    	{
    		y =limitRect.y;
    	}
    	else if ((y +height) >(limitRect.y +limitRect.height))
    	{
    		y =limitRect.y +limitRect.height -height;
    	}
    	
    	view.x =view.x +(x -viewPos.x);
    	view.y =view.y +(y -viewPos.y);
    	view.width =width;
    	view.height =height;
		return true;
    }

	public void free()
	{
	}

	@Override
	protected void finalize() throws Throwable
	{
		this.free();
		super.finalize();
	}
}
