package se.jaldenex.calwindow.calendar.table;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Comparator;

/**
 * Grid lines specify the lines in the background of the calendar.
 */
public class CalendarTableGridLine
{
    /**
     * Both arrays are indexed by colorScalar from 0 to 4, darkest to lightest. Index 4 of
     * LIGHT_COLORS equals index 3.
     */
    private final static Stroke STROKE = new BasicStroke(1.0f);
    private final static Color[] COLORS = { new Color(51,51,51), new Color(102,102,102), new Color(184,184,184), new Color(204,204,204), new Color(238,238,238) };
    private final static Color[] LIGHT_COLORS = { new Color(102,102,102), new Color(135,135,135), new Color(201,201,201), new Color(221,221,221), new Color(221,221,221) };

    private boolean vertical;
    private int x, y;
    private Color color;
    private Color lightColor;

    private Rectangle bounds = null;

    private boolean blocking;

    /**
     * Create new instance.
     * 
     * @param vertical
     *            Specifies if the line is vertical or otherwise horisontal.
     * @param color
     *            The color of the line.
     * @param x
     *            The x-position of the line.
     * @param y
     *            The y-position of the line.
     * @param blocking
     *            Indicate if some booking (some reservation) blocking this 
     *            time intervall or not.
     */
    public CalendarTableGridLine( boolean vertical, Color color, int x, int y, boolean blocking )
    {
        this.vertical = vertical;
        this.color = color;
        // With an explicit color there is no lighter variant, so getLightColor returns the same
        // color.
        lightColor = color;
        this.x = x;
        this.y = y;
        this.blocking = blocking;
    }

    /**
     * Create new instance.
     * 
     * @param vertical
     *            Specifies if the line is vertical or otherwise horisontal.
     * @param colorScalar
     *            The color of the line given as a scalar.
     * @param x
     *            The x position of the line.
     * @param y
     *            The y position of the line.
     * @param blocking
     *            Indicate if some booking (some reservation) blocking this time
     *            intervall or not.
     */
    public CalendarTableGridLine( boolean vertical, int colorScalar, int x, int y, boolean blocking )
    {
        this.vertical = vertical;
        // colorScalar must be 0 to 4; other values throw ArrayIndexOutOfBoundsException.
        color = COLORS[ colorScalar ];
        lightColor = LIGHT_COLORS[ colorScalar ];
        this.x = x;
        this.y = y;
        this.blocking = blocking;
    }

    /**
     * Frees all used rescources.
     */
    public void free()
    {
        // lightColor is kept, so after free getLightColor still works. getColor returns null for a
        // non-blocking line, and getBounds builds a new rectangle.
        color = null;
        bounds = null;
    }

    /**
     * Returns the first x position.
     * 
     * @return x position, int.
     */
    public int getX1()
    {
        return x;
    }

    /**
     * Returns the first y position.
     * 
     * @return y position, int.
     */
    public int getY1()
    {
        return y;
    }

    /**
     * Returns the second x position.
     * 
     * @param width
     *            Current view-port width.
     * @return x position, int.
     */
    public int getX2( int width )
    {
        // A vertical line runs from (x, y) down to (x, height); a horizontal one runs from (x, y)
        // across to (width, y).
        return (vertical ? x : width);
    }

    /**
     * Returns the second y position.
     * 
     * @param height
     *            Current view-port height.
     * @return y position, int.
     */
    public int getY2( int height )
    {
        return (vertical ? height : y);
    }

    /**
     * Returns the line stroke style.
     * 
     * @return Stroke, the stroke style.
     */
    public Stroke getStroke()
    {
        return STROKE;
    }

    /**
     * Returns the line color.
     * 
     * @return Color of the line.
     */
    public Color getColor()
    {
        //Different color when some booking is blocking this time intervall
        if ( isBlocking() )
        {
            // Blocking overrides the stored color with green; getLightColor is not affected.
            return Color.GREEN;
        } else
            return color;
    }

    /**
     * Returns the line color that is appreantly lighter than the regular color.
     * 
     * @return Color, lighter than the regular color.
     */
    public Color getLightColor()
    {
        return lightColor;
    }

    /**
     * Return the line bounds.
     * 
     * @param width
     *            Current view-port width.
     * @param height
     *            Current view-port height.
     * @param size
     *            Grid line size. If line is vertical the width will be this one.
     *            Otherwise will the height contain the line width.
     * @return The rectangle showing the line bounds.
     */
    public Rectangle getBounds( int width, int height, int size )
    {
        // Computed once and cached, so later calls ignore new width, height or size until free
        // clears it. For example, a vertical line at x=10, y=20 with size 1 and height 300 gives
        // Rectangle(10, 20, 1, 280).
        if ( bounds == null )
        {
            if ( vertical )
                bounds = new Rectangle( x, y, size, height - y );
            else
                bounds = new Rectangle( x, y, width - x, size );
        }
        return bounds;
    }

    /**
     * Check if the line is vertical or otherwise horisontal.
     * 
     * @return True if line is vertical, else false (horisontal line).
     */
    public boolean isVertical()
    {
        return vertical;
    }

    /**
     * Check if some booking (some reservation) blocking this time intervall or 
     * not.
     * 
     * @return True if any blocking object exists otherwise false.
     */
    public boolean isBlocking()
    {
        return blocking;
    }

    /**
     * Orders lines by x when vertical and by y otherwise. The other coordinate is ignored, so
     * lines sharing that position compare equal.
     */
    public static class CalendarTableGridLineComparator implements Comparator<CalendarTableGridLine>
    {
        private final boolean vertical;

        public CalendarTableGridLineComparator( boolean vertical )
        {
            this.vertical = vertical;
        }

        @Override
        public int compare( CalendarTableGridLine g1, CalendarTableGridLine g2 )
        {
            // Integer.compareTo is used instead of subtraction, which could overflow for far-apart
            // values.
            if ( vertical )
                return new Integer( g1.getX1() ).compareTo( g2.getX1() );
            else
                return new Integer( g1.getY1() ).compareTo( g2.getY1() );
        }
    }
}
