package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.util.ArrayList;

/**
 * The class holds all information about a calendar header (top, side, date, 
 * standard, etc). This instance only holds information about a black/white
 * header cells, not the actual cell positions (cell width or height, 
 * independent of the header height), which the {@link CalendarTableEntry}
 * instance holds..
 */
public class CalendarTableHeader
{
    //
    // Default calendar side header properties.
    //

    private Color CALENDAR_HEADER_TOP_LINE_COLOR = new Color(184, 184, 184);
    /**
     * Per-instance defaults, returned by the getters while no color has been accepted by the
     * setters.
     */
    private Color CALENDAR_HEADER_CENTER_LINE_COLOR = new Color(201, 201, 201);

    private boolean vertical;
    private int begin;
    private int size;
    private int extraInfoSize;
    private int from;
    private int length;

    private Color topLineColor;
    private Color centerLineColor;
    private int topLineBegin;
    private int centerLineBegin;

    private final ArrayList<CalendarTableHeaderCell> cells = new ArrayList<CalendarTableHeaderCell>();

    /**
     * Creates a new instance.
     * 
     * @param vertical
     *            True if the side bar is located to the side (left or right)
     *            or on the top or bottom of the planner (true indicates side
     *            bar is located to the side, while false indicates that the
     *            side bar is located on the top or bottom of the planner).
     * @param begin
     *            Side bar x or y position (depending on the axis), i.e. where
     *            the side bar starts.
     * @param size
     *            Side bar width or height (depending on the axis).
     * @param extraInfoSize
     *            Size of the part of the header holding extra information.
     * @param from
     *            Visible booking they contain from (from what booking, what 
     *            hour or date) entries, seen form the start point of the dates
     *            or hours. Store it like this so that it is easy to calculate 
     *            what positions they have. So it is in principal the projection
     *            on the entryList the side header should be positioned over.
     * @param length
     *            The length the header has, i.e. how many dates or hours this
     *            header should span over.
     */
    public CalendarTableHeader( boolean vertical, int begin, int size, int extraInfoSize, int from, int length )
    {
        this.vertical = vertical;
        this.begin = begin;
        this.size = size;
        this.extraInfoSize = extraInfoSize;
        this.from = from;
        this.length = length;

        // -1 marks that no line color has been accepted yet.
        topLineColor = null;
        centerLineColor = null;
        topLineBegin = -1;
        centerLineBegin = -1;
    }

    public void free()
    {
        clearCells();
    }

    /**
     * Returns if the header is vertical.
     * 
     * @return True if the header is vertical, otherwise false.
     */
    public boolean isVertical()
    {
        return vertical;
    }

    /**
     * Returns the x-position for the side header.
     * 
     * @return Int, x position.
     */
    public int getBegin()
    {
        return begin;
    }

    /**
     * Returns the width or height for the side header.
     * 
     * @return Int, width or height.
     */
    public int getSize()
    {
        return size;
    }

    /**
     * Returns which position this header contains, i.e. what booking (what 
     * hour) entries, seen form the start point of the planner, the side header 
     * entries contains.
     * 
     * @return The 'from' position, from the beginning.
     */
    public int getFrom()
    {
        return from;
    }

    /**
     * Returns the length the header has, i.e. how many dates or hours this
     * header should span over.
     * 
     * @return Int, the length.
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Get the extra info size part of some headers. Returns the part the 
     * header has in the top or left hand side, with this size, while the 
     * actual information is located on the right or at bottom with a size of
     * {@link #size}.
     * 
     * @return Int, size part with the extra information.
     */
    public int getExtraInfoSize()
    {
        return extraInfoSize;
    }

    /**
     * Returns the top line color.
     * 
     * @return The top line color as a Color object.
     */
    public Color getTopLineColor()
    {
        if ( topLineColor != null )
            return topLineColor;
        else
            return CALENDAR_HEADER_TOP_LINE_COLOR;
    }

    /**
     * Sets the top line color to the given new color.
     * 
     * @param newTopLineBegin
     *            Position to the topLineBegin, i.e. from where the main color will begin.
     * @param newTopLineColor
     *            The color to be set.
     */
    public void setTopLineColor( int newTopLineBegin, Color newTopLineColor )
    {
        // A color is accepted only if it starts at or before begin and is either the first one,
        // starts strictly earlier than the current one, or starts exactly at begin. Once a color
        // starting at begin is taken, no later call can replace it. For example, with begin=100,
        // calls at 80, 90, 60, 100 and 50 accept 80, reject 90, accept 60, accept 100 and reject
        // 50.
        if ( topLineBegin != begin && ((topLineBegin == -1 || newTopLineBegin < topLineBegin) || newTopLineBegin == begin) && newTopLineBegin <= begin )
        {
            topLineColor = newTopLineColor;
            topLineBegin = newTopLineBegin;
        }
    }

    /**
     * Returns the center line color.
     * 
     * @return The center line color as a Color object.
     */
    public Color getCenterLineColor()
    {
        if ( centerLineColor != null )
            return centerLineColor;
        else
            return CALENDAR_HEADER_CENTER_LINE_COLOR;

    }

    /**
     * Sets the center line color to the given new color.
     * 
     * @param newCenterLineBegin
     *            Position to the centerLineBegin, i.e. from where the main color will begin.
     * @param newCenterLineColor
     *            The color to be set.
     */
    public void setCenterLineColor( int newCenterLineBegin, Color newCenterLineColor )
    {
        // Same rule as the top line, measured against begin + extraInfoSize. Here an equal start
        // position (<=) replaces the current color, where the top line needs a strictly smaller
        // one.
        if ( centerLineBegin != begin + extraInfoSize && ((centerLineBegin == -1 || newCenterLineBegin <= centerLineBegin) || newCenterLineBegin == begin + extraInfoSize) && newCenterLineBegin <= begin + extraInfoSize )
        {
            centerLineColor = newCenterLineColor;
            centerLineBegin = newCenterLineBegin;
        }
    }

    /**
     * Returns all cells.
     *
     * @return ArrayList containing {@link CalendarTableHeaderCell} objects.
     */
    public ArrayList<CalendarTableHeaderCell> getCells()
    {
        // Returns the live list, so changes made by callers change this header's cells.
        return cells;
    }

    /**
     * Clears all cells, detach cell and garbage collect them.
     */
    public void clearCells()
    {
        // Each cell is freed before removal. References held elsewhere then have null bounds and
        // text.
        for ( CalendarTableHeaderCell cell : cells )
            cell.free();
        cells.clear();
    }

    /**
     * Adds a new cell to the header.
     * 
     * @param position
     *            The (x or y) position of the cell.
     * @param width
     *            The width of the cell.
     * @param center
     *            True if the cell is the center (lower) cell.
     * @param text
     *            The text inside the cell.
     * @param tooltip
     *            The tooltip of the cell, i.e. the text showed when the mouse is
     *            hovering over the cell.
     * @param fontSize
     *            Approximate font size used to choose the cell font.
     */
    public void addCell( int position, int width, boolean center, String text, String tooltip, int fontSize )
    {
        // The cell reads begin, size and extraInfoSize from this header once, when it is
        // constructed, to fix its rectangle.
        cells.add( new CalendarTableHeaderCell( this, position, width, center, text, tooltip, fontSize ) );
    }

    /**
     * Returns a string representation of the header.
     * 
     * @return A string representation of the header.
     */
    @Override
    public String toString()
    {
        // from, length and the line colors are not included.
        return "[ vertical=" + vertical + ", begin=" + begin + ", size=" + size + ", extraInfoSize=" + extraInfoSize + ", cells=" + cells.toString() + " ]";
    }

}
