package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

public class CalendarTableHeaderCell
{
    /**
     * fontSize maps in steps of two: 8 or less gives 5pt, 9 to 10 gives 6pt, and so on up to 15 to
     * 16 giving 9pt, with anything larger giving 10pt. For example, 13 gives 8pt.
     */
    private static final Font[] HEADER_FONTS = { new Font( "dialog", Font.PLAIN, 5 ), new Font( "dialog", Font.PLAIN, 6 ), new Font( "dialog", Font.PLAIN, 7 ), new Font( "dialog", Font.PLAIN, 8 ), new Font( "dialog", Font.PLAIN, 9 ), new Font( "dialog", Font.PLAIN, 10 ) };

    private CalendarTableHeader header;

    private Rectangle rect;

    /** Cell text, i.e. the text showed in the corresponding calendar cell. */
    private String text;
    /** Cell tooltips, i.e. the text showed when hovering over the cell */
    private String tooltip;

    /** Two different side bar levels, i.e. top/left or bottom/right */
    private final boolean isCenter;

    /**
     * Cells font size, included to mange small image sizes (they date or hour
     * field will be useless).
     */
    private final Font font;

    /**
     * Indicates that the cells text should be displayed as the tooltip, instead
     * the default, specified tooltip text.
     */
    private boolean showTextAsToolTip;

    /**
     * Create new instance.
     * 
     * @param position
     *            The cells position.
     * @param width
     *            The cells width, i.e. indicates how long after the 'position'
     *            the cell stretches.
     * @param text
     *            The text inside the bar (normally dates or hour times), If
     *            null no text is showed.
     * @param tooltip
     *            The bars tooltip text. If null no tooltip is seen.
     */
    public CalendarTableHeaderCell( CalendarTableHeader header, int position, int width, boolean isCenter, String text, String tooltip, int fontSize )
    {
        this.header = header;
        this.isCenter = isCenter;

        rect = new Rectangle();

        // Null text and tooltip become empty strings, so the equals("") checks below never see
        // null before free.
        if ( text != null )
            this.text = text;
        else
            this.text = "";

        if ( tooltip != null )
            this.tooltip = tooltip;
        else
            this.tooltip = "";

        showTextAsToolTip = false;

        // Get appropriate (current approximate) font size
        if ( fontSize <= 8 )
            this.font = HEADER_FONTS[ 0 ];
        else if ( fontSize <= 10 )
            this.font = HEADER_FONTS[ 1 ];
        else if ( fontSize <= 12 )
            this.font = HEADER_FONTS[ 2 ];
        else if ( fontSize <= 14 )
            this.font = HEADER_FONTS[ 3 ];
        else if ( fontSize <= 16 )
            this.font = HEADER_FONTS[ 4 ];
        else
            this.font = HEADER_FONTS[ 5 ];

        // The header splits across its thickness into the extra-info part at begin and the center
        // part after it. For example, with begin=0, size=60 and extraInfoSize=20, a center cell
        // gets x=20 and width=40 in a vertical header.
        if ( this.header.isVertical() )
        {
            if ( isCenter )
            {
                rect.x = this.header.getBegin() + this.header.getExtraInfoSize();
                rect.y = position;
                rect.width = this.header.getSize() - this.header.getExtraInfoSize();
                rect.height = width;
            } else
            {
                rect.x = this.header.getBegin();
                rect.y = position;
                rect.width = this.header.getExtraInfoSize();
                rect.height = width;
            }
        } else
        {
            if ( isCenter )
            {
                rect.x = position;
                rect.y = this.header.getBegin() + this.header.getExtraInfoSize();
                rect.width = width;
                rect.height = this.header.getSize() - this.header.getExtraInfoSize();
            } else
            {
                rect.x = position;
                rect.y = this.header.getBegin();
                rect.width = width;
                rect.height = this.header.getExtraInfoSize();
            }
        }

    }

    /**
     * Frees al allocated rescources.
     */
    public void free()
    {
        // A freed cell must not be used again: getBounds returns null, and toString or
        // setShowTextAsToolTip dereference the cleared fields.
        header = null;
        rect = null;
        text = null;
    }

    /**
     * Returns the bounds, i.e. indicates which screen (and mouse events) the
     * cell domains.
     * 
     * @return Rectangle, the cell bounds.
     */
    public Rectangle getBounds()
    {
        // Returns the live rectangle, so changing it moves the cell.
        return rect;
    }

    /**
     * Reports if the cell is the lower (center) or upper cell. (Depending in
     * which side the cell is used).
     * 
     * @return True if the cell lower is the center (or bottom cell), false
     *         indicates the cell is the upper cell.
     */
    public boolean isCenter()
    {
        return isCenter;
    }

    /**
     * Returns the cells text, i.e. the text showed in the corresponding entries
     * or cell.
     * 
     * @return Text as String.
     */
    public String getText()
    {
        return text;
    }

    /**
     * If the tooltip is going to be shown up or otherwise no.
     * 
     * @return Boolean true if the tooltip will be shown up, otherwise false.
     */
    public boolean hasToolTip()
    {
        // True if the text is to be shown as the tooltip or an explicit tooltip exists.
        return showTextAsToolTip || !tooltip.equals( "" );
    }

    /**
     * Sets the tooltip on or off. If true the tooltip will be the text, if the
     * text is specified in the cell.
     * 
     * @param showTextAsToolTip
     *            boolean value.
     */
    public void setShowTextAsToolTip( boolean showTextAsToolTip )
    {
        // The flag stays false for empty text, so an empty tooltip is never reported.
        this.showTextAsToolTip = showTextAsToolTip && !text.equals( "" );
    }

    /**
     * Returns the tooltip text.
     * 
     * @return String with the tooltip text or, if no tooltip is set, the
     *         header text instead.
     */
    public String getToolTipText()
    {
        // An explicit tooltip takes precedence over the text even when showTextAsToolTip is set.
        if ( !tooltip.equals( "" ) )
            return tooltip;
        else
            return text;
    }

    /**
     * Returns the cells specific color.
     * 
     * @return A Color instance.
     */
    public Color getColor()
    {
        return Color.BLACK;
    }

    /**
     * Returns the cells font.
     * 
     * @return A Font instance.
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Returns the cell bounds as a string.
     * 
     * @return A string representation of the cell bounds.
     */
    @Override
    public String toString()
    {
        return rect.toString();
    }
}
