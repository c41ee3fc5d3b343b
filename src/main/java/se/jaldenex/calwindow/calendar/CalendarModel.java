/*
 * Holds the layout of a calendar's tables as a CalendarItem tree, along with its total size, a
 * visibility flag and a ModelLock. createNew frees the old tree and builds a new one by
 * recursively cutting the set of tables along a table edge, trying left/right cuts before
 * top/bottom ones. The lock methods delegate to the model's own ModelLock, passing the model
 * itself.
 */
package se.jaldenex.calwindow.calendar;

import java.util.ArrayList;

import se.jaldenex.calwindow.calendar.table.CalendarTable;
import se.jaldenex.main.TimeEditMain;
import se.jaldenex.message.ModelLock;

public class CalendarModel {

    private final ModelLock lock;

    private TimeEditMain main;
    private Calendar controller;

    //============================ M O D E L  S T A R T ==============================//

    // The current calendar model
    private CalendarItem item = null;
    private int totalWidth;
    private int totalHeight;

    private boolean isVisible;

    //============================ M O D E L  E N D ==============================//


    public CalendarModel(TimeEditMain main, Calendar controller, boolean isVisible) {
        this.main = main;
        this.controller = controller;
        this.totalWidth = 0;
        this.totalHeight = 0;
        this.isVisible = isVisible;
        this.lock = new ModelLock();
    }


    public void free() {
        clearModel();
        main = null;
        controller = null;
    }

    //============================ L O C K  S T A R T ==============================//

    public boolean readLock() {
        return lock.readLock(this);
    }

    public boolean tryReadLock() {
        return lock.tryReadLock(this);
    }

    public boolean writeLock() {
        return lock.writeLock(this);
    }

    public boolean tryWriteLock() {
        return lock.tryWriteLock(this);
    }

    public void releaseReadLock() {
        lock.releaseReadLock(this);
    }

    public void releaseWriteLock() {
        lock.releaseWriteLock(this);
    }

    //============================ L O C K  E N D ==============================//

    private void clearModel() {
        if (item != null) {
            item.free();
        }
        item = null;
    }

    /**
     * Returns true only when the flag actually changed, so a caller can tell a change from a
     * repeat.
     */
    public boolean setVisible(boolean isVisible) {
        if (isVisible != this.isVisible) {
            this.isVisible = isVisible;
            return true;
        }
        return false;
    }

    /**
     * An empty list leaves no tree and a total size of 0 x 0. If no clean split exists,
     * getAreaItem returns null and the totals also stay 0. The totals are the root's width and
     * height, not its right and bottom edges.
     */
    public void createNew(ArrayList<CalendarTable> tables) {
        clearModel();
        totalWidth = 0;
        totalHeight = 0;
        if (tables.size() == 0) {
            return;
        }

        item = getAreaItem(tables);

        if (item != null) {
            totalWidth = item.getWidth();
            totalHeight = item.getHeight();
        }
    }

    /**
     * Recursively splits the tables into two groups along an edge of one of them,
     * first left/right, then top/bottom. A table crossing the edge aborts that split.
     */
    private CalendarItem getAreaItem(ArrayList<CalendarTable> tables) {
        // A single table becomes a leaf. Recursion ends here because each accepted split leaves
        // both sides with fewer tables.
        if (tables.size() == 1) {
            return new CalendarItem(tables.get(0));
        }

        ArrayList<CalendarTable> list0 = new ArrayList<CalendarTable>();
        ArrayList<CalendarTable> list1 = new ArrayList<CalendarTable>();

        // Each table's right edge is tried as a cut. Tables ending at or before it go left and
        // tables starting at or after it go right. A table crossing the edge stops the scan, so
        // the sizes no longer add up and the cut is rejected. Example: A at x 0, width 100, with B
        // and C at x 100, width 50: A's edge at 100 puts A left and B and C right.
        for (CalendarTable table0 : tables) {
            list0.clear();
            list1.clear();
            int endX = table0.getLeft() + table0.getWidth();
            for (CalendarTable table1 : tables) {
                int start = table1.getLeft();
                if (start + table1.getWidth() <= endX) {
                    list0.add(table1);
                } else if (start < endX) {
                    break;
                } else {
                    list1.add(table1);
                }
            }

            // A cut is kept only when both sides are non-empty, every table was placed, and both
            // sides can themselves be laid out; otherwise the next table's edge is tried. The
            // weight is the left side's share of the width, in the example 100 / (100 + 50) =
            // 0.67.
            if (list0.size() != 0 && list1.size() != 0 && list0.size() + list1.size() == tables.size()) {
                CalendarItem item0 = getAreaItem(list0);
                CalendarItem item1 = getAreaItem(list1);

                if (item0 != null && item1 != null) {
                    double weight = ((double) item0.getWidth()) / (item0.getWidth() + item1.getWidth());
                    return new CalendarItem(item0, item1, true, weight);
                }
            }
        }

        // Top/bottom cuts follow the same rules along y, using each table's bottom edge. In the
        // example, B at y 0 with height 40 and C at y 40 with height 60 get no left/right cut, so
        // they are separated here at y 40.
        for (CalendarTable table0 : tables) {
            list0.clear();
            list1.clear();
            int endY = table0.getTop() + table0.getHeight();
            for (CalendarTable table1 : tables) {
                int start = table1.getTop();
                if (start + table1.getHeight() <= endY) {
                    list0.add(table1);
                } else if (start < endY) {
                    break;
                } else {
                    list1.add(table1);
                }
            }

            if (list0.size() != 0 && list1.size() != 0 && list0.size() + list1.size() == tables.size()) {
                CalendarItem item0 = getAreaItem(list0);
                CalendarItem item1 = getAreaItem(list1);

                if (item0 != null && item1 != null) {
                    double weight = ((double) item0.getHeight()) / (item0.getHeight() + item1.getHeight());
                    return new CalendarItem(item0, item1, false, weight);
                }
            }
        }

        // No cut along either axis works, for example when tables overlap or interlock, so the
        // whole set has no layout.
        return null;
    }

    public CalendarItem getItem() {
        return item;
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
