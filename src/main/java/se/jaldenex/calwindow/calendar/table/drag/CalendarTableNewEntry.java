/*
 * Paints the shaded preview of an entry being created by dragging across the calendar table.
 * setModel and setPoint each call init, which sets bounds to the canvas minus the model's content
 * insets once both the model and the start point are known. updatePoint then tracks the pointer
 * inside those bounds and notes whether it has left the start point. drawObject asks getDrawAreas
 * for the grid columns, or rows when the drag direction is not vertical, that lie between the
 * start and the current point, and stops at blocking grid lines. It paints one piece per area with
 * the first and last pieces trimmed to the pointer coordinates, adds guide lines across the clip
 * rectangle, and sets a resize cursor on the container.
 */
package se.jaldenex.calwindow.calendar.table.drag;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;

import se.jaldenex.calwindow.calendar.table.CalendarTableEntryPaint;
import se.jaldenex.calwindow.calendar.table.CalendarTableGridLine;
import se.jaldenex.calwindow.calendar.table.CalendarTableModel;

/**
 * The new entry that is drawn, when the user drag the mouse cursor to create a
 * new entry.
 */
public class CalendarTableNewEntry implements CalendarTableDragObject {

    /**
     * Translucent fill (alpha 170), so the grid stays visible under the preview.
     */
    private static final Color COLOR = new Color( 140, 140, 140, 170 );

    private static final Color LINE_COLOR = Color.BLACK;

    private static final Color BORDER_LINE_COLOR = new Color( 235, 125, 125 );

    private final Container container;

    /**
     * When true, nothing is drawn until the pointer has moved off the start point, so a plain
     * click shows no preview.
     */
    private final boolean drawOnMove;

    private CalendarTableModel model = null;

    /**
     * Set to false only in the constructor and set to true by updatePoint. Once set, it stays true
     * for this object.
     */
    private boolean mouseMoved;
    private Point startPoint;
    private Point currentPoint;
    /**
     * Stays null until both the model and the start point are present; updatePoint needs it set.
     */
    private Rectangle bounds;

    public CalendarTableNewEntry( final Container container, final boolean drawOnMove ) {
        this.container = container;
        this.drawOnMove = drawOnMove;
        this.mouseMoved = false;
        this.startPoint = null;
        this.currentPoint = null;
        this.bounds = null;
    }

    /*
     * (non-Javadoc)
     * @see
     * se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#setModel
     * (se.jaldenex.calwindow.calendar.table.CalendarTableModel)
     */
    public void setModel( final CalendarTableModel model ) {
        this.model = model;
        // Calling init here and in setPoint lets the model and the start point arrive in either
        // order.
        init();
    }

    /*
     * (non-Javadoc)
     * @see
     * se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#setPoint
     * (java.awt.Point)
     */
    public void setPoint( final Point point ) {
        // The start point doubles as the first current point, so a preview can be drawn before any
        // update arrives.
        this.startPoint = point;
        this.currentPoint = point;
        init();
    }

    private void init() {
        if ( ( this.model != null ) && ( this.startPoint != null ) ) {
            final int canvasWidth = this.model.getCanvasWidth();
            final int canvasHeight = this.model.getCanvasHeight();

            final Insets contentInsets = this.model.getContentInsets();

            // Content area inside the insets. For an 800x600 canvas with insets left 50, top 20
            // and right and bottom 0, this gives (50, 20, 750, 580).
            this.bounds =
                new Rectangle( contentInsets.left, contentInsets.top, canvasWidth
                    - contentInsets.left - contentInsets.right, canvasHeight - contentInsets.top
                        - contentInsets.bottom );
        }
    }

    /*
     * (non-Javadoc)
     * @see se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#
     * updatePoint(java.awt.Point)
     */
    public void updatePoint( final Point newCurrentPoint ) {
        // Requires init to have built bounds, which needs both setModel and setPoint first. A
        // pointer outside the content area clears currentPoint, and that hides the preview.
        if ( ( newCurrentPoint == null ) || ( !this.bounds.contains( newCurrentPoint ) ) ) {
            this.currentPoint = null;
        } else {
            this.currentPoint = newCurrentPoint;
        }

        // Counts as movement only the first time an in-bounds point differs from the start point.
        if ( ( !this.mouseMoved ) && ( this.currentPoint != null ) ) {
            if ( !this.startPoint.equals( this.currentPoint ) ) {
                this.mouseMoved = true;
            }
        }
    }

