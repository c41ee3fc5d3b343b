/*
 * Holds how one calendar table cell is drawn: background, text and line colors, three flags,
 * horizontal and vertical alignment, and text size. Every field is final and set only by the
 * constructors, which chain so that the six-argument form supplies LEFT and NORMAL, and the
 * eight-argument form adds TOP.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;

public class CalendarTableEntryProperty
{
    /**
     * Horizontal alignment values; LEFT shares 0 with TOP and RIGHT shares 2 with BOTTOM, so a
     * value only has meaning through getAlign or getValign.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    public static final int TOP = 0;
    public static final int BOTTOM = 2;

    public static final int NORMAL = 0;
    public static final int LARGE = 1;

    /**
     * Colors are stored as given; the default property table passes null for the background and
     * line color on some entries, so code reading them must handle null.
     */
    private final Color backgroundColor;
    private final Color foregroundColor;
    private final Color lineColor;
    private final boolean isCurrent;
    private final boolean isForeground;
    private final boolean hasToolTip;
    private final int align;
    private final int valign;
    private final int textSize;

    public CalendarTableEntryProperty(Color backgroundColor, Color foregroundColor, Color lineColor, boolean isCurrent, boolean isForeground, boolean hasToolTip)
    {
        this(backgroundColor, foregroundColor, lineColor, isCurrent, isForeground, hasToolTip, LEFT, NORMAL);
    }

    /**
     * Vertical alignment is not a parameter here and is fixed to TOP.
     */
    public CalendarTableEntryProperty(Color backgroundColor, Color foregroundColor, Color lineColor, boolean isCurrent, boolean isForeground, boolean hasToolTip, int align, int textSize)
    {
        this(backgroundColor, foregroundColor, lineColor, isCurrent, isForeground, hasToolTip, align, TOP, textSize);
    }

    public CalendarTableEntryProperty(Color backgroundColor, Color foregroundColor, Color lineColor, boolean isCurrent, boolean isForeground, boolean hasToolTip, int align, int valign, int textSize)
    {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.lineColor = lineColor;
        this.isCurrent = isCurrent;
        this.isForeground = isForeground;
        this.hasToolTip = hasToolTip;
        this.align = align;
        this.valign = valign;
        this.textSize = textSize;

    }

    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    public Color getForegroundColor()
    {
        return foregroundColor;
    }

    public Color getLineColor()
    {
        return lineColor;
    }

    public boolean isCurrent()
    {
        return isCurrent;
    }

    public boolean isForeground()
    {
        return isForeground;
    }

    public boolean hasToolTip()
    {
        return hasToolTip;
    }

    public int getValign()
    {
        return valign;
    }

    public int getAlign()
    {
        return align;
    }

    public int getTextSize()
    {
        return textSize;
    }
}
