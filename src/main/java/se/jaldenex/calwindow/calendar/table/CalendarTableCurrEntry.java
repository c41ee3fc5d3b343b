/*
 * Entry variant that CalendarTableEntry.newInstance returns for properties flagged as current; it
 * adds a second text and a movable flag, both set in the constructor, to the base entry.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;

public class CalendarTableCurrEntry extends CalendarTableEntry {

    private final String currEntryText;
    private boolean movable;
    
    public CalendarTableCurrEntry(CalendarTableEntryProperty prop, int status, long id, Color backgroundColor, Color lineColor, int top, int left, int height, int width, String text, String currEntryText, Boolean value, String toolTip, boolean first, boolean last, int layer, boolean movable) {
        super(prop, status, id, backgroundColor, lineColor, top, left, height, width, text, value, toolTip, first, last, layer);
        this.currEntryText = currEntryText;
        this.movable = movable;
    }

    public String getCurrEntryText() {
        return currEntryText;
    }

    public boolean isMoveable() {
        return movable;
    }
}
