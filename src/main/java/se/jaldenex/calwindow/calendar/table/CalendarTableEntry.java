/*
 * Describes one rectangle shown in a calendar table: its id, bounds, text, colors, alignment, text
 * size, layer and rounding. The newInstance factory picks the current-entry subclass when the
 * property asks for it. The constructor uses explicit colors and an explicit tooltip flag where
 * given and falls back to the property otherwise, while text color, alignment, size and foreground
 * come only from the property. Apart from the tooltip text, fields stay fixed after construction,
 * and equality uses id plus bounds.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Rectangle;

public class CalendarTableEntry {

    public static final int LEFT = 0;

    public static final int CENTER = 1;

    public static final int RIGHT = 2;

    private final long id;
    private final Rectangle rect;
    private final String text;
    private boolean hasToolTip;
    private String toolTip;
    private final Color backgroundColor;
    private final Color lineColor;
    private final Color textColor;
    private final boolean isForeground;
    private final int align;
    private final int textSize;
    private final boolean rounding;
    private final boolean first;
    private final boolean last;
    private final int status;
    private final int layer;

    /**
     * currEntryText and movable reach only the current-entry subclass and are dropped otherwise.
     */
    public static CalendarTableEntry newInstance(CalendarTableEntryProperty prop, int status, long id, Color backgroundColor, Color lineColor, int top, int left, int height, int width, String text, String currEntryText, Boolean value, String toolTip, boolean first, boolean last, int layer, boolean movable) {
        if(prop.isCurrent()) {
            return new CalendarTableCurrEntry(prop, status, id, backgroundColor, lineColor, top, left, height, width, text, currEntryText, value, toolTip, first, last, layer, movable);
        }
        return new CalendarTableEntry(prop, status, id, backgroundColor, lineColor, top, left, height, width, text, value, toolTip, first, last, layer);
    }

    /**
     * Constructs a regular CalendarTableEntry.
     */
    protected CalendarTableEntry(CalendarTableEntryProperty prop, int status, long id, Color backgroundColor, Color lineColor, int top, int left, int height, int width, String text, Boolean hasToolTipValue, String toolTip, boolean first, boolean last, int layer) {
        this.id = id;
        this.rect = new Rectangle(left, top, width, height);
        this.text = text;
        this.toolTip = toolTip;
        this.status = status;
        this.layer = layer;
        // A null Boolean means no override, so the property decides whether the entry has a
        // tooltip.
        if(hasToolTipValue != null) {
            this.hasToolTip = hasToolTipValue.booleanValue();
        } else {
            this.hasToolTip = prop.hasToolTip();
        }
        // An explicit color wins; null falls back to the property, so a null lineColor gives
        // prop.getLineColor().
        if(backgroundColor == null) {
            this.backgroundColor = prop.getBackgroundColor();
        } else {
            this.backgroundColor = backgroundColor;
        }
        if(lineColor == null) {
            this.lineColor = prop.getLineColor();
        } else {
            this.lineColor = lineColor;
        }
        this.textColor = prop.getForegroundColor();
        this.isForeground = prop.isForeground();
        this.align = prop.getAlign();
        this.textSize = prop.getTextSize();
        // Rounding copies the foreground flag, so isFirst and isLast can be true only for
        // foreground entries.
        this.rounding = isForeground;
        this.first = first;
        this.last = last;
    }

    public void free() {
    }

    public boolean isForeground() {
        return isForeground;
    }


    public long getId() {
        return id;
    }

    public int getTop() {
        return rect.y;
    }

    public int getLeft() {
        return rect.x;
    }

    public int getWidth() {
        return rect.width;
    }

    public int getHeight() {
        return rect.height;
    }

    public String getText() {
        return text;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Layer codes 0, 1 and 2 select default, obstacle and working; any other value matches none of
     * the three.
     */
    public boolean isDefaultLayer() {
        return layer == 0;
    }

    public boolean isObstacleLayer() {
        return layer == 1;
    }

    public boolean isWorkingLayer() {
        return layer == 2;
    }

    /**
     * Returns the internal Rectangle, not a copy, so changing it moves the entry;
     * CalendarTableEntryImage copies it before shifting.
     */
    public Rectangle getBounds() {
        return rect;
    }

    @Override
    public String toString() {
        String ret = "[ id=" + id + ", left=" + getLeft() + ", top=" + getTop() + ", width=" + getWidth() + ", height=" + getHeight();
        if(text != null) {
            ret += ", text=" + text;
        }
        return ret + " ]";
    }


    public Color getColor() {
        return backgroundColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Color getTextColor() {
        return textColor;
    }

    public boolean hasToolTip() {
        return hasToolTip;
    }

    public String getToolTipText() {
        return toolTip;
    }

    public void setToolTipText(String toolTip) {
        // Ignored when the entry has no tooltip, so the text stays as constructed.
        if(hasToolTip) {
            this.toolTip = toolTip;
        }
    }

    public int getAlign() {
        return align;
    }

    public boolean isLargeText() {
        return textSize == 1;
    }

    public boolean isFirst() {
        return first && rounding;
    }

    public boolean isLast() {
        return last && rounding;
    }

    public boolean hasRounding() {
        return rounding;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CalendarTableEntry) {
            // Entries are equal when their ids match and their bounds are equal; rect is always
            // assigned in the constructor, so the null check never rejects a constructed entry.
            return id == ((CalendarTableEntry)obj).id && rect != null && rect.equals(((CalendarTableEntry)obj).rect);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, e.g. id 0x100000002 gives 1 ^ 2 =
        // 3; only the id is used, so equal entries hash alike.
        return (int)(id ^ (id >>> 32));
    }
}
