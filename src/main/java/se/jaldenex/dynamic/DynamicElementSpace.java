/*
 * A blank, non-focusable spacer panel whose size and background come from an XML node. The width
 * and height attributes become one fixed size used for the minimum, preferred and maximum sizes. A
 * missing attribute gives 0 and an unparsable one gives the thickness of a scroll bar. A hex
 * background colour makes the panel opaque and painted in that flat colour.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import se.jaldenex.xml.XMLNode;

public class DynamicElementSpace extends JPanel
{
    private static final long serialVersionUID = -8973915545106270579L;
    
    private final Dimension size;

    private final Color background;
        
    public DynamicElementSpace(final XMLNode space, final Color parentBackground)
    {
        final String backgroundColor = DynamicUtilities.getBackgroundColor(space);
        
        // Stays null when the attribute is missing or empty, leaving the panel transparent with
        // default painting; an undecodable value falls back to parentBackground, which may itself
        // be null.
        Color background = null;
        
        if (backgroundColor != null && !backgroundColor.equals(""))
        {
            try
            {
                // The attribute holds bare hex digits, so "FF0000" is decoded as 0xFF0000.
                background = Color.decode("0x" + backgroundColor);
            }
            catch (final Exception x)
            {
                background = parentBackground;
            }
        }
        
        this.background = background;
        
        setOpaque(this.background != null);
        
        String width = null;
        String height = null;
        
        if (space != null)
        {
            width = space.getAttribute("width");
            height = space.getAttribute("height");
        }
        
        // -1 means unset (0), -2 means unparsable (scroll bar size)
        int w = -1;

        if (width != null && !width.equals(""))
        {
            try
            {
                w = Integer.parseInt(width);
            }
            catch (final Exception x)
            {
                w = -2;
            }
        }

        // After this a width is 0 when missing, the parsed value when numeric, or -2; for example
        // width="abc" later becomes the vertical scroll bar's preferred width.
        if (w == -1)
        {
            w = 0;
        }

        int h = -1;

        if (height != null && !height.equals(""))
        {
            try
            {
                h = Integer.parseInt(height);
            }
            catch (final Exception x)
            {
                h = -2;
            }
        }

        if (h == -1)
        {
            h = 0;
        }

        if (w == -2)
        {
            final JScrollBar sb = new JScrollBar(JScrollBar.VERTICAL);

            w = sb.getPreferredSize().width;
        }
        
        if (h == -2)
        {
            final JScrollBar sb = new JScrollBar(JScrollBar.HORIZONTAL);

            h = sb.getPreferredSize().height;
        }
        
        // Negative numbers that were parsed are kept up to here: width="-3" with height="10" gives
        // 0 by 10, and both negative gives null, so JPanel's own sizing applies.
        if (h >= 0 || w >= 0)
        {
            this.size = new Dimension(Math.max(w, 0), Math.max(h, 0));
        }
        else
        {
            this.size = null;
        }
        
        // Not focusable, so keyboard focus traversal passes over the spacer.
        setFocusable(false); 
    }
    
    public void free()
    {
        
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        // All three size getters return this same Dimension object directly.
        if (size != null)
        {
            return size;
        }
        
        return super.getMinimumSize();
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        if (size != null)
        {
            return size;
        }
        
        return super.getPreferredSize();
    }
    
    @Override
    public Dimension getMaximumSize()
    {
        if (size != null)
        {
            return size;
        }
        
        return super.getMaximumSize();
    }
    
    @Override
    public void paintComponent(final Graphics g)
    {
        // With a background set, the whole bounds are filled with it instead of the look-and-feel
        // painting.
        if (background == null)
        {
            super.paintComponent(g);
        }
        else
        {
            g.setColor(background);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
