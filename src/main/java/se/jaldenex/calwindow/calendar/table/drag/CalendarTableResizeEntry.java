package se.jaldenex.calwindow.calendar.table.drag;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.jaldenex.calwindow.calendar.table.CalendarTableCurrEntry;
import se.jaldenex.calwindow.calendar.table.CalendarTableEntryPaint;
import se.jaldenex.calwindow.calendar.table.CalendarTableEntryProperties;
import se.jaldenex.calwindow.calendar.table.CalendarTableGridLine;
import se.jaldenex.calwindow.calendar.table.CalendarTableModel;

/**
 * Drag object that previews resizing a run of entries. From a start point at one end of the
 * entries to the pointer, it paints one translucent piece per grid column or row that the span
 * crosses.
 */
public class CalendarTableResizeEntry
implements CalendarTableDragObject
{
	private CalendarTableModel model;
	
	private final ArrayList<CalendarTableCurrEntry> entries;

	/**
	 * Complete table area
	 */
	private Rectangle bounds;
	
	/**
	 * The position where the drag started
	 */
	private Point startPoint;
	
	/**
	 * The current position to where the objects can be resized (in middle or end of drawing); null if dragged outside bounds
	 */
	private Point currentPoint;
	
	/**
	 * True if objects(s) starts at beginning of day/timespan/group
	 */
	private boolean first;
	
	/**
	 * True if objects(s) ends at end of day/timespan/group
	 */
	private boolean last;

	/**
	 * True if the status of the last entry has no color
	 */
	private boolean bottomRightCorner;
	
	/**
	 * Kind of drag - left/right top/bottom
	 */
	private final int dragKind;

	/**
	 * Container if that indicates dragging (can be null)
	 */
	private final Container container;

	/**
	 * Cursor to set in container if container != null
	 */
	private final Cursor cursor;

	/** Color to paint */
	private static final Color COLOR
	= new Color(0x8c, 0x8c, 0x8c, 0x88);

	/** Color of the outline */
	private static final Color LINE_COLOR
	= Color.BLACK;
	
	private static final Color BORDER_LINE_COLOR
	= new Color(0xEB, 0x7D, 0x7D);

	public CalendarTableResizeEntry(final int dragKind, final List<CalendarTableCurrEntry> e)
	{
		this(dragKind, e, null);
	}

	public CalendarTableResizeEntry(final int dragKind, final List<CalendarTableCurrEntry> e, final Container container)
	{
		this.dragKind = dragKind;
		model = null;
		// Later changes to the caller's list do not affect which entries are resized.
		this.entries = new ArrayList<CalendarTableCurrEntry>(e); // shallow copy entries
		this.container = container;
		startPoint = new Point(0, 0);
		currentPoint = null;
		// Cursor follows the kind: 1 north, 2 west, 3 south, anything else east. No cursor is
		// chosen without a container.
		if (this.container == null)
		cursor = null;
		else
		if (this.dragKind==1)
		cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		else
		if (this.dragKind==2)
		cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
		else
		if (this.dragKind==3)
		cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		else
		cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		init();
	}

	public void setModel(final CalendarTableModel model)
	{
		this.model = model;
		final int canvasWidth = this.model.getCanvasWidth();
		final int canvasHeight = this.model.getCanvasHeight();
		final Insets insets = this.model.getContentInsets();
		// Canvas minus content insets; for example, 800x600 with insets of 20 on each side gives
		// (20, 20, 760, 560).
		bounds = new Rectangle(insets.left, insets.top, canvasWidth-insets.left-insets.right, canvasHeight-insets.top-insets.bottom);
		// The start point depends on bounds, so it is recomputed for each model.
		init();
	}

	public void setPoint(Point point)
	{
		// Unlike updatePoint, the point is stored without a bounds check, and null is kept.
		currentPoint = point;
		init();
	}

	private void init()
	{
		// The constructor's call always returns here, since no model and no bounds exist yet.
		if (entries.size()==0 || model==null)
		return;
		first = entries.get(0).isFirst();
		last = entries.get(entries.size()-1).isLast();

		// Entries whose status has no color
		bottomRightCorner= CalendarTableEntryProperties.getColorForStatus(entries.get(entries.size()-1).getStatus()) == null;

		// Entry positions are offsets within the table area, so bounds.x and bounds.y are added.
		if (dragKind == 1)
		{
			// Kind 1 anchors at the bottom-right corner of the last entry, 2 pixels inside its
			// right edge.
			final CalendarTableCurrEntry lastcte = entries.get(entries.size()-1); 
			// Start drawing command by working from last cte to find start
			startPoint.x = bounds.x + lastcte.getLeft() + lastcte.getWidth()-2;
			startPoint.y = bounds.y + lastcte.getTop()  + lastcte.getHeight();
		}
		else
		if (dragKind == 3)
		{
			// Kind 3 anchors at the top-left corner of the first entry.
			final CalendarTableCurrEntry lastcte = entries.get(0); 
			// Start drawing command by working from first cte to find start
			startPoint.x = bounds.x + lastcte.getLeft();
			startPoint.y = bounds.y + lastcte.getTop();
		}
		else
		if (dragKind == 2)
		{
			// Kind 2 anchors at the bottom-right corner of the last entry, 2 pixels above its
			// bottom edge.
			final CalendarTableCurrEntry lastcte = entries.get(entries.size()-1); 
			// Start drawing command by working from last cte to find end
			startPoint.y = bounds.y + lastcte.getTop()  + lastcte.getHeight()-2;
			startPoint.x = bounds.x + lastcte.getLeft() + lastcte.getWidth();
		}
		else 
		{
			// Any other kind anchors at the top-left corner of the first entry.
			final CalendarTableCurrEntry lastcte = entries.get(0); 
			// Start drawing command by working from first cte to find start
			startPoint.y = bounds.y + lastcte.getTop();
			startPoint.x = bounds.x + lastcte.getLeft();
		}
	}

	public void updatePoint(Point point)
	{
		// A point outside the table area clears currentPoint, which makes getDrawAreas return null
		// and hides the preview.
		if (point != null && bounds.contains(point))
		currentPoint = point;
		else
		currentPoint = null;
	}

	public Image getDragImage()
	{
		return null;
	}

	public Point getDragOffset()
	{
		return null;
	}

	/**
	 * Returns the grid strips the span crosses (columns for kinds 1 and 3, rows otherwise), or
	 * null when nothing may be drawn or the drag goes the wrong way.
	 */
	private Rectangle[] getDrawAreas()
	{
		if (entries.size()==0
			|| model==null
			|| currentPoint == null)
		return null;

		LinkedList<Rectangle> list = new LinkedList<Rectangle>();
		if (dragKind == 1 || dragKind == 3)
		{ // N-S resize

			// Check valid drag
			if (dragKind == 1)
			{
				// Kind 1 starts at the end of the last entry, so the pointer may not move right of
				// startPoint; kind 3 starts at the first entry, so it may not move left of it.
				if (currentPoint.x > startPoint.x)
				return null;
			}
			else
			{
				if (currentPoint.x < startPoint.x)
				return null;
			}

			// Calculate effective area to cover with current
			int fromPoint;
			int toPoint;

			if (startPoint.x > currentPoint.x)
			{ // startPoint is to the right of currentPoint
				fromPoint = currentPoint.x;
				toPoint = startPoint.x;
			}
			else
			{ // startPoint is to the left of currentPoint
				fromPoint = startPoint.x;
				toPoint = currentPoint.x;
			}

			// Determine line coordinates of limits to draw area 
			CalendarTableGridLine gl, pgl = null;
			int currentLine = 0;
			int prevLine = 0;
			boolean isBlocked = false;
			for (Iterator<CalendarTableGridLine> iter = model.getGridTop().iterator(); iter.hasNext(); )
			{
				gl = iter.next();
				if (pgl == null)
				pgl = gl;
				else
				{
					prevLine = pgl.getX1();
					currentLine = gl.getX1();

					// Terminate any found areas if there exists a mustDoAll line going down from boss startline
					if (pgl.isBlocking() && startPoint.x > prevLine)
					{
						// Columns gathered before a blocking line left of the start point are
						// dropped, so only columns after that line can be previewed.
						list.clear(); // Drop all areas found!
						isBlocked = true;
					}
							
					// If fromPoint/toPoint covers area then add this area 
					if (currentLine > fromPoint && prevLine <= toPoint)
					{
						// A column is kept when it overlaps the closed range fromPoint..toPoint.
						// For example, lines at 0, 100, 200, 300 with fromPoint 150 and toPoint
						// 250 keep 100-200 and 200-300 but not 0-100. bounds.height+1 also covers
						// the row at bounds.y+bounds.height.
						list.add(new Rectangle(prevLine, bounds.y, currentLine - prevLine, bounds.height+1));

						// Stop searching at a blocking line past the start point
						if (gl.isBlocking() && isBlocked && startPoint.x > currentLine)
						{
							// pgl must be the stopping line so the tail check below sees a
							// blocking line and adds no tail area.
							pgl = gl;
							break;
						}
						else
						pgl = gl;
					}
					else
					pgl = gl;
				}
			} // end for canvasLines.iterator

			// Add in last area: from last pgl to end if visible
			if (pgl != null && !(isBlocked && pgl.isBlocking()))
			{
				// Reached only if the loop did not stop at a blocking line: the strip from the
				// last grid line to the right edge of bounds.
				prevLine = pgl.getX1(); // get new beginning of line
				if (bounds.x+bounds.width > fromPoint && prevLine <= toPoint)
				list.add(new Rectangle(prevLine, bounds.y, bounds.x+bounds.width - prevLine, bounds.height+1));
			}

			// Drop area if dragged the wrong way
			if (list.size() == 1)
			{
				// With a single column the vertical direction must also fit the kind: kind 1 may
				// not go below the start, kind 3 may not go above it.
				if (dragKind == 1)
				{
					if (currentPoint.y > startPoint.y)
					return null;
				}
				else
				{
					if (currentPoint.y < startPoint.y)
					return null;
				}
			}
		}
		else
		{ // W-E resize

			// Check valid drag
			if (dragKind == 2)
			{
				if (currentPoint.y > startPoint.y)
				return null;
			}
			else
			{
				if (currentPoint.y < startPoint.y)
				return null;
			}

			// Calculate effective area to cover with current
			int fromPoint;
			int toPoint;

			if (startPoint.y > currentPoint.y)
			{ // startPoint is below currentPoint
				fromPoint = currentPoint.y;
				toPoint = startPoint.y;
			}
			else
			{ // startPoint is above currentPoint
				fromPoint = startPoint.y;
				toPoint = currentPoint.y;
			}

			// Determine line coordinates of limits to draw area 
			CalendarTableGridLine gl, pgl = null;
			int currentLine = 0;
			int prevLine = 0;
			boolean isBlocked = false;
			// Rows from getGridLeft, using y coordinates, with the same blocking and tail rules as
			// the columns.
			for (Iterator<CalendarTableGridLine> iter = model.getGridLeft().iterator(); iter.hasNext(); )
			{
				gl = iter.next();
				if (pgl == null)
				pgl = gl;
				else
				{
					prevLine = pgl.getY1();
					currentLine = gl.getY1();

					// Terminate any found areas if there exists a mustDoAll line going down from boss startline
					if (pgl.isBlocking() && startPoint.y > prevLine)
					{
						list.clear(); // Drop all areas found!
						isBlocked = true;
					}
							
					// If fromPoint/toPoint covers area then add this area 
					if (currentLine > fromPoint && prevLine <= toPoint)
					{
						list.add(new Rectangle(bounds.x, prevLine, bounds.width+1, currentLine - prevLine));

						// Stop searching at a blocking line past the start point
						if (gl.isBlocking() && isBlocked && startPoint.y > currentLine)
						{
							pgl = gl;
							break;
						}
						else
						pgl = gl;
					}
					else
					pgl = gl;
				}
			} // end for canvasLines.iterator

			// Add in last: from last pgl to end
			if (pgl != null && !(isBlocked && pgl.isBlocking()))
			{
				prevLine = pgl.getY1(); // get new beginning of line
				if (bounds.y+bounds.height > fromPoint && prevLine <= toPoint)
				list.add(new Rectangle(bounds.x, prevLine, bounds.width+1, bounds.y+bounds.height - prevLine));
			}

			// Drop area if dragged the wrong way
			if (list.size() == 1)
			{
				if (dragKind == 2)
				{
					if (currentPoint.x > startPoint.x)
					return null;
				}
				else
				{
					if (currentPoint.x < startPoint.x)
					return null;
				}
			}
		}

		// May be empty when no strip overlaps; drawObject treats that like null.
		return list.toArray(new Rectangle[0]);
	}

	public void drawObject(Graphics2D g, Rectangle clip)
	{
		final Rectangle[] drawArr = getDrawAreas();
		if (drawArr == null || drawArr.length == 0)
		return;
		
		// Layout follows the model's direction, not dragKind.
		if (model.isEntryDragDirectionVertical())
		{ //N-S resize in drawing order
			if (drawArr.length == 1)
			{ // Start bin, end bin
				int startDraw, endDraw;
				if (startPoint.y < currentPoint.y)
				{ // beginning at the top
					updateCursor();
					startDraw = startPoint.y;
					endDraw  = currentPoint.y;
				}
				else
				{ // beginning at the bottom
					updateCursor();
					startDraw = currentPoint.y;
					endDraw = startPoint.y;
				}

				// Marker lines cross the whole clip at both ends of the span.
				if (clip != null)
				{ // Clip border line needs to be always visible
					g.setColor(BORDER_LINE_COLOR);
					g.drawLine(clip.x, startDraw, clip.x+clip.width-1, startDraw);
					g.drawLine(clip.x, endDraw,   clip.x+clip.width-1, endDraw);
				}

				CalendarTableEntryPaint.drawRect(g, LINE_COLOR, drawArr[0].x, startDraw, drawArr[0].width+1, endDraw-startDraw+1, true, first, last, bottomRightCorner);
				CalendarTableEntryPaint.fillRect(g, COLOR,      drawArr[0].x, startDraw, drawArr[0].width+1, endDraw-startDraw+1, true, first, last, bottomRightCorner);
			}
			else
			{ // Start bin, middle bin, end bin
				int startDraw, nextTop;
				int endDraw = 0;
				// With several columns the order is decided by x: a pointer at or right of the
				// start makes the start's y begin the span.
				if (startPoint.x <= currentPoint.x)
				{ // beginning at the top
					updateCursor();
					startDraw = startPoint.y;
					endDraw  = currentPoint.y;
				}
				else
				{ // beginning at the bottom
					updateCursor();
					startDraw = currentPoint.y;
					endDraw = startPoint.y;
				}

				if (clip != null)
				{ // Clip border line needs to be always visible
					g.setColor(BORDER_LINE_COLOR);
					g.drawLine(clip.x, startDraw, clip.x+clip.width-1, startDraw);
					g.drawLine(clip.x, endDraw,   clip.x+clip.width-1, endDraw);
				}
			
				for (int i=0; i<drawArr.length; i++) // for x areas generate distinct drawables
				{
					if (i == 0)
					nextTop = startDraw;
					else
					nextTop = drawArr[i].y;
					// Piece heights: the first runs from startDraw to the bottom of its column (y
					// + height - nextTop), middle pieces fill their column because nextTop equals
					// y, and the last stops at endDraw inclusive. Only the first piece gets first
					// and only the last gets last, so that end styling appears only at the two
					// ends of the span.
					CalendarTableEntryPaint.drawRect(g, LINE_COLOR, drawArr[i].x, nextTop, drawArr[i].width+1,
							(i != drawArr.length-1 ? (drawArr[i].height - nextTop + drawArr[i].y)
							: (endDraw - nextTop + 1)), true, i == 0 ? first : false, i == drawArr.length-1 ? last : false, bottomRightCorner);
					CalendarTableEntryPaint.fillRect(g, COLOR,      drawArr[i].x, nextTop, drawArr[i].width+1,
							(i != drawArr.length-1 ? (drawArr[i].height - nextTop + drawArr[i].y)
							: (endDraw - nextTop + 1)), true, i == 0 ? first : false, i == drawArr.length-1 ? last : false, bottomRightCorner);
				}

			}
		}
		else
		{ //W-E resize in drawing order
			if (drawArr.length == 1)
			{ // Start bin, end bin
				int startDraw, endDraw;
				if (startPoint.x <= currentPoint.x)
				{ // beginning at the left
					updateCursor();
					startDraw = startPoint.x;
					endDraw  = currentPoint.x;
				}
				else
				{ // beginning at the right
					updateCursor();
					startDraw = currentPoint.x;
					endDraw = startPoint.x;
				}

				if (clip != null)
				{ // Clip border line needs to be always visible
					g.setColor(BORDER_LINE_COLOR);
					g.drawLine(startDraw, clip.y, startDraw, clip.y+clip.height-1);
					g.drawLine(endDraw,   clip.y, endDraw, clip.y+clip.height-1);
				}

				CalendarTableEntryPaint.drawRect(g, LINE_COLOR, startDraw, drawArr[0].y, endDraw-startDraw+1, drawArr[0].height+1, false, first, last, bottomRightCorner);
				CalendarTableEntryPaint.fillRect(g, COLOR,      startDraw, drawArr[0].y, endDraw-startDraw+1, drawArr[0].height+1, false, first, last, bottomRightCorner);
			}
			else
			{ // Start bin, middle bin, end bin
				int startDraw, nextLeft;
				int endDraw = 0;
				if (startPoint.y <= currentPoint.y)
				{ // beginning at the top
					updateCursor();
					startDraw = startPoint.x;
					endDraw  = currentPoint.x;
				}
				else
				{ // beginning at the bottom
					updateCursor();
					startDraw = currentPoint.x;
					endDraw = startPoint.x;
				}

				if (clip != null)
				{ // Clip border line needs to be always visible
					g.setColor(BORDER_LINE_COLOR);
					g.drawLine(startDraw, clip.y, startDraw, clip.y+clip.height-1);
					g.drawLine(endDraw, clip.y, endDraw, clip.y+clip.height-1);
				}
				
				for (int i=0; i<drawArr.length; i++) // for x areas generate distinct drawables
				{
					if (i == 0)
					nextLeft = startDraw;
					else
					nextLeft = drawArr[i].x;
					// Same split along x: the first piece runs from startDraw to its row's right
					// edge, middle rows are full width, and the last ends at endDraw inclusive.
					CalendarTableEntryPaint.drawRect(g, LINE_COLOR, nextLeft, drawArr[i].y, 
							(i != drawArr.length-1 ? (drawArr[i].width - nextLeft + drawArr[i].x)
							: (endDraw - nextLeft + 1)), drawArr[i].height+1, false, i == 0 ? first : false, i == drawArr.length-1 ? last : false, bottomRightCorner);
					CalendarTableEntryPaint.fillRect(g, COLOR,      nextLeft, drawArr[i].y, 
							(i != drawArr.length-1 ? (drawArr[i].width - nextLeft + drawArr[i].x)
							: (endDraw - nextLeft + 1)), drawArr[i].height+1, false, i == 0 ? first : false, i == drawArr.length-1 ? last : false, bottomRightCorner);

				}
			}
		}
	}

	/**
	 * Updates the cursor in the container if any.
	 */
	private void updateCursor()
	{
		// The cursor is set only while a preview is painted, and only when a container was given.
		if (container != null && cursor !=null)
		container.setCursor(cursor);
		return;
	}
	
	public boolean showCurrentEntry()
	{
		return true;
	}

	public Rectangle getBounds()
	{
		return null;
	}
}
