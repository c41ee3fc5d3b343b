/*
 * Value holder for one list cell: its row, column, text, tooltip, font-style flags, drag flag and
 * optional colors, all in final fields. updateComponent builds these in bulk and passes them to
 * the view's model update.
 */
package se.jaldenex.dynamic;

import java.awt.Color;

public class DynamicListElement {
    public final int row;
    public final int col;
    public final String value;
    public final String toolTip;
    public final boolean bold;
    public final boolean italic;
    public final boolean light;
    public final boolean dragable;
    public final Color background;
    public final Color foreground;
    
    public DynamicListElement(int row, int col, String value,
            String toolTip, boolean bold, boolean italic, boolean light,
            boolean dragable, Color background, Color foreground) {
        this.row = row;
        this.col = col;
        this.value = value;
        this.toolTip = toolTip;
        this.bold = bold;
        this.italic = italic;
        this.light = light;
        this.dragable = dragable;
        this.background = background;
        this.foreground = foreground;
    }
}
