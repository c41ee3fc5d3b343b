/*
 * Defines what the calendar table drag code needs from a dragged object: it takes the model and
 * pointer positions, paints itself into a clip area, and reports bounds, an image and an offset.
 */
package se.jaldenex.calwindow.calendar.table.drag;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import se.jaldenex.calwindow.calendar.table.CalendarTableModel;

/**
 * Draws the content of a calendar table drag object.
 */
public interface CalendarTableDragObject {

    void setModel( CalendarTableModel model );

    void setPoint( Point point );

    void updatePoint( Point point );

    void drawObject( Graphics2D g, Rectangle clipRect );

    boolean showCurrentEntry();

    Rectangle getBounds();

    Image getDragImage();

    Point getDragOffset();

}
