/*
 * Holds the state of one calendar table area, filled in from XML nodes and read back through
 * getters by the painting and interaction code. updateArea applies the pending canvas size and
 * parses the node into header insets, images, background colours, spotlight rectangles, grid
 * lines, header cells, scroll state, entries and availability regions. It raises the modified
 * flags that readers check and later clear with the reset and set-updated methods. A spotlight
 * fade runs on a timer that calls actionPerformed; each tick moves an index into precomputed
 * colour tables and asks the controller to repaint, until the spotlight is removed.
 * setNewCanvasSize takes effect only at the next updateArea, and after free the model must not be
 * updated again.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;

import se.jaldenex.general.TimeEditTimer;
import se.jaldenex.xml.XMLNode;

public class CalendarTableModel implements ActionListener {
	
	private static final int SPOTLIGHT_FADE_TIMER = 50;
	private static final int SPOTLIGHT_FADE_INITIAL_STEPS = 10;
	/**
	 * Length of each fade colour table, and so the number of timer ticks before a fading spotlight
	 * is removed.
	 */
	private static final int SPOTLIGHT_FADE_FADE_STEPS = 20;
	
	/**
	 * Spotlight shape codes returned by getSpotlightKind; updateArea picks one from substrings of
	 * the spotlight_kind attribute.
	 */
	public static final int SPOTLIGHT_CIRCLE = 0;
	public static final int SPOTLIGHT_RECTANGLE = 1;
	public static final int SPOTLIGHT_ELLIPSE = 2;
	public static final int SPOTLIGHT_CIRCLE_SHARP = 3;
	public static final int SPOTLIGHT_RECTANGLE_SHARP = 4;
	public static final int SPOTLIGHT_ELLIPSE_SHARP = 5;
	
	private static final Color CALENDAR_BACKGROUND_COLOR = new Color(243, 243, 243);
	private static final Color CALENDAR_BACKGROUND_COLOR_TOP = new Color(255, 255, 255);
	private static final Color CALENDAR_BACKGROUND_COLOR_BOTTOM = new Color(255, 255, 255);
	private static final int CALENDAR_BACKGROUND_COLOR_PERCENT = 80;
	
	private static final Color HEADER_BACKGROUND_COLOR_TOP = new Color(209, 209, 209);
	private static final Color HEADER_BACKGROUND_COLOR_BOTTOM = new Color(250, 250, 250);
	private static final int HEADER_BACKGROUND_COLOR_PERCENT = 80;
	
	private static final Color CALENDAR_BLUR_COLOR = new Color(0, 0, 0, 64);
	
	private static final Color CALENDAR_SPOTLIGHT_FOREGROUND_COLOR = new Color(0, 0, 0, 0);
	private static final Color CALENDAR_SPOTLIGHT_BACKGROUND_COLOR = new Color(0, 0, 0, 64);
	/**
	 * Fixed values returned unchanged by the two spotlight distance getters.
	 */
	private static final short CALENDAR_SPOTLIGHT_COLOR_DISTANCE_PERCENT = 0;
	private static final short CALENDAR_SPOTLIGHT_COLOR_DISTANCE_PIXELS = 15;
	
	private static final Color HEADER_BACKGROUND_LINE_COLOR = new Color(221, 221, 221);
	
	// Is calculated with the above colors (if modified)
	private static Color[] SPOTLIGHT_FADE_BACKGROUNDS = generateColors(CalendarTableModel.SPOTLIGHT_FADE_FADE_STEPS, 
			CalendarTableModel.CALENDAR_SPOTLIGHT_BACKGROUND_COLOR, new Color(CalendarTableModel.CALENDAR_SPOTLIGHT_BACKGROUND_COLOR.getRed(), CalendarTableModel.CALENDAR_SPOTLIGHT_BACKGROUND_COLOR.getGreen(), CalendarTableModel.CALENDAR_SPOTLIGHT_BACKGROUND_COLOR.getBlue(), 0));
	/**
	 * Both fade tables come from generateColors with twenty steps, each running from a spotlight
	 * colour to the same RGB with alpha 0. For the background, alpha 64 falls to 0; step 10 gets
	 * 64*9/19 = 30 after integer division. The foreground start already has alpha 0 and so equals
	 * its end, which makes every entry of its table the same transparent colour.
	 */
	private static Color[] SPOTLIGHT_FADE_FOREGROUNDS = generateColors(CalendarTableModel.SPOTLIGHT_FADE_FADE_STEPS, 
			CalendarTableModel.CALENDAR_SPOTLIGHT_FOREGROUND_COLOR, new Color(CalendarTableModel.CALENDAR_SPOTLIGHT_FOREGROUND_COLOR.getRed(), CalendarTableModel.CALENDAR_SPOTLIGHT_FOREGROUND_COLOR.getGreen(), CalendarTableModel.CALENDAR_SPOTLIGHT_FOREGROUND_COLOR.getBlue(), 0));
	
	/**
	 * Drag handle codes used as indexes into allowedEntryDrags; ENTRY_DRAG_NONE is -1 and so is
	 * never a valid index.
	 */
	public static final int ENTRY_DRAG_NONE = -1;
	public static final int ENTRY_DRAG_CENTER = 0;
	public static final int ENTRY_DRAG_NORTH = 1;
	public static final int ENTRY_DRAG_WEST = 2;
	public static final int ENTRY_DRAG_SOUTH = 3;
	public static final int ENTRY_DRAG_EAST = 4;
	
	private CalendarTableEntryProperties entryProperties;
	/**
	 * One flag per handle code from ENTRY_DRAG_CENTER to ENTRY_DRAG_EAST, filled in by
	 * setEntryDragDirection.
	 */
	private boolean[] allowedEntryDrags;
	
	private final String id;
	
	/**
	 * Font tables indexed by reservationFontSize from 0 to 5; the default index 5 selects sizes 9
	 * and 11.
	 */
	private static final Font[] RESERVATION_FONTS = {new Font("dialog", Font.PLAIN, 6), new Font("dialog", Font.PLAIN, 7), new Font("dialog", Font.PLAIN, 7), new Font("dialog", Font.PLAIN, 7), new Font("dialog", Font.PLAIN, 8), new Font("dialog", Font.PLAIN, 9)};
	private static final Font[] RESERVATION_LARGE_FONTS = {new Font("dialog", Font.PLAIN, 6), new Font("dialog", Font.PLAIN, 7), new Font("dialog", Font.PLAIN, 8), new Font("dialog", Font.PLAIN, 9), new Font("dialog", Font.PLAIN, 10), new Font("dialog", Font.PLAIN, 11)};
	private static final int DEFAULT_RESERVATION_FONT_SIZE = 5;
	
	private static final Color BG_TEXT_COLOR = new Color(255, 204, 204);
	private static final Font BG_TEXT_FONT = new Font("helvetica", Font.PLAIN, 100);
	private static final Font BG_TEXT_FONT_SMALL = new Font("helvetica", Font.PLAIN, 60);
	
	/**
	 * Recomputed from the smallest entry extent when updateArea receives content, and reset to the
	 * default on every update.
	 */
	private int reservationFontSize = DEFAULT_RESERVATION_FONT_SIZE;
	
	/**
	 * Final and null, so getReservationShadowColor returns null.
	 */
	private final Color shadowColor = null;
	
	/**
	 * Area bounds, changed by updatePosition and by updateArea, which compares the old and new
	 * values to build its return value.
	 */
	private int top;
	private int left;
	private int width;
	private int height;
	
	/**
	 * The pending size from setNewCanvasSize is copied into canvasWidth/canvasHeight only when
	 * updateArea runs, so the getters report the old size until then.
	 */
	private int newCanvasWidth;
	private int newCanvasHeight;
	private int canvasWidth;
	private int canvasHeight;
	
	private boolean acceptDrop = true;
	
	/**
	 * Header sizes. updateArea subtracts top and left from header, entry and availability
	 * coordinates, so these coordinates are relative to the content area.
	 */
	private Insets contentInsets;
	
	private final ArrayList<CalendarTableEntry> entries = new ArrayList<>();
	
	/**
	 * Kept ordered by a comparator built with true for the top grid and false for the left grid; a
	 * line that compares equal to one already stored is handled by the DUPLICATE_REPLACE policy.
	 */
	private final DistinctSortedList<CalendarTableGridLine> gridTop = new DistinctSortedList<CalendarTableGridLine>(new CalendarTableGridLine.CalendarTableGridLineComparator(true), DistinctSortedList.DUPLICATE_REPLACE);
	private final DistinctSortedList<CalendarTableGridLine> gridLeft = new DistinctSortedList<CalendarTableGridLine>(new CalendarTableGridLine.CalendarTableGridLineComparator(false), DistinctSortedList.DUPLICATE_REPLACE);
	
	private final ArrayList<CalendarTableHeader> topHeader = new ArrayList<>();
	private final ArrayList<CalendarTableHeader> leftHeader = new ArrayList<>();
	
	private final ArrayList<CalendarTableScroll> verticalScrolls = new ArrayList<>();
	private final ArrayList<CalendarTableScroll> horizontalScrolls = new ArrayList<>();
	
	/**
	 * The has* flags are set by availability nodes that carry no rectangle; the public has methods
	 * also report true when the matching list is non-empty.
	 */
	private boolean hasAvailabilityBeforeground = false;
	private boolean hasAvailabilityForeground = false;
	private boolean hasAvailabilityBackground = false;
	private final ArrayList<CalendarTableAvailability> availabilityBeforeground = new ArrayList<>();
	private final ArrayList<CalendarTableAvailability> availabilityForeground = new ArrayList<>();
	private final ArrayList<CalendarTableAvailability> availabilityBackground = new ArrayList<>();
	
	/**
	 * Start as true, so the first reader treats the scrolls as new.
	 */
	private boolean verticalScrollsModified = true;
	private boolean horizontalScrollsModified = true;
	
	private boolean hasHorizontalScrollbars;
	private boolean hasVerticalScrollbars;
	
	/**
	 * The entries of the current parse that are CalendarTableCurrEntry instances; these are the
	 * same objects that are held in entries.
	 */
	private final ArrayList<CalendarTableCurrEntry> currentEntries;
	
	/**
	 * Dirty flags: updateArea raises them and the painting side clears them through the reset
	 * methods.
	 */
	private boolean isCalendarModified;
	private boolean isHeaderModified;
	private boolean isVerticalHeaderModified;
	private boolean isHorizontalHeaderModified;
	
	/**
	 * Names of the last applied images. Because they start as "", an empty attribute on the first
	 * update changes nothing.
	 */
	private String backgroundImageName;
	private String topLeftImageName;
	private Image backgroundImage;
	private Image backgroundText;
	private Image topLeftImage;
	private Image defaultBackgroundImage;
	private Image defaultTopLeftImage;
	
	/**
	 * Null until the first updateArea, which sets both; until then the getters fall back to
	 * CALENDAR_BACKGROUND_COLOR.
	 */
	private Color calendarBackgroundColorTop;
	private Color calendarBackgroundColorBottom;
	
	private CalendarTable controller;
	
	/**
	 * True when entries run vertically, which enables the north and south drag handles; false
	 * enables west and east.
	 */
	private boolean normalDirection;
	
	/**
	 * Text waiting to be reported by getTableModelEvent; null means nothing is pending.
	 */
	private String currEntryText;
	private int currEntryTextLength;
	
	/**
	 * Null when no spotlight is shown; otherwise the non-zero rectangles parsed from the spotlight
	 * attribute.
	 */
	private ArrayList<Rectangle> spotlightAreas;
	private int spotlightKind;
	private boolean spotlightFade;
	private TimeEditTimer spotlightFadeTimer;
	/**
	 * Position in the fade colour tables, reset to 0 when a fade starts and advanced by each timer
	 * tick.
	 */
	private int spotlightFadeIndex;
	
	private final AtomicBoolean editable;
	private final AtomicBoolean bookable;
	
	private boolean hasEntryToolTip;
	
	private Image currEntryImage;
	
	/**
	 * The insets are copied into a new object, because updateArea later writes header sizes into
	 * them and must not touch the caller's instance. Every modified flag starts as true, so the
	 * first paint redraws everything. allowedEntryDrags must be allocated before the closing
	 * setEntryDragDirection call fills it. The controller must be non-null, since its top-left
	 * icon is read here.
	 */
	public CalendarTableModel(CalendarTable controller, String id, int top, int left, int width, int height, Insets contentInsets, boolean hasHorizontalScrollbars, boolean hasVerticalScrollbars, boolean hasEntryToolTip)
	{
		this.controller = controller;
		
		this.id = id;
		this.top = top;
		this.left = left;
		this.width = width;
		this.height = height;
		
		this.newCanvasWidth = this.newCanvasHeight = this.canvasWidth = this.canvasHeight = 0;
		
		if(contentInsets != null)
		{
			this.contentInsets = new Insets(contentInsets.top, contentInsets.left, contentInsets.bottom, contentInsets.right);
		}
		else
		{
			this.contentInsets = new Insets(0, 0, 0, 0);
		}
		
		this.hasHorizontalScrollbars = hasHorizontalScrollbars;
		this.hasVerticalScrollbars = hasVerticalScrollbars;
		
		this.entryProperties = CalendarTableEntryProperties.getDefault();
		
		currentEntries = new ArrayList<>();
		
		currEntryText = null;
		currEntryTextLength = 20;
		currEntryImage = null;
		
		spotlightAreas = null;
		spotlightKind = SPOTLIGHT_CIRCLE;
		spotlightFade = false;
		
		// Created here but started only when updateArea sees a fading spotlight kind.
		spotlightFadeTimer = new TimeEditTimer(this, SPOTLIGHT_FADE_TIMER, 500);
		
		spotlightFadeIndex = 0;
		
		editable = new AtomicBoolean(true);
		bookable = new AtomicBoolean(true);
		
		allowedEntryDrags = new boolean[5];
		
		isCalendarModified = true;
		isHeaderModified = true;
		isVerticalHeaderModified = true;
		isHorizontalHeaderModified = true;
		
		this.hasEntryToolTip = hasEntryToolTip;
		
		backgroundImageName = "";
		topLeftImageName = "";
		
		ImageIcon imageIcon = this.controller.getTopLeftIcon();
		if(imageIcon != null)
		{
			defaultTopLeftImage = imageIcon.getImage();
		}
		else
		{
			defaultTopLeftImage = null;
		}
		
		defaultBackgroundImage = null;
		
		topLeftImage = defaultTopLeftImage;
		backgroundImage = defaultBackgroundImage;
		backgroundText = null;
		
		calendarBackgroundColorTop = null;
		calendarBackgroundColorBottom = null;
		
		this.setEntryDragDirection(true);
	}
	
	public void free()
	{
		// After this, controller, allowedEntryDrags and contentInsets are null, so updateArea, the
		// drag getters and timer repaints can no longer be used.
		controller = null;
		
		allowedEntryDrags = null;
		
		contentInsets = null;
		
		currentEntries.clear();
		
		defaultBackgroundImage = null;
		defaultTopLeftImage = null;
		backgroundImage = null;
		backgroundText = null;
		topLeftImage = null;
		
		clearEntries();
		clearGrid(gridTop);
		clearGrid(gridLeft);
		clearHeader(topHeader);
		clearHeader(leftHeader);
		clearScroll(verticalScrolls);
		clearScroll(horizontalScrolls);
	}
	
	public boolean isEditable()
	{
		return editable.get();
	}
	
	public boolean isBookable()
	{
		return bookable.get();
	}
	
	public void setCurrEntryText(final String currEntryText)
	{
		this.currEntryText = currEntryText;
	}
	
	public CalendarTableEntry setEntryToolTipText(final long id, final String toolTipText)
	{
		// Linear search; only the first entry with a matching id is changed and returned, and null
		// is returned when no entry has that id.
		for(CalendarTableEntry entry : entries)
		{
			if(entry.getId() == id)
			{
				entry.setToolTipText(toolTipText);
				return entry;
			}
		}
		
		return null;
	}
	
	public void clearCurrEntryText()
	{
		this.currEntryText = null;
	}
	
	public void setCurrEntryImage(final Image currEntryImage)
	{
		this.currEntryImage = currEntryImage;
	}
	
	public Image getCurrEntryImage()
	{
		return this.currEntryImage;
	}
	
	public int getCurrEntryTextLength()
	{
		return currEntryTextLength;
	}
	
	// Returns null if not updated
	public XMLNode getTableModelEvent()
	{
		// Builds a table element carrying the id attribute, with an area child that holds
		// curr_entry_text. The pending text is cleared afterwards, so each text is reported once
		// and a second call returns null until setCurrEntryText runs again.
		if(currEntryText == null)
		{
			return null;
		}
		XMLNode osurNode = new XMLNode("table");
		osurNode.addAttribute("id", id);
		osurNode.addChild("area").addChild("curr_entry_text", currEntryText);
		
		currEntryText = null;
		
		return osurNode;
	}
	
	private void clearEntries()
	{
		for(CalendarTableEntry e : entries)
		{
			e.free();
		}
		
		entries.clear();
	}
	
	private void clearGrid(final List<CalendarTableGridLine> g)
	{
		for(CalendarTableGridLine e : g)
		{
			e.free();
		}
		
		g.clear();
	}
	
	private void clearHeader(final ArrayList<CalendarTableHeader> list)
	{
		for(CalendarTableHeader h : list)
		{
			h.free();
		}
		
		list.clear();
	}
	
	private void clearScroll(final ArrayList<CalendarTableScroll> list)
	{
		for(CalendarTableScroll s : list)
		{
			s.free();
		}
		
		list.clear();
	}
	
	private void setEntryDragDirection(final boolean normalDirection)
	{
		// The centre handle stays allowed in both orientations; the flags for the opposite axis
		// are switched off.
		this.normalDirection = normalDirection;
		
		allowedEntryDrags[ENTRY_DRAG_CENTER] = true;
		allowedEntryDrags[ENTRY_DRAG_NORTH] = normalDirection;
		allowedEntryDrags[ENTRY_DRAG_WEST] = !normalDirection;
		allowedEntryDrags[ENTRY_DRAG_SOUTH] = normalDirection;
		allowedEntryDrags[ENTRY_DRAG_EAST] = !normalDirection;
	}
	
	public boolean isVerticalEntries()
	{
		return normalDirection;
	}
	
	public boolean isEntryDragDirectionVertical()
	{
		// Reads the north flag, which setEntryDragDirection keeps equal to normalDirection.
		return allowedEntryDrags[ENTRY_DRAG_NORTH];
	}
	
	public Insets getContentInsets()
	{
		return contentInsets;
	}
	
	public void updatePosition(final Rectangle r)
	{
		this.top = r.y;
		this.left = r.x;
		this.width = r.width;
		this.height = r.height;
	}
	
	public int getTop()
	{
		return top;
	}
	
	public int getLeft()
	{
		return left;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setNewCanvasSize(final int newWidth, final int newHeight)
	{
		this.newCanvasWidth = newWidth;
		this.newCanvasHeight = newHeight;
	}
	
	public int getCanvasWidth()
	{
		return canvasWidth;
	}
	
	public int getCanvasHeight()
	{
		return canvasHeight;
	}
	
	public Image getBackgroundImage()
	{
		return backgroundImage;
	}
	
	public Image getBackgroundText()
	{
		return backgroundText;
	}
	
	public Image getTopLeftImage()
	{
		return topLeftImage;
	}
	
	public void setValues(final CalendarTableViewModel mdl)
	{
		// The two false arguments are passed unchanged to the view model; the values sent are the
		// applied canvas size, not the pending one.
		mdl.update(this.canvasWidth, this.canvasHeight, this.contentInsets, false, false);
	}
	
	// Returns true if the position or size has changed
	public boolean updateArea(final XMLNode node, final String polite, final String priority)
	{
		// Every call marks the calendar modified, while the header flags are cleared and raised
		// again only when the node carries header-related parts.
		isCalendarModified = true;
		isHeaderModified = false;
		isVerticalHeaderModified = false;
		isHorizontalHeaderModified = false;
		
		boolean retVal = false;
		
		canvasWidth = newCanvasWidth;
		canvasHeight = newCanvasHeight;
		
		String tmp = node.getAttribute("editable");
		if(tmp != null)
		{
			// Any value other than "1" turns editing off; a missing attribute keeps the current
			// value.
			editable.set(tmp.equals("1"));
		}
		
		tmp = node.getAttribute("bookable");
		if(tmp != null)
		{
			this.bookable.set(tmp.equals("1"));
		}
		
		// The header insets are read first, because every header, entry and availability
		// coordinate parsed later subtracts them. A size that cannot be parsed is swallowed by the
		// catch and leaves the previous inset in place.
		XMLNode horizontal = node.findChild("header_area", "orientation", "top");
		try
		{
			if(horizontal != null && horizontal.hasAttribute("size"))
			{
				contentInsets.top = horizontal.getIntAttribute("size");
			}
		}
		catch(Exception e)
		{
		}
		XMLNode vertical = node.findChild("header_area", "orientation", "left");
		try
		{
			if(vertical != null && vertical.hasAttribute("size"))
			{
				contentInsets.left = vertical.getIntAttribute("size");
			}
		}
		catch(Exception e)
		{
		}
		
		if((tmp = node.getAttribute("bgimage")) != null)
		{
			// The image is reloaded only when the name changes. An empty name, or a name the
			// controller cannot resolve, falls back to the default image, which is null for the
			// background.
			if(!tmp.equals(backgroundImageName))
			{
				backgroundImageName = tmp;
				
				Image newImage = null;
				if(!tmp.equals(""))
				{
					newImage = controller.getImage(tmp);
				}
				
				if(newImage != null)
				{
					backgroundImage = newImage;
				}
				else
				{
					backgroundImage = defaultBackgroundImage;
				}
				
				isHeaderModified = true;
			}
		}
		
		if((tmp = node.getAttribute("bgtext")) != null)
		{
			// Re-rendered whenever the attribute is present, even if the text is unchanged; an
			// empty text yields a null image.
			backgroundText = renderBackgroundTextImage(tmp);
		}

		if((tmp = node.getAttribute("topleftimage")) != null)
		{
			if(!tmp.equals(topLeftImageName))
			{
				topLeftImageName = tmp;
				
				Image newImage = null;
				if(!tmp.equals(""))
				{
					newImage = controller.getImage(tmp);
				}
				
				if(newImage != null)
				{
					topLeftImage = newImage;
				}
				else
				{
					topLeftImage = defaultTopLeftImage;
				}
				
				isHeaderModified = true;
			}
		}
		
		tmp = node.getAttribute("bg_color_top");
		// Runs on the first call, while the colour is still null, or whenever the attribute is
		// present. The default is set first, then replaced only by a six-character hex value, for
		// example "FF8800" gives (255, 136, 0). A value that fails to decode leaves the default,
		// so after the first call this colour is never null.
		if((calendarBackgroundColorTop == null) || (tmp != null))
		{
			calendarBackgroundColorTop = CALENDAR_BACKGROUND_COLOR_TOP;
		
			try
			{
				if(tmp != null && tmp.length() == 6)
				{
					calendarBackgroundColorTop = Color.decode("0x" + tmp);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		tmp = node.getAttribute("bg_color_bottom");
		if((calendarBackgroundColorBottom == null) || (tmp != null))
		{
			calendarBackgroundColorBottom = CALENDAR_BACKGROUND_COLOR_BOTTOM;
		
			try
			{
				if(tmp != null && tmp.length() == 6)
				{
					calendarBackgroundColorBottom = Color.decode("0x" + tmp);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		if((tmp = node.getAttribute("entry_tool_tip")) != null)
		{
			// Any value other than "0" enables entry tooltips.
			this.hasEntryToolTip = !tmp.equals("0");
		}
		
		final int oldTop = this.top;
		// A missing attribute keeps the current value, so the return value is true only when the
		// node actually moves or resizes the area.
		this.top = node.getIntAttribute("top", this.top);
		final int oldLeft = this.left;
		this.left = node.getIntAttribute("left", this.left);
		final int oldWidth = this.width;
		this.width = node.getIntAttribute("width", this.width);
		final int oldHeight = this.height;
		this.height = node.getIntAttribute("height", this.height);
				
		if(oldTop != this.top || oldLeft != this.left || oldWidth != this.width || oldHeight != this.height)
		{
			retVal = true;
		}

		this.currEntryTextLength = node.getIntAttribute("curr_entry_text_length", this.currEntryTextLength);
				
		try
		{
			// A running fade is cancelled and its spotlight discarded on every update, whether or
			// not the node mentions a spotlight.
			if(spotlightFade)
			{
				spotlightFadeTimer.stop();
				spotlightAreas = null;
				spotlightFade = false;
			}
			
			if((tmp = node.getAttribute("spotlight")) != null)
			{
				// An empty value removes the spotlight. Otherwise the value is read as groups of
				// four integers x y width height, and an incomplete trailing group is ignored.
				// Given "10 20 30 40 0 0 0 0 5", 9/4 gives two groups, the zero rectangle is
				// skipped, "5" is dropped, and one rectangle remains. A number that fails to parse
				// stops the loop but keeps the rectangles already added.
				this.spotlightAreas = null;
				
				if(!tmp.equals(""))
				{
					this.spotlightAreas = new ArrayList<>();
	
					try
					{
						final Rectangle zeroRect = new Rectangle(0, 0, 0, 0);
						final String[] spotlight = tmp.split(" ");
						for(int i=0;i<spotlight.length/4;i++)
						{
							final Rectangle newSpotlightArea = new Rectangle(Integer.parseInt(spotlight[i*4]), Integer.parseInt(spotlight[i*4+1]), Integer.parseInt(spotlight[i*4+2]), Integer.parseInt(spotlight[i*4+3]));
							
							if(newSpotlightArea != null && !newSpotlightArea.equals(zeroRect))
							{
								spotlightAreas.add(newSpotlightArea);
							}
						}
					}
					catch(Exception e){}
				}
			}
			
			if((tmp = node.getAttribute("spotlight_kind")) != null)
			{
				// Matching is by substring, tested in the order rect, circ, elli; "sharp" anywhere
				// selects the sharp variant, and a value matching no shape keeps the previous
				// kind.
				final boolean sharpKind = tmp.contains("sharp");
				
				if(tmp.contains("rect"))
				{
					if(sharpKind)
					{
						spotlightKind = SPOTLIGHT_RECTANGLE_SHARP;
					}
					else
					{
						spotlightKind = SPOTLIGHT_RECTANGLE;
					}
				}
				else if(tmp.contains("circ"))
				{
					if(sharpKind)
					{
						spotlightKind = SPOTLIGHT_CIRCLE_SHARP;
					}
					else
					{
						spotlightKind = SPOTLIGHT_CIRCLE;
					}
				}
				else if(tmp.contains("elli"))
				{
					if(sharpKind)
					{
						spotlightKind = SPOTLIGHT_ELLIPSE_SHARP;
					}
					else
					{
						spotlightKind = SPOTLIGHT_ELLIPSE;
					}
				}
				
				// A fade starts only when spotlight_kind contains "fade"; the index restarts at 0
				// and actionPerformed takes over from here.
				if(tmp.contains("fade"))
				{
					spotlightFade = true;
					spotlightFadeIndex = 0;
					
					spotlightFadeTimer.start();
				}
			}
		}
		catch(Exception e){}
		
		if((tmp = node.getAttribute("orientation")) != null)
		{
			// Any value other than "vertical" selects horizontal entries.
			setEntryDragDirection(tmp.equals("vertical"));
		}
		
		if(node.findChild("top_left") != null)
		{
			this.isHeaderModified = true;
		}
		
		if(horizontal != null)
		{
			this.isHeaderModified = true;
			this.isVerticalHeaderModified = true;
			
			// Grid lines are rebuilt each time the header area is present. Each line value holds
			// at least three integers, and an optional fourth field equal to "0" marks a light
			// line.
			clearGrid(gridTop);
			
			for(XMLNode nodeTemp : horizontal.findChildren("grid"))
			{
				for(XMLNode gridLine : nodeTemp.getChildren())
				{
					final String[] coords = gridLine.getValue().split(" ");
					
					final boolean lightGrid = (coords.length > 3 ? coords[3].equals("0") : false);
					
					CalendarTableGridLine g = new CalendarTableGridLine(true, Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]), lightGrid);
					
					gridTop.add(g);
				}
			}
			
			final ArrayList<XMLNode> headerList = horizontal.findChildren("header");
			// Headers are replaced only when at least one header child exists; otherwise the
			// previous headers stay while the grid above is rebuilt.
			if(headerList.size() != 0)
			{
				clearHeader(this.topHeader);
				
				final ArrayList<XMLNode> scrollList = new ArrayList<>();
				
				for(final XMLNode header : headerList)
				{
					final int y = header.getIntAttribute("y");
					final int maxHeight = header.getIntAttribute("height");
					final int edHeight = header.getIntAttribute("esize");
					// x is shifted by the left inset so that cell positions share the content
					// coordinate system.
					final int xP = header.getIntAttribute("x") - contentInsets.left;
					
					final int width = header.getIntAttribute("width");
					
					final CalendarTableHeader h = new CalendarTableHeader(false, y, maxHeight, edHeight, xP, width);
					
					int firstTo = xP;
					int firstFrom = xP;
					int to = 0;
					
					String text = null;
					String format = null;
					
					// A plain cell "end text" spans from the previous end to its own end, and its
					// height is maxHeight - edHeight. A marker cell (e="y") opens a group that
					// starts at the start of the plain cell before it and is closed by the next
					// marker at the start of the plain cell before that marker; groups have height
					// edHeight. With xP 0 and the order "50 A", marker W1, "100 B", "150 C",
					// marker W2, the plain cells are 0-50, 50-100 and 100-150, W1 covers 0-100 and
					// W2 starts at 100.
					for(XMLNode child : header.findChildren("c"))
					{
						if(child.hasAttribute("e", "y"))
						{
							if(text != null)
							{
								h.addCell(firstFrom, to - firstFrom, false, text, format, edHeight);
							}
							
							firstFrom = to;
							text = child.getValue().trim();
							format = child.getAttribute("t");
						}
						else
						{
							to = firstTo;
							
							// Text
							final String[] textParts = child.getValue().split(" ", 2);
							
							final String cellFormat = child.getAttribute("t");
									
							firstTo = Integer.parseInt(textParts[0]);
							
							h.addCell(to, firstTo - to, true, textParts[1].trim(), cellFormat, maxHeight - edHeight);
						}
					}
					
					if(text != null)
					{
						// The last open group extends to the end of the final plain cell.
						h.addCell(firstFrom, firstTo - firstFrom, false, text, format, edHeight);
					}
					
					// Each grid line colours the header line at its y1 position, using its normal
					// colour for the top line and its light colour for the centre line.
					for(CalendarTableGridLine grid : gridTop)
					{
						h.setTopLineColor(grid.getY1(), grid.getColor());
						h.setCenterLineColor(grid.getY1(), grid.getLightColor());
					}
					
					this.topHeader.add(h);
					
					final XMLNode scroll = header.findChild("scroll");
					if(scroll != null)
					{
						// Inserting at the front stores the scroll nodes in reverse header order,
						// and that order is compared with the existing scrolls below.
						scrollList.add(0, scroll);
					}
				}
				
				// The existing scrolls are kept only when the count matches and each one, by its
				// equals, matches the id of the node at the same position. Kept scrolls are
				// updated in place, and the modified flag is raised only if an update reports a
				// change. Any mismatch frees them all and rebuilds them, which always counts as
				// modified.
				boolean foundAll = scrollList.size() == this.horizontalScrolls.size();
				
				if(foundAll)
				{
					final Iterator<CalendarTableScroll> scrollIterator = this.horizontalScrolls.iterator();
					for(XMLNode scroll : scrollList)
					{
						if(!scrollIterator.next().equals(scroll.getAttribute("id")))
						{
							foundAll = false;
							break;
						}
					}
				}
				
				if(foundAll)
				{
					this.horizontalScrollsModified = false;
					
					final Iterator<CalendarTableScroll> scrollIterator = this.horizontalScrolls.iterator();
					for(XMLNode scroll : scrollList)
					{
						if(scrollIterator.next().update(scroll))
						{
							this.horizontalScrollsModified = true;
						}
					}
				}
				else
				{
					this.horizontalScrollsModified = true;
					clearScroll(this.horizontalScrolls);
					
					for(XMLNode scroll : scrollList)
					{
						this.horizontalScrolls.add(new CalendarTableScroll(scroll));
					}
				}
			}
		}
		
		// Recomputed on every call, so it reflects the scrolls kept from earlier updates when no
		// top header area is sent.
		this.hasHorizontalScrollbars = this.horizontalScrolls.size() != 0;
		
		if(vertical != null)
		{
			this.isHeaderModified = true;
			this.isHorizontalHeaderModified = true;
			
			clearGrid(gridLeft);
			
			for(XMLNode nodeTemp : vertical.findChildren("grid"))
			{
				for(XMLNode gridLine : nodeTemp.getChildren())
				{
					final String[] coords = gridLine.getValue().split(" ");
					
					final boolean lightGrid = (coords.length > 3 ? coords[3].equals("0") : false);
					
					CalendarTableGridLine g = new CalendarTableGridLine(false, Integer.parseInt(coords[0]), Integer.parseInt(coords[1]), Integer.parseInt(coords[2]), lightGrid);
					
					gridLeft.add(g);
				}
			}
			
			int minHeight = Integer.MAX_VALUE;
			
			final ArrayList<XMLNode> headerList = vertical.findChildren("header");
			if(headerList.size() != 0)
			{
				clearHeader(this.leftHeader);
				
				final ArrayList<XMLNode> scrollList = new ArrayList<>();
				
				for(XMLNode header : headerList)
				{
					// The left header uses the same layout code as the top header with the axes
					// swapped: x and width give the position and size across, y (shifted by the
					// top inset) and height give the start and length along the header.
					final int y = header.getIntAttribute("x");
					final int maxHeight = header.getIntAttribute("width");
					final int edHeight = header.getIntAttribute("esize");
					final int xP = header.getIntAttribute("y") - contentInsets.top;
					
					final int width = header.getIntAttribute("height");
					
					final CalendarTableHeader h = new CalendarTableHeader(true, y, maxHeight, edHeight, xP, width);
					
					int firstTo = xP;
					int firstFrom = xP;
					
					int to = 0;
					
					String text = null;
					String format = null;
					
					final ArrayList<XMLNode> cList = header.findChildren("c");
					// Every cell gets an equal share of the header length; for example a length of
					// 300 with 6 cells gives 50. With no cells the value is 1, which avoids
					// dividing by zero.
					final int textBoxHeight = (cList.size() == 0 ? 1 : width / cList.size());
					
					for(XMLNode child : cList)
					{
						if(child.hasAttribute("e", "y"))
						{
							if(text != null)
							{
								h.addCell(firstFrom, to - firstFrom, false, text, format, textBoxHeight);
								
								// Get the heights of cells to find the smallest
								minHeight = Math.min(minHeight, firstTo - to);
							}
							
							firstFrom = to;
							text = child.getValue().trim();
							format = child.getAttribute("t");
						}
						else
						{
							to = firstTo;
							
							// Text
							final String[] textParts = child.getValue().split(" ", 2);
							
							final String cellFormat = child.getAttribute("t");
									
							firstTo = Integer.parseInt(textParts[0]);
							
							h.addCell(to, firstTo - to, true, textParts[1].trim(), cellFormat, textBoxHeight);
						}
					}
					
					if(text != null)
					{
						h.addCell(firstFrom, firstTo - firstFrom, false, text, format, textBoxHeight);
					}
					
					for(CalendarTableGridLine grid : gridLeft)
					{
						h.setTopLineColor(grid.getX1(), grid.getColor());
						h.setCenterLineColor(grid.getX1(), grid.getLightColor());
					}
					
					this.leftHeader.add(h);
					
					final XMLNode scroll = header.findChild("scroll");
					if(scroll != null)
					{
						scrollList.add(0, scroll);
					}
				}
				
				boolean foundAll = scrollList.size() == this.verticalScrolls.size();
				
				if(foundAll)
				{
					final Iterator<CalendarTableScroll> scrollIterator = this.verticalScrolls.iterator();
					for(XMLNode scroll : scrollList)
					{
						if(!scrollIterator.next().equals(scroll.getAttribute("id")))
						{
							foundAll = false;
							break;
						}
					}
				}
				
				if(foundAll)
				{
					this.verticalScrollsModified = false;
					
					final Iterator<CalendarTableScroll> scrollIterator = this.verticalScrolls.iterator();
					for(XMLNode scroll : scrollList)
					{
						if(scrollIterator.next().update(scroll))
						{
							this.verticalScrollsModified = true;
						}
					}
				}
				else
				{
					this.verticalScrollsModified = true;
					clearScroll(this.verticalScrolls);
					
					for(XMLNode scroll : scrollList)
					{
						this.verticalScrolls.add(new CalendarTableScroll(scroll));
					}
				}
			}
		}
		
		this.hasVerticalScrollbars = this.verticalScrolls.size() != 0;
		
		// The font index resets on every call, so an update without content returns to the default
		// font sizes while the existing entries are kept.
		this.reservationFontSize = DEFAULT_RESERVATION_FONT_SIZE;
		
		XMLNode contentNode = node.findChild("content");
		if(contentNode != null)
		{
			// A content node replaces all entries, availability regions and flags, and current
			// entries, rather than merging with them.
			this.clearEntries();
			this.availabilityBackground.clear();
			this.availabilityForeground.clear();
			this.availabilityBeforeground.clear();
			this.hasAvailabilityBackground = this.hasAvailabilityForeground = this.hasAvailabilityBeforeground = false;
			this.currentEntries.clear();
			
			int smallestGridSize = Integer.MAX_VALUE;
			
			for(XMLNode child : contentNode.getChildren())
			{
				if("e".equals(child.getName()))
				{			
					// The v attribute is "id type top left height width [timeSource]". A type of
					// 1000 or more marks an extended entry and the remainder gives the entry type,
					// so 1100 is an extended entry of type 100; the entry receives !extended.
					final String[] parts = child.getAttribute("v").split(" ");
					
					final long id = Long.parseLong(parts[0]);
					
					final int typeAndExtended = Integer.parseInt(parts[1]);
					boolean extended = typeAndExtended >= 1000;
					final int tType = typeAndExtended % 1000;
					
					final int top = Integer.parseInt(parts[2]) - contentInsets.top;
					final int left = Integer.parseInt(parts[3]) - contentInsets.left;
					final int height = Integer.parseInt(parts[4]);
					final int width = Integer.parseInt(parts[5]);
					
					char timeSource = ' ';
					if(parts.length > 6)
					{
						timeSource = parts[6].charAt(0);
					}
					
					// With no seventh field both flags are true; '0' sets only the start flag, '1'
					// sets only the end flag, and any other character sets neither.
					final boolean timeSourceStart = (timeSource == ' ' || timeSource == '0');
					final boolean timeSourceEnd = (timeSource == ' ' || timeSource == '1');
					
					String toolTip = null;
					// When entry tooltips are enabled the existence starts as null, left to the
					// entry to decide; the tip attribute y or n, or a tip child element, overrides
					// it.
					Boolean toolTipExist = hasEntryToolTip ? null : false;
					final String toolTipFlag = child.getAttribute("tip");
					if(toolTipFlag != null)
					{
						if(toolTipFlag.equals("y"))
						{
							toolTipExist = true;
						}
						else if(toolTipFlag.equals("n"))
						{
							toolTipExist = false;
						}
					}
					
					String entryText;
					
					if(child.hasChildren())
					{
						entryText = child.findChildValue("t");
						
						final XMLNode toolTipNode = child.findChild("tip");
						if(toolTipNode != null)
						{
							toolTip = toolTipNode.getValue();
							toolTipExist = true;
						}
					}
					else
					{
						entryText = child.getValue();
					}
					
					// An empty text is stored as null.
					if(entryText.equals(""))
					{
						entryText = null;
					}
					
					final String category = child.getAttribute("c");
					
					Color entryColor = null;
					// Only type 100 entries take their own fill and line colours, parsed by
					// getColor; a bad or missing value gives null.
					if(tType == 100)
					{
						entryColor = getColor(child.getAttribute("color"), null);
					}
					
					Color entryLineColor = null;
					if(tType == 100)
					{
						entryLineColor = getColor(child.getAttribute("linecolor"), null);
					}
					
					int reservationStatus = 0;
					if(child.hasAttribute("reservation_status"))
					{
						reservationStatus = child.getIntAttribute("reservation_status");
					}
					
					int layer = 0;
					if(child.hasAttribute("layer"))
					{
						layer = child.getIntAttribute("layer");
					}
					
					// The entry is built with the properties for its type; CalendarTableCurrEntry
					// instances are also tracked in currentEntries.
					final CalendarTableEntry entry = CalendarTableEntry.newInstance(entryProperties.get(tType), reservationStatus, id, entryColor, entryLineColor, top, left, height, width, entryText, category, toolTipExist, toolTip, timeSourceStart, timeSourceEnd, layer, !extended);
					if(entry instanceof CalendarTableCurrEntry)
					{
						this.currentEntries.add((CalendarTableCurrEntry)entry);
					}
					this.entries.add(entry);
					
					// The smallest extent across the entry direction, width for vertical entries
					// and height otherwise, chooses the font size below; zero and negative sizes
					// are ignored.
					if(normalDirection)
					{
						if(width > 0)
						{
							smallestGridSize = Math.min(smallestGridSize, width);
						}
					}
					else
					{
						if(height > 0)
						{
							smallestGridSize = Math.min(smallestGridSize, height);
						}
					}
				}
				else if("a".equals(child.getName()))
				{
					final String value = child.getAttribute("v");
					
					final String[] parts = value != null ? value.split(" ") : null;
					
					// With more than four parts the first part is the layer type, otherwise the
					// type is 0. For example "1 10 20 30 40" is a foreground region at top 10,
					// left 20, height 30, width 40. The constructor takes the fields in left, top,
					// width, height order.
					if(parts != null && parts.length > 1)
					{
						int i = 0;
						
						int type = 0;
						if(parts.length > 4)
						{
							type = Integer.parseInt(parts[i++]);
						}
						
						final int top = Integer.parseInt(parts[i++]) - contentInsets.top;
						final int left = Integer.parseInt(parts[i++]) - contentInsets.left;
						
						final int height = Integer.parseInt(parts[i++]);
						final int width = Integer.parseInt(parts[i++]);
						
						// 0 = background, 1 = foreground, anything else = beforeground
						if(type == 0)
						{
							// The type codes are those listed in the comment above.
							availabilityBackground.add(new CalendarTableAvailability(left, top, width, height));
						}
						else if(type == 1)
						{
							availabilityForeground.add(new CalendarTableAvailability(left, top, width, height));
						}
						else
						{
							availabilityBeforeground.add(new CalendarTableAvailability(left, top, width, height));
						}
					}
					else
					{
						// A value with no rectangle only marks that a layer exists; a missing or
						// empty value marks the background, and "1" marks the foreground.
						int availabilityType = 0;
						
						if(parts != null && parts.length == 1 && !parts[0].equals(""))
						{
							availabilityType = Integer.parseInt(parts[0]);
						}

						if(availabilityType == 0)
						{
							this.hasAvailabilityBackground = true;
						}
						else if(availabilityType == 1)
						{
							this.hasAvailabilityForeground = true;
						}
						else
						{
							this.hasAvailabilityBeforeground = true;
						}
					}
				}
			}
			
			// The thresholds map the smallest extent to a font index; for example a smallest
			// extent of 22 selects index 2, which gives sizes 7 and 8. If no entry had a positive
			// size, the value stays at Integer.MAX_VALUE and index 5 is used.
			if(smallestGridSize <= 16)
			{
				reservationFontSize = 0;
			}
			else if(smallestGridSize <= 20)
			{
				reservationFontSize = 1;
			}
			else if(smallestGridSize <= 23)
			{
				reservationFontSize = 2;
			}
			else if(smallestGridSize <= 27)
			{
				reservationFontSize = 3;
			}
			else if(smallestGridSize <= 30)
			{
				reservationFontSize = 4;
			}
			else
			{
				reservationFontSize = 5;
			}
		}
				
		return retVal;
	}
	
	/**
	 * Text before "///" is drawn in the large font and text after it in the small font, each
	 * trimmed and centred on the wider line, with a 5 pixel gap only when both lines are present.
	 * The lines are measured on a 1x1 scratch image so that the final image can be sized exactly.
	 * Both lines empty, or any exception during drawing, gives null.
	 */
	private static Image renderBackgroundTextImage(String text)
	{
		if(text == null)
		{
			return null;
		}
		
		try
		{
			final int divider = text.indexOf("///");
			
			final String bigText;
			final String smallText;
			
			if(divider == -1)
			{
				bigText = text.trim();
				smallText = "";
			}
			else
			{
				bigText = text.substring(0, divider).trim();
				smallText = text.substring(divider + 3).trim();
			}
			
			if(bigText.equals("") && smallText.equals(""))
			{
				return null;
			}
			
			int bigHeight = 0;
			int bigWidth = 0;
			int bigAscent = 0;
			
			if(!bigText.equals(""))
			{
				Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
				g.setColor(BG_TEXT_COLOR);
				g.setFont(BG_TEXT_FONT);
				
				FontMetrics metrics = g.getFontMetrics();
				
				bigHeight = metrics.getHeight();
				bigWidth = metrics.stringWidth(bigText);
				bigAscent = metrics.getAscent();
			}
			
			int middle = 0;
			if(!bigText.equals("") && !smallText.equals(""))
			{
				middle = 5;
			}
			
			int smallHeight = 0;
			int smallWidth = 0;
			int smallAscent = 0;
			
			if(!smallText.equals(""))
			{
				Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
				g.setColor(BG_TEXT_COLOR);
				g.setFont(BG_TEXT_FONT_SMALL);
				
				FontMetrics metrics = g.getFontMetrics();
				
				smallHeight = metrics.getHeight();
				smallWidth = metrics.stringWidth(smallText);
				smallAscent = metrics.getAscent();
			}
			
			final int width = Math.max(bigWidth, smallWidth);
			
			BufferedImage img = new BufferedImage(width, bigHeight + middle + smallHeight, BufferedImage.TYPE_INT_ARGB);
			
			Graphics g = img.getGraphics();
			
			if(!bigText.equals(""))
			{
				g.setColor(BG_TEXT_COLOR);
				g.setFont(BG_TEXT_FONT);
				g.drawString(bigText, (width - bigWidth) / 2, bigAscent);
			}
			
			if(!smallText.equals(""))
			{
				g.setColor(BG_TEXT_COLOR);
				g.setFont(BG_TEXT_FONT_SMALL);
				// The small line's baseline sits below the full height of the big line plus the
				// gap.
				g.drawString(smallText, (width - smallWidth) / 2, bigHeight + middle + smallAscent);
			}
			
			return img;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public static Color getColor(final String str, final Color errorColor)
	{
		try
		{
			// Accepts RRGGBB or RRGGBBAA hex; for example "FF000080" gives red with alpha 128. Any
			// other length, null, or non-hex digits return errorColor.
			if(str == null || (str.length() != 6 && str.length() != 8))
			{
				return errorColor;
			}
			
			final int r = Integer.parseInt(str.substring(0, 2).toUpperCase(), 16);
			final int g = Integer.parseInt(str.substring(2, 4).toUpperCase(), 16);
			final int b = Integer.parseInt(str.substring(4, 6).toUpperCase(), 16);
			
			if(str.length() == 6)
			{
				return new Color(r, g, b);
			}
			
			final int a = Integer.parseInt(str.substring(6, 8).toUpperCase(), 16);
			
			return new Color(r, g, b, a);
		}
		catch(Exception e)
		{
			return errorColor;
		}
	}
	
	public Color getHeaderBackgroundColorTop()
	{
		return HEADER_BACKGROUND_COLOR_TOP;
	}
	
	public Color getHeaderBackgroundColorBottom()
	{
		return HEADER_BACKGROUND_COLOR_BOTTOM;
	}
	
	public int getHeaderBackgroundColorPercent()
	{
		return HEADER_BACKGROUND_COLOR_PERCENT;
	}
	
	public Color getHeaderBackgroundLineColor()
	{
		return HEADER_BACKGROUND_LINE_COLOR;
	}
	
	public Color getCalendarBackgroundColor()
	{
		return CALENDAR_BACKGROUND_COLOR;
	}
	
	public Color getCalendarBackgroundColorTop()
	{
		try
		{
			if(calendarBackgroundColorTop != null)
			{
				return calendarBackgroundColorTop;
			}
		}
		catch(Exception e)
		{
		}
		
		// Before the first updateArea this returns the plain calendar background, not
		// CALENDAR_BACKGROUND_COLOR_TOP.
		return CALENDAR_BACKGROUND_COLOR;
	}
	
	public Color getCalendarBackgroundColorBottom()
	{
		try
		{
			if(calendarBackgroundColorBottom != null)
			{
				return calendarBackgroundColorBottom;
			}
		}
		catch(Exception e)
		{
		}
		
		return CALENDAR_BACKGROUND_COLOR;
	}
	
	public int getCalendarBackgroundColorPercent()
	{
		return CALENDAR_BACKGROUND_COLOR_PERCENT;
	}
	
	public Color getCalendarBlurColor()
	{
		return CALENDAR_BLUR_COLOR;
	}
	
	public ArrayList<Rectangle> getSpotlightAreas()
	{
		try
		{
			if(spotlightAreas == null)
			{
				return null;
			}
			
			// Returns a new list so that the caller can iterate while the fade timer clears the
			// field; the Rectangle objects themselves are shared.
			return new ArrayList<>(spotlightAreas);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public int getSpotlightKind()
	{
		try
		{
			return spotlightKind;
		}
		catch(Exception e)
		{
			return SPOTLIGHT_CIRCLE;
		}
	}
	
	public Color getCalendarSpotlightColor()
	{		
		try
		{
			// During a fade the colour comes from the table at the current tick; otherwise, or if
			// the index is out of range, the constant colour is used.
			if(spotlightFade)
			{
				if(spotlightFadeIndex >= 0 && spotlightFadeIndex < SPOTLIGHT_FADE_FOREGROUNDS.length)
				{
					return SPOTLIGHT_FADE_FOREGROUNDS[spotlightFadeIndex];
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return CALENDAR_SPOTLIGHT_FOREGROUND_COLOR;
	}
	
	public Color getCalendarSpotlightBackgroundColor()
	{
		try
		{
			if(spotlightFade)
			{
				if(spotlightFadeIndex >= 0 && spotlightFadeIndex < SPOTLIGHT_FADE_BACKGROUNDS.length)
				{
					return SPOTLIGHT_FADE_BACKGROUNDS[spotlightFadeIndex];
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return CALENDAR_SPOTLIGHT_BACKGROUND_COLOR;
	}
	
	public short getCalendarSpotlightColorDistancePercent()
	{
		return CALENDAR_SPOTLIGHT_COLOR_DISTANCE_PERCENT;
	}
	
	public short getCalendarSpotlightColorDistancePixels()
	{
		return CALENDAR_SPOTLIGHT_COLOR_DISTANCE_PIXELS;
	}
	
	public ArrayList<CalendarTableEntry> getEntries()
	{
		// Live list: it is cleared and refilled by the next updateArea that carries content.
		return entries;
	}
	
	public ArrayList<CalendarTableAvailability> getAvailabilityBeforeground()
	{
		return availabilityBeforeground;
	}
	
	public ArrayList<CalendarTableAvailability> getAvailabilityForeground()
	{
		return availabilityForeground;
	}
	
	public ArrayList<CalendarTableAvailability> getAvailabilityBackground()
	{
		return availabilityBackground;
	}
	
	public boolean hasAvailabilityBeforeground()
	{
		return hasAvailabilityBeforeground || availabilityBeforeground.size() != 0;
	}
	
	public boolean hasAvailabilityForeground()
	{
		return hasAvailabilityForeground || availabilityForeground.size() != 0;
	}
	
	public boolean hasAvailabilityBackground()
	{
		return hasAvailabilityBackground || availabilityBackground.size() != 0;
	}
	
	public List<CalendarTableCurrEntry> getCurrentEntries()
	{
		// Copy of the list, so callers can iterate it while a later update clears currentEntries.
		return new LinkedList<CalendarTableCurrEntry>(currentEntries);
	}
	
	public CalendarTableCurrEntry getCurrentEntryForPoint(Point p)
	{
		// Returns the first current entry whose bounds contain the point, or null.
		for(CalendarTableCurrEntry e : currentEntries)
		{
			if(e.getBounds().contains(p))
			{
				return e;
			}
		}
		
		return null;
	}
	
	public List<CalendarTableGridLine> getGridTop()
	{
		return gridTop;
	}
	
	public List<CalendarTableGridLine> getGridLeft()
	{
		return gridLeft;
	}
	
	public ArrayList<CalendarTableHeader> getTopHeaders()
	{
		return topHeader;
	}
	
	public ArrayList<CalendarTableHeader> getLeftHeaders()
	{
		return leftHeader;
	}
	
	public boolean[] getAllowedEntryDrags()
	{
		return allowedEntryDrags;
	}
	
	public Font getReservationFont()
	{
		// Indexed by the value chosen in updateArea, which stays within 0 to 5.
		return RESERVATION_FONTS[reservationFontSize];
	}
	
	public Font getReservationLargeFont()
	{
		return RESERVATION_LARGE_FONTS[reservationFontSize];
	}
	
	public Color getReservationShadowColor()
	{
		return shadowColor;
	}
	
	public ArrayList<CalendarTableScroll> getVerticalScrolls()
	{
		return verticalScrolls;
	}
	
	public ArrayList<CalendarTableScroll> getHorizontalScrolls()
	{
		return horizontalScrolls;
	}
	
	public boolean hasHorizontalScrollbars()
	{
		return hasHorizontalScrollbars;
	}
	
	public boolean hasVerticalScrollbars()
	{
		return hasVerticalScrollbars;
	}
	
	public boolean areVerticalScrollsModified()
	{
		return verticalScrollsModified;
	}
	
	public void setVerticalScrollsUpdated()
	{
		verticalScrollsModified = false;
	}
	
	public int getVerticalScrollValue(final String id)
	{
		// Looks the scroll up by id; -1 is returned for an unknown id, and the setter ignores
		// unknown ids.
		final int index = CalendarTableScroll.indexOf(id, verticalScrolls);
		
		if(index != -1)
		{
			return verticalScrolls.get(index).getValue();
		}
		
		return -1;
	}
	
	public void setVerticalScrollValue(final String id, final int value)
	{
		final int index = CalendarTableScroll.indexOf(id, verticalScrolls);
		
		if(index != -1)
		{
			verticalScrolls.get(index).setValue(value);
		}
	}
	
	public boolean areHorizontalScrollsModified()
	{
		return horizontalScrollsModified;
	}
	
	public void setHorizontalScrollsUpdated()
	{
		horizontalScrollsModified = false;
	}
	
	public int getHorizontalScrollValue(final String id)
	{
		final int index = CalendarTableScroll.indexOf(id, horizontalScrolls);
		
		if(index != -1)
		{
			return horizontalScrolls.get(index).getValue();
		}
		
		return -1;
	}
	
	public void setHorizontalScrollValue(final String id, final int value)
	{
		final int index = CalendarTableScroll.indexOf(id, horizontalScrolls);
		
		if(index != -1)
		{
			horizontalScrolls.get(index).setValue(value);
		}
	}
	
	public boolean acceptDrop()
	{
		return acceptDrop;
	}
	
	public void setAcceptDrop(boolean newValue)
	{
		acceptDrop = newValue;
	}
	
	public boolean isCalendarModified()
	{
		return isCalendarModified;
	}
	
	public boolean isHeaderModified()
	{
		return isHeaderModified;
	}
	
	public void resetCalendarModified()
	{
		// Leaves the vertical and horizontal header flags set; they have their own reset methods.
		isCalendarModified = false;
		isHeaderModified = false;
	}
	
	public boolean isVerticalHeaderModified()
	{
		return isVerticalHeaderModified;
	}
	
	public boolean isHorizontalHeaderModified()
	{
		return isHorizontalHeaderModified;
	}
	
	public void resetVerticalHeaderModified()
	{
		isVerticalHeaderModified = false;
	}
	
	public void resetHorizontalHeaderModified()
	{
		isHorizontalHeaderModified = false;
	}

	/**
	 * Only events from the fade timer are handled. Each tick advances the index and repaints while
	 * it is still inside the table, so starting from 0, ticks 1 to 19 repaint fading colours. On
	 * the twentieth tick, or once fading was switched off, the timer stops, the spotlight is
	 * removed and a final repaint clears it. Exceptions are swallowed, so a failing repaint does
	 * not reach the timer.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		if(e.getSource() == spotlightFadeTimer)
		{
			try
			{
				spotlightFadeIndex++;
				
				if(spotlightFade && spotlightFadeIndex < SPOTLIGHT_FADE_BACKGROUNDS.length)
				{
					if(spotlightFadeIndex >= 0)
					{
						controller.repaintCalendar();
					}
				}
				else
				{
					spotlightFadeTimer.stop();
					spotlightAreas = null;
					
					spotlightFade = false;
					
					controller.repaintCalendar();
				}
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	public static Color[] generateSpotlightColors(final int colors, final Color start, final Color end)
	{
		return generateColors(colors, start, end);
	}
	
	/**
	 * Interpolates linearly from start to end: the first slot is start, the last is end, and slot
	 * i is end + (start - end) * (colors - 1 - i) / (colors - 1) per channel, using integer
	 * division. colors must be at least 1; with exactly 1 the single slot ends up as end.
	 */
	private static Color[] generateColors(final int colors, final Color start, final Color end)
	{
		final int eR = end.getRed();
		final int eG = end.getGreen();
		final int eB = end.getBlue();
		final int eA = end.getAlpha();
		
		final int sR = start.getRed();
		final int sG = start.getGreen();
		final int sB = start.getBlue();
		final int sA = start.getAlpha();
		
		final Color[] ret = new Color[colors];
		
		ret[0] = start;
		
		// Equal colours skip the arithmetic and fill the table with the same instance.
		if(start.equals(end))
		{
			for(int i=1;i<colors-1;i++)
			{
				ret[i] = end;
			}
		}
		else
		{
			for(int i=1;i<colors-1;i++)
			{
				final int r = eR + (sR - eR) * (colors - i - 1) / (colors - 1);
				final int g = eG + (sG - eG) * (colors - i - 1) / (colors - 1);
				final int b = eB + (sB - eB) * (colors - i - 1) / (colors - 1);
				final int a = eA + (sA - eA) * (colors - i - 1) / (colors - 1);
				ret[i] = new Color(r, g, b, a);
			}
		}
		
		ret[colors-1] = end;
		
		return ret;
	}
}
