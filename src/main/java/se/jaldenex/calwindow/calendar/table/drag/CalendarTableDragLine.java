/*
 * Shows a gray guide line that follows the pointer while a calendar table grid line is dragged.
 * setModel must run first: it reads the line's end points against the canvas size and builds the
 * strip of canvas the pointer may move in. updatePoint keeps the pointer only while it is inside
 * that strip. drawObject then draws the line through the pointer at the fixed end points and, when
 * a container was given, sets a resize cursor on it.
 */
package se.jaldenex.calwindow.calendar.table.drag;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import se.jaldenex.calwindow.calendar.table.CalendarTableGridLine;
import se.jaldenex.calwindow.calendar.table.CalendarTableModel;

/**
 * Draws the content of a calendar table drag line.
 *
 */
public class CalendarTableDragLine implements CalendarTableDragObject {

    private static final Color LINE_COLOR = new Color( 132, 132, 132, 255 );

    private final CalendarTableGridLine line;
    private final Container container;
    private final Cursor cursor;

    private CalendarTableModel model = null;
    private Rectangle bounds;

    private Point currentPoint = null;

    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private final Color color;

    /**
     * Passes no container, so no cursor is ever set and drawing only paints the line.
     */
    public CalendarTableDragLine( final CalendarTableGridLine line ) {
        this( line, null );
    }

    public CalendarTableDragLine( final CalendarTableGridLine line, final Container container ) {
        this.line = line;

        this.color = CalendarTableDragLine.LINE_COLOR;

        this.container = container;

        if ( this.container == null ) {
            this.cursor = null;
        } else {
            // A vertical line moves sideways, so it gets the east resize cursor; a horizontal line
            // gets the south one.
            if ( this.line.isVertical() ) {
                this.cursor = Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
            } else {
                this.cursor = Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
            }
        }
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#setModel(se.jaldenex.calwindow.calendar.table.CalendarTableModel) */
    public void setModel( final CalendarTableModel model ) {
        this.model = model;

        // The canvas size is needed because the far end points come from getX2 and getY2 given
        // that size.
        final int canvasWidth = this.model.getCanvasWidth();
        final int canvasHeight = this.model.getCanvasHeight();

        this.x1 = this.line.getX1();
        this.y1 = this.line.getY1();

        this.x2 = this.line.getX2( canvasWidth );
        this.y2 = this.line.getY2( canvasHeight );

        // The allowed strip spans the line's own extent along its length and the whole canvas
        // across it. For a vertical line with y1 = 20 and y2 = 580 on an 800-wide canvas, bounds
        // is (0, 20, 800, 561); the +1 keeps the end row inside.
        if ( this.line.isVertical() ) {
            this.bounds = new Rectangle( 0, this.y1, canvasWidth, this.y2 - this.y1 + 1 );
        } else {
            this.bounds = new Rectangle( this.x1, 0, this.x2 - this.x1 + 1, canvasHeight );
        }
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#setPoint(java.awt.Point) */
    public void setPoint( final Point point ) {
        this.currentPoint = point;
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#updatePoint(java.awt.Point) */
    public void updatePoint( final Point newCurrentPoint ) {
        // Relies on bounds from setModel. A point outside the strip clears currentPoint, so
        // nothing is drawn until the pointer comes back.
        if ( ( newCurrentPoint == null ) || ( !this.bounds.contains( newCurrentPoint ) ) ) {
            this.currentPoint = null;
        } else {
            this.currentPoint = newCurrentPoint;
        }

    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#drawObject(java.awt.Graphics2D, java.awt.Rectangle) */
    public void drawObject( final Graphics2D g, final Rectangle clipRect ) {
        // The cursor is set on every draw while a point is held, not only once.
        if ( this.currentPoint != null ) {

            if ( this.container != null ) {
                this.container.setCursor( this.cursor );
            }

            g.setColor( this.color );

            // Only the coordinate across the line follows the pointer; the end points stay as
            // computed in setModel.
            if ( this.line.isVertical() ) {
                g.drawLine( this.currentPoint.x, this.y1, this.currentPoint.x, this.y2 );
            } else {
                g.drawLine( this.x1, this.currentPoint.y, this.x2, this.currentPoint.y );
            }
        }
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#showCurrentEntry() */
    public boolean showCurrentEntry() {
        return true;
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#getBounds() */
    public Rectangle getBounds() {
        // Gives no bounds, image or offset; all of the line's appearance comes from drawObject.
        return null;
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#getDragImage() */
    public Image getDragImage() {
        return null;
    }

    /* (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#getDragOffset() */
    public Point getDragOffset() {
        return null;
    }
}
