/*
 * Transparent overlay panel that catches mouse, motion and wheel events on itself and re-sends
 * each one to the calendar canvas below, translated into the canvas's coordinate system. Click,
 * press, release, enter and drag events first update MouseEventUtil's recorded mouse position;
 * exit, move and wheel events are forwarded without that update. Besides forwarding, it paints one
 * filled green rectangle in its centre.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.jaldenex.general.MouseEventUtil;

public class CalendarTableGlassPane extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener
{
    private static final long serialVersionUID = -7144828907718479257L;

    //
    // Dispatch to canvas
    //
    private CalendarTableCanvas canvas;

    public CalendarTableGlassPane(CalendarTableCanvas canvas)
    {
        this.canvas = canvas;

        // Non-opaque so the canvas underneath shows through except where paintComponent draws;
        // because the pane registers itself as the listener, events stop here and have to be
        // re-sent.
        setOpaque(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        final Dimension d = getSize();

        g.setColor(Color.GREEN);
        // Centres a 100 by 200 rectangle, so on a 500 by 400 pane it starts at (200, 100).
        g.fillRect((d.width - 100) / 2, (d.height - 200) / 2, 100, 200);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        MouseEventUtil.updateMousePosition(e);
        dispatchMouseEvent(e);
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        MouseEventUtil.updateMousePosition(e);
        dispatchMouseEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        MouseEventUtil.updateMousePosition(e);
        dispatchMouseEvent(e);
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        MouseEventUtil.updateMousePosition(e);
        dispatchMouseEvent(e);
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        dispatchMouseEvent(e);
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        MouseEventUtil.updateMousePosition(e);
        dispatchMouseEvent(e);
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        dispatchMouseEvent(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // The static type MouseWheelEvent selects the wheel overload below, so the scroll type,
        // amount and rotation are kept.
        dispatchMouseEvent(e);
    }

    private void dispatchMouseEvent(MouseEvent e)
    {
        // convertPoint maps the pane-relative point onto the canvas, since the two components may
        // have different origins; the copy names the canvas as its source so the canvas's own
        // listeners receive it with matching coordinates.
        final Point point = SwingUtilities.convertPoint(this, e.getX(), e.getY(), canvas);
        final MouseEvent newE =
                new MouseEvent(
                    canvas,
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    point.x,
                    point.y,
                    e.getClickCount(),
                    e.isPopupTrigger()
                );

        canvas.dispatchEvent(newE);
    }

    private void dispatchMouseEvent(MouseWheelEvent e)
    {
        final Point point = SwingUtilities.convertPoint(this, e.getX(), e.getY(), canvas);
        final MouseWheelEvent newE =
                new MouseWheelEvent(
                    canvas,
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    point.x,
                    point.y,
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getScrollType(),
                    e.getScrollAmount(),
                    e.getWheelRotation()
                );

        canvas.dispatchEvent(newE);
    }
}