    /**
     * Returns the grid cells the drag covers, in grid order. In the vertical drag direction these
     * are columns between consecutive getGridTop lines, each the full content height plus one.
     * Otherwise they are rows between consecutive getGridLeft lines, each the full content width
     * plus one. Blocking lines limit the result to the section that holds the start point.
     */
    private Rectangle[] getDrawAreas( final Point point1, final Point point2 ) {
        final LinkedList<Rectangle> rectLinkList = new LinkedList<Rectangle>();

        if ( this.model.isEntryDragDirectionVertical() ) {
            // Both the start and the current coordinate are shifted left by 2 before being
            // compared with grid line positions.
            final int startPos = point1.x - 2;
            int p1 = startPos;
            int p2 = point2.x - 2;

            // After sorting, p1 and p2 are the low and high ends of the drag range, whichever way
            // the pointer went. startPos keeps the unsorted start value.
            if ( p1 > p2 ) {
                final int temp = p1;
                p1 = p2;
                p2 = temp;
            }

            // Becomes true once a blocking line is found before the start point.
            boolean blocking = false;
            CalendarTableGridLine prevLine = null;

            // For example, with grid lines at x = 0, 100, 200 and 300, start x = 152 and current x
            // = 252, the range is 150..250. The columns beginning at 100 and 200 are added, the 0
            // column is skipped since 100 > 150 fails, and the last column from 300 fails 300 <=
            // 250.
            for ( final CalendarTableGridLine gLine : this.model.getGridTop() ) {
                if ( prevLine != null ) {
                    final int prevX1 = prevLine.getX1();
                    final int currX1 = gLine.getX1();

                    // A blocking line before the start point throws away every column found so
                    // far, so only columns right of the nearest such line survive.
                    if ( prevLine.isBlocking() ) {
                        if ( startPos > prevX1 ) {
                            rectLinkList.clear();
                            blocking = true;
                        }
                    }

                    // A column is added when it overlaps the range: its right line lies past p1
                    // and its left line is not past p2.
                    if ( ( currX1 > p1 ) && ( prevX1 <= p2 ) ) {
                        rectLinkList.add( new Rectangle( prevX1, this.bounds.y, currX1 - prevX1,
                                                         this.bounds.height + 1 ) );

                        // Ends the scan at the first blocking line at or after the start point,
                        // but only when a blocking line was already seen before the start. Setting
                        // prevLine first makes the check below treat that line as the last one
                        // reached.
                        if ( gLine.isBlocking() ) {
                            if ( blocking ) {
                                if ( startPos <= currX1 ) {
                                    prevLine = gLine;
                                    break;
                                }
                            }
                        }
                    }
                }

                prevLine = gLine;
            }

            // The column after the last line reached extends to the content area's right edge. It
            // is skipped when a blocking line was passed before the start and that last line is
            // itself blocking at or after the start. A blocking last line before the start drops
            // the columns collected so far.
            if ( ( prevLine != null )
                && ( ( !blocking ) || ( !prevLine.isBlocking() ) || ( startPos > prevLine.getX1() ) ) ) {
                final int prevX1 = prevLine.getX1();

                if ( prevLine.isBlocking() && ( startPos > prevX1 ) ) {
                    rectLinkList.clear();
                }

                if ( ( this.bounds.x + this.bounds.width ) > p1 ) {
                    if ( prevX1 <= p2 ) {
                        rectLinkList.add( new Rectangle( prevX1, this.bounds.y,
                                                         this.bounds.x + this.bounds.width - prevX1,
                                                         this.bounds.height + 1 ) );
                    }
                }
            }
        } else {
            // Mirrors the column logic for rows, using y positions of the left grid lines and the
            // content area's bottom edge.
            final int startPos = point1.y - 2;
            int p1 = startPos;
            int p2 = point2.y - 2;

            if ( p1 > p2 ) {
                final int temp = p1;
                p1 = p2;
                p2 = temp;
            }

            boolean blocking = false;
            CalendarTableGridLine prevLine = null;

            for ( final CalendarTableGridLine gLine : this.model.getGridLeft() ) {
                if ( prevLine != null ) {
                    final int prevY1 = prevLine.getY1();
                    final int currY1 = gLine.getY1();

                    // A blocking row line above the start drops the rows collected so far.
                    if ( prevLine.isBlocking() ) {
                        if ( startPos > prevY1 ) {
                            rectLinkList.clear();
                            blocking = true;
                        }
                    }

                    // A row is added when it overlaps the sorted range p1..p2.
                    if ( ( currY1 > p1 ) && ( prevY1 <= p2 ) ) {
                        rectLinkList.add( new Rectangle( this.bounds.x, prevY1,
                                                         this.bounds.width + 1, currY1 - prevY1 ) );

                        // Stops at a blocking line at or below the start, once one above it has
                        // been seen.
                        if ( gLine.isBlocking() ) {
                            if ( blocking ) {
                                if ( startPos <= currY1 ) {
                                    prevLine = gLine;
                                    break;
                                }
                            }
                        }
                    }
                }

                prevLine = gLine;
            }

            // The last row runs from the last line reached to the content bottom. It follows the
            // same skip and clear rules as the column case above.
            if ( ( prevLine != null )
                && ( ( !blocking ) || ( !prevLine.isBlocking() ) || ( startPos > prevLine.getY1() ) ) ) {
                final int prevY1 = prevLine.getY1();

                if ( prevLine.isBlocking() && ( startPos > prevY1 ) ) {
                    rectLinkList.clear();
                }

                if ( ( this.bounds.y + this.bounds.height ) > p1 ) {
                    if ( prevY1 <= p2 ) {
                        rectLinkList.add( new Rectangle( this.bounds.x, prevY1,
                                                         this.bounds.width + 1,
                                                         this.bounds.y + this.bounds.height - prevY1 ) );
                    }
                }
            }
        }

        // Gives an empty array when no cell overlaps the range; drawObject then draws nothing.
        return rectLinkList.toArray( new Rectangle[0] );
    }

