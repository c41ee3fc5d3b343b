/*
 * Main calendar panel that lays out a center view, an east sidebar and a south belowbar, and lets
 * the user resize the sidebar and belowbar by dragging their inner edges. mouseMoved shows a
 * resize cursor over a thin strip just outside each edge, mousePressed marks which edge is being
 * dragged, and mouseReleased applies the clamped new size, revalidates and reports it to the
 * window. The sidebar strip is tested first and wins where the two strips overlap. Every mouse
 * event also updates the shared mouse position.
 */
package se.jaldenex.calwindow;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import se.jaldenex.calwindow.belowbar.CalendarBelowbar;
import se.jaldenex.calwindow.sidebar.CalendarSidebar;
import se.jaldenex.general.MouseEventUtil;

public class CalendarMainPanel extends JPanel implements MouseListener, MouseMotionListener
{
    private static final long serialVersionUID = -979798494901921542L;

    private static final boolean BELOWBAR_RESIZE_ENABLED = true;

    /**
     * Clamps used on release: the sidebar's left edge stays at least MIN_LEFT from the panel's
     * left side, and the sidebar stays at least MIN_RIGHT wide.
     */
    private static final int MIN_LEFT = 200;
    private static final int MIN_RIGHT = 230;

    /**
     * Same clamps for the belowbar: its top edge stays at least MIN_TOP down, and it stays at
     * least MIN_BOTTOM high.
     */
    private static final int MIN_TOP = 200;
    private static final int MIN_BOTTOM = 200;

    private boolean sidebarDragged;
    /**
     * Thickness in pixels of the grab strips, set in the constructor to 3 for the sidebar's left
     * edge and 10 for the belowbar's top edge.
     */
    private int xOffset;
    private int yOffset;
    private boolean belowbarDragged;

    private final CalendarWindow window;

    private JComponent south;
    private CalendarSidebar sidebar;
    private CalendarBelowbar belowbar;
    private JComponent east;

    public CalendarMainPanel(CalendarWindow window, Color backgroundColor, Insets paddings, int minLeft, int minNorth, int minRight, int minSouth, int hGap, int vGap)
    {
        this.window = window;

        // Without a background colour the panel is transparent and keeps its default background.
        setOpaque(backgroundColor != null);

        if (backgroundColor != null)
            setBackground(backgroundColor);

        setBorder(BorderFactory.createEmptyBorder(paddings.top, paddings.left, paddings.bottom, paddings.right));
        setLayout(new CalendarWindowLayout(minLeft, minNorth, minRight, minSouth, hGap, vGap));

        xOffset = 3;
        yOffset = 10;
        south = null;
        sidebar = null;
        east = null;
        sidebarDragged = false;
        belowbarDragged = false;

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public void addCenter(JComponent component)
    {
        add(component, CalendarWindowLayout.CENTER);
    }

    /**
     * Keeps the bar, which mouseReleased resizes, and its view, which the mouse handlers hit-test.
     * A belowbar drag can only start after this call.
     */
    public void addSouth(CalendarBelowbar belowbar)
    {
        this.belowbar = belowbar;

        south = belowbar.getView();
        add(south, CalendarWindowLayout.SOUTH);
    }

    public void addEast(CalendarSidebar sidebar)
    {
        this.sidebar = sidebar;

        east = sidebar.getView();
        add(east, CalendarWindowLayout.EAST);
    }

    /**
     * Clearing the edge views stops later mouse events from hit-testing them. The sidebar and
     * belowbar references stay set.
     */
    public void free()
    {
        south = null;
        east = null;

        removeAll();
    }

    public void mouseClicked(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
    }

    public void mouseEntered(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);
    }

    /**
     * Leaving the panel restores the default cursor even during a drag, and the drag flags stay
     * set until release.
     */
    public void mouseExited(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);

