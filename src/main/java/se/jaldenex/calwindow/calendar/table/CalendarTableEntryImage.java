/*
 * Renders one translucent drag image for a group of current entries. The public method computes
 * their joint bounding box and copies each entry's bounds shifted to the box origin. For each
 * entry it also records whether its left and right ends are rounded and whether its status has no
 * color. Through offset it reports where the image's top-left corner lies relative to location.
 * The private method then fills and outlines every shape with CalendarTableEntryPaint on a
 * transparent image.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import se.jaldenex.general.OutputParameter;

public class CalendarTableEntryImage {

    private static final Color COLOR = new Color(140, 140, 140, 170);
    private static final Color LINE_COLOR = Color.BLACK;

    public static Image renderImage(List<CalendarTableCurrEntry> list, boolean mirrored, Insets tableInsets, Point location, OutputParameter<Point> offset) {
        // -1 marks the box as not yet started; an empty list leaves it so, and the method returns
        // null.
        int minLeft = -1;
        int minTop = -1;
        int maxRight = -1;
        int maxBottom = -1;
        Rectangle[] rects = new Rectangle[list.size()];
        boolean[] leftRounded = new boolean[list.size()];
        boolean[] rightRounded = new boolean[list.size()];
        boolean[] noFills = new boolean[list.size()];
        int index = 0;
        for (CalendarTableCurrEntry e : list) {
            if(minLeft == -1) {
                minLeft = e.getLeft();
                minTop = e.getTop();
                maxRight = e.getLeft() + e.getWidth();
                maxBottom = e.getTop() + e.getHeight();
            } else {
                minLeft = Math.min(minLeft, e.getLeft());
                minTop = Math.min(minTop, e.getTop());
                maxRight = Math.max(maxRight, e.getLeft() + e.getWidth());
                maxBottom = Math.max(maxBottom, e.getTop() + e.getHeight());
            }
            leftRounded[index] = e.isFirst();
            rightRounded[index] = e.isLast();
            // A status with no color in the properties table marks the shape as no-fill, and this
            // flag reaches the painters as their disabled argument.
            noFills[index] = CalendarTableEntryProperties.getColorForStatus(e.getStatus()) == null;
            Rectangle rect = e.getBounds();
            // Copied so the shift below does not move the entries themselves.
            rects[index] = new Rectangle(rect.x, rect.y, rect.width, rect.height);
            index += 1;
        }
        if(minLeft == -1) {
            return null;
        } else {
            // Offset maps from the given location to the image corner: location (100, 50), insets
            // left 2 and top 3, and a box starting at (20, 10) give (78, 37).
            offset.setValue(new Point(location.x - tableInsets.left - minLeft, location.y - tableInsets.top - minTop));
            for (int i = 0; i < rects.length; i++) {
                rects[i].x -= minLeft;
                rects[i].y -= minTop;
            }
            return renderImage(mirrored, maxRight - minLeft, maxBottom - minTop, rects, leftRounded, rightRounded, noFills);
        }
    }

    private static Image renderImage(boolean mirrored, int width, int height, Rectangle[] rects, boolean[] leftRounded, boolean[] rightRounded, boolean[] noFills) {
        // A box with zero width or height gives no image.
        if(width <= 0 || height <= 0) {
            return null;
        }

        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2D = (Graphics2D) image.getGraphics();
            for (int i = 0; i < rects.length; i++) {
				// The fill is painted first so the black outline stays visible on top of it.
				CalendarTableEntryPaint.fillRect(g2D, COLOR, rects[i].x, rects[i].y, rects[i].width, rects[i].height, mirrored, leftRounded[i], rightRounded[i], noFills[i]);
                CalendarTableEntryPaint.drawRect(g2D, LINE_COLOR, rects[i].x, rects[i].y, rects[i].width, rects[i].height, mirrored, leftRounded[i], rightRounded[i], noFills[i]);
            }
            return image;
        } catch(Exception ex) {
            return null;
        }
    }
}