    /*
     * (non-Javadoc)
     * @see
     * se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#drawObject
     * (java.awt.Graphics2D, java.awt.Rectangle)
     */
    public void drawObject( final Graphics2D g, final Rectangle clipRect ) {
        // A null currentPoint, whether from an out-of-bounds update or a null point, hides the
        // preview. Drawing also relies on a non-null container, because setCursor is called on it
        // without a check.
        if ( this.currentPoint != null ) {
            if ( ( !this.drawOnMove ) || ( this.mouseMoved ) ) {

                final Rectangle[] rectArr = getDrawAreas( this.startPoint, this.currentPoint );

                if ( ( rectArr != null ) && ( rectArr.length != 0 ) ) {
                    int p1;
                    int p2;
                    if ( this.model.isEntryDragDirectionVertical() ) {
                        // A single column: the piece spans that column's width and runs from the
                        // smaller to the larger pointer y. The cursor points south when dragging
                        // down and north otherwise.
                        if ( rectArr.length == 1 ) {
                            if ( this.startPoint.y < this.currentPoint.y ) {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.S_RESIZE_CURSOR ) );

                                p1 = this.startPoint.y;
                                p2 = this.currentPoint.y;
                            } else {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.N_RESIZE_CURSOR ) );

                                p1 = this.currentPoint.y;
                                p2 = this.startPoint.y;
                            }

                            // Guide lines at both y ends run across the whole clip rectangle. They
                            // are drawn first, so the entry outline and fill paint over them
                            // inside the column.
                            if ( clipRect != null ) {
                                g.setColor( CalendarTableNewEntry.BORDER_LINE_COLOR );
                                g.drawLine( clipRect.x, p1, clipRect.x + clipRect.width - 1, p1 );
                                g.drawLine( clipRect.x, p2, clipRect.x + clipRect.width - 1, p2 );
                            }

                            final int x = rectArr[0].x;
                            final int y = p1;
                            // Width and height get +1 so the end column line and the pointer row
                            // are included. A drag from y = 100 to 160 gives h = 61.
                            final int w = rectArr[0].width + 1;
                            final int h = p2 - p1 + 1;

                            CalendarTableEntryPaint.drawRect( g,
                                                              CalendarTableNewEntry.LINE_COLOR,
                                                              x, y, w, h, true, true, true, true );

                            CalendarTableEntryPaint.fillRect( g, CalendarTableNewEntry.COLOR, x, y,
                                                              w, h, true, true, true, true );
                        } else {
                            // Across several columns the direction is taken from x, so a drag to
                            // the left puts the current point's y at the top of the first piece.
                            if ( this.startPoint.x <= this.currentPoint.x ) {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.S_RESIZE_CURSOR ) );

                                p1 = this.startPoint.y;
                                p2 = this.currentPoint.y;
                            } else {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.N_RESIZE_CURSOR ) );

                                p1 = this.currentPoint.y;
                                p2 = this.startPoint.y;
                            }

                            if ( clipRect != null ) {
                                g.setColor( CalendarTableNewEntry.BORDER_LINE_COLOR );
                                g.drawLine( clipRect.x, p1, clipRect.x + clipRect.width - 1, p1 );
                                g.drawLine( clipRect.x, p2, clipRect.x + clipRect.width - 1, p2 );
                            }

                            // Each column is painted separately. The first starts at p1 and runs
                            // to its cell bottom: h = height - (p1 - cell.y). Middle columns take
                            // the full cell. The last ends at p2 with h = p2 - cell.y + 1. Only
                            // the first piece gets the second edge flag and only the last gets the
                            // third.
                            for ( int i = 0; i < rectArr.length; i++ ) {
                                final int x = rectArr[i].x;
                                final int y = i == 0 ? p1 : rectArr[i].y;
                                final int w = rectArr[i].width + 1;
                                final int h =
                                    i != rectArr.length - 1 ? rectArr[i].height - y
                                        + rectArr[i].y : p2 - y + 1;

                                CalendarTableEntryPaint.drawRect( g,
                                                                  CalendarTableNewEntry.LINE_COLOR,
                                                                  x, y, w, h, true, i == 0,
                                                                  i == rectArr.length - 1, true );

                                CalendarTableEntryPaint.fillRect( g, CalendarTableNewEntry.COLOR,
                                                                  x, y, w, h, true, i == 0,
                                                                  i == rectArr.length - 1, true );
                            }
                        }
                    } else {
                        // Horizontal direction: rows replace columns, and x plays the role that y
                        // has in the vertical case.
                        if ( rectArr.length == 1 ) {
                            if ( this.startPoint.x <= this.currentPoint.x ) {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );

                                p1 = this.startPoint.x;
                                p2 = this.currentPoint.x;
                            } else {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.W_RESIZE_CURSOR ) );

                                p1 = this.currentPoint.x;
                                p2 = this.startPoint.x;
                            }

                            // For one row the piece runs from the smaller to the larger pointer x,
                            // so a drag from x = 40 to 90 gives w = 51.
                            final int x = p1;
                            final int y = rectArr[0].y;
                            final int w = p2 - p1 + 1;
                            final int h = rectArr[0].height + 1;

                            if ( clipRect != null ) {
                                g.setColor( CalendarTableNewEntry.BORDER_LINE_COLOR );
                                g.drawLine( x, clipRect.y, x, clipRect.y + clipRect.height - 1 );
                                g.drawLine( x + w - 1, clipRect.y, x + w - 1, clipRect.y
                                        + clipRect.height - 1 );
                            }

                            CalendarTableEntryPaint.drawRect( g,
                                                              CalendarTableNewEntry.LINE_COLOR,
                                                              x, y, w, h, false, true, true, true );

                            CalendarTableEntryPaint.fillRect( g, CalendarTableNewEntry.COLOR, x, y,
                                                              w, h, false, true, true, true );
                        } else {
                            // Across several rows the direction is taken from y, so dragging
                            // upward puts the current point's x at the left of the first piece.
                            if ( this.startPoint.y <= this.currentPoint.y ) {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );

                                p1 = this.startPoint.x;
                                p2 = this.currentPoint.x;
                            } else {
                                this.container.setCursor( Cursor
                                        .getPredefinedCursor( Cursor.W_RESIZE_CURSOR ) );

                                p1 = this.currentPoint.x;
                                p2 = this.startPoint.x;
                            }

                            // Guide lines at p1 and p2 run the full height of the clip rectangle.
                            if ( clipRect != null ) {
                                g.setColor( CalendarTableNewEntry.BORDER_LINE_COLOR );
                                g.drawLine( p1, clipRect.y, p1, clipRect.y + clipRect.height - 1 );
                                g.drawLine( p2, clipRect.y, p2, clipRect.y + clipRect.height - 1 );
                            }

                            // The first row starts at p1 and runs to its cell's right edge, middle
                            // rows take the whole cell, and the last row ends at p2 inclusive.
                            for ( int i = 0; i < rectArr.length; i++ ) {
                                final int x = i == 0 ? p1 : rectArr[i].x;
                                final int y = rectArr[i].y;
                                final int w =
                                    i != rectArr.length - 1 ? rectArr[i].width - x
                                        + rectArr[i].x : p2 - x + 1;
                                final int h = rectArr[i].height + 1;

                                CalendarTableEntryPaint.drawRect( g,
                                                                  CalendarTableNewEntry.LINE_COLOR,
                                                                  x, y, w, h, false, i == 0,
                                                                  i == rectArr.length - 1, true );

                                CalendarTableEntryPaint.fillRect( g, CalendarTableNewEntry.COLOR, x,
                                                                  y, w, h, false, i == 0,
                                                                  i == rectArr.length - 1, true );
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#
     * showCurrentEntry()
     */
    public boolean showCurrentEntry() {
        // Always true, and the three methods below always return null; the preview is painted only
        // through drawObject.
        return true;
    }

    /*
     * (non-Javadoc)
     * @se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#getBounds
     * ()
     */
    public Rectangle getBounds() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#
     * getDragImage()
     */
    public Image getDragImage() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject#
     * getDragOffset()
     */
    public Point getDragOffset() {
        return null;
    }
}