        setCursor(Cursor.getDefaultCursor());
    }

    public void mousePressed(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);

        Point point = event.getPoint();
        boolean continueTesting = true;

        if (east != null && east.isVisible() && (point != null))
        {
            Dimension size = getSize();
            Dimension eastSize = east.getSize();
            int x = size.width - eastSize.width;
            int y = eastSize.height;

            // Example: a panel 1000 wide with a sidebar 300 wide gives x = 700, so a press with
            // 697 < point.x <= 700, within the sidebar's height, starts a sidebar drag.
            if (eastSize.width != 0 && (point.x <= x) && (point.x > (x - xOffset)) && (point.y <= y))
            {
                sidebarDragged = true;

                continueTesting = false;
                setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
        }

        // Skipped when the sidebar edge already matched, so one press never starts both drags.
        if (BELOWBAR_RESIZE_ENABLED && south != null && south.isVisible() && (point != null) && continueTesting)
        {
            Dimension size = getSize();
            Dimension southSize = south.getSize();
            int x = size.width;
            int y = size.height - southSize.height;

            // Example: a panel 800 high with a belowbar 200 high gives y = 600, so a press with
            // 590 < point.y <= 600 starts a belowbar drag.
            if (southSize.height != 0 && (point.y <= y) && (point.y > (y - yOffset)) && (point.x <= x))
            {
                belowbarDragged = true;
                setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
            }
        }
    }

    public void mouseReleased(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);

        if (sidebarDragged)
        {
            sidebarDragged = false;
            setCursor(Cursor.getDefaultCursor());

            Point point = event.getPoint();
            if (point != null)
            {
                // A panel 430 or fewer pixels wide ignores the drop, but the cursor has already
                // been reset.
                if (getWidth() > MIN_LEFT + MIN_RIGHT)
                {
                    // Example: in a panel 1000 wide, a release at x = 150 clamps to 200 and gives
                    // width 800, while a release at x = 900 gives 100, which is raised to 230.
                    int x = point.x;
                    if (x < MIN_LEFT)
                        x = MIN_LEFT;

                    int width = getWidth() - x;
                    if (width < MIN_RIGHT)
                        width = MIN_RIGHT;

                    sidebar.setSidebarWidth(width);

                    sidebar.invalidate();
                    revalidate();

                    // The window hears the new width only when a drop passes the checks above,
                    // after the layout has been revalidated.
                    window.sendSidebarResized(width);
                }
            }
        }

        if (BELOWBAR_RESIZE_ENABLED && belowbarDragged)
        {
            belowbarDragged = false;
            setCursor(Cursor.getDefaultCursor());

            Point point = event.getPoint();
            if (point != null)
            {
                if (getHeight() > MIN_TOP + MIN_BOTTOM)
                {
                    int y = point.y;
                    if (y < MIN_TOP)
                        y = MIN_TOP;

                    // Example: in a panel 800 high, a release at y = 700 gives 100, which is
                    // raised to 200, while a release at y = 50 clamps to 200 and gives 600.
                    int height = getHeight() - y;
                    if (height < MIN_BOTTOM)
                        height = MIN_BOTTOM;

                    belowbar.setBelowbarHeight(height);

                    belowbar.invalidate();
                    revalidate();

                    window.sendBelowbarResized(height);
                }
            }
        }
    }

    /**
     * Only keeps the resize cursor during a drag; the sizes change on release, not while dragging.
     */
    public void mouseDragged(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);

        if (sidebarDragged)
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));

        if (BELOWBAR_RESIZE_ENABLED && belowbarDragged)
            setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
    }

    public void mouseMoved(MouseEvent event)
    {
        MouseEventUtil.updateMousePosition(event);

        Point point = event.getPoint();
        boolean continueTesting = true;

        // Resets to the default cursor whenever the pointer is off the sidebar strip. The belowbar
        // test below may then set the south cursor.
        if (east != null && east.isVisible() && (point != null))
        {
            Dimension size = getSize();
            Dimension eastSize = east.getSize();
            int x = size.width - eastSize.width;
            int y = eastSize.height;

            if (eastSize.width != 0 && (point.x <= x) && (point.x > (x - xOffset)) && (point.y <= y))
            {
                continueTesting = false;
                setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
            else
            {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        else
        {
            setCursor(Cursor.getDefaultCursor());
        }

        // Checked only when the sidebar strip did not match.
        if (BELOWBAR_RESIZE_ENABLED && south != null && south.isVisible() && (point != null) && continueTesting)
        {
            Dimension size = getSize();
            Dimension southSize = south.getSize();
            int x = size.width;
            int y = size.height - southSize.height;

            if (southSize.height != 0 && (point.y <= y) && (point.y > (y - yOffset)) && (point.x <= x))
                setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));

            else if (continueTesting)
                setCursor(Cursor.getDefaultCursor());
        }
        else if (continueTesting)
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }
}
