/*
 * Represents one node of a binary layout tree over calendar tables. A leaf wraps a CalendarTable
 * and copies its bounds. A split node joins a left or top child with a right or bottom child,
 * records the split direction and the first child's share, and derives its bounds from both
 * children. free walks the tree and releases it from the top down.
 */
package se.jaldenex.calwindow.calendar;

import se.jaldenex.calwindow.calendar.table.CalendarTable;

public class CalendarItem {

    private CalendarTable area;
    private CalendarItem first;
    private CalendarItem last;

    /**
     * isRightLeft is true when the two children sit side by side. weight is the first child's
     * share of the split, 0.0 for a leaf.
     */
    private final boolean isRightLeft;
    private final double weight;

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public CalendarItem(CalendarTable area) {
        this.area = area;
        first = null;
        last = null;
        isRightLeft = false;
        weight = 0.0;

        x = area.getLeft();
        y = area.getTop();
        width = area.getWidth();
        height = area.getHeight();
    }

    /**
     * first must be the left or top child. Example of a side-by-side split: first at x 0, width
     * 100, and last at x 100, width 50, give width 100 + 50 - 0 = 150. The height runs from the
     * higher top to the further bottom.
     */
    public CalendarItem(CalendarItem first, CalendarItem last, boolean isRightLeft, double weight) {
        area = null;
        this.first = first;
        this.last = last;
        this.isRightLeft = isRightLeft;
        this.weight = weight;

        x = Math.min(this.first.getLeft(), this.last.getLeft());
        y = Math.min(this.first.getTop(), this.last.getTop());

        if (this.isRightLeft) {
            width = this.last.getLeft() + this.last.getWidth() - this.first.getLeft();
            height = Math.max(this.first.getTop() + this.first.getHeight(),
                    this.last.getTop() + this.last.getHeight()) - y;
        } else {
            width = Math.max(this.first.getLeft() + this.first.getWidth(),
                    this.last.getLeft() + this.last.getWidth()) - x;
            height = this.last.getTop() + this.last.getHeight() - this.first.getTop();
        }
    }

    public void free() {
        area = null;
        if (first != null) {
            first.free();
        }
        first = null;
        if (last != null) {
            last.free();
        }
        last = null;
    }

    public boolean isArea() {
        return area != null;
    }

    public boolean isSplitPane() {
        return area == null;
    }

    public boolean isRightLeft() {
        return isRightLeft;
    }

    public double getWeight() {
        return weight;
    }


    public CalendarItem getLeftTopItem() {
        return first;
    }

    public CalendarItem getRightBottomItem() {
        return last;
    }

    public CalendarTable getArea() {
        return area;
    }

    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
