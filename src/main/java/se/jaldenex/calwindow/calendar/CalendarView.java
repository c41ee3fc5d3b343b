/*
 * Builds the on-screen layout for one calendar model: the center holds a component tree derived
 * from the model's root item, and the south slot holds a component passed in. getContents recurses
 * over the items. A split item becomes a CalendarArea container with two children and a weight, an
 * area item contributes its own view, and a missing item becomes an empty bordered panel.
 * createNew discards the previous tree and rebuilds it, so it needs model, window and south to
 * still be set; free() clears them, and visibility follows the model.
 */
package se.jaldenex.calwindow.calendar;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.window.border.TimeEditBorder;

public class CalendarView extends JPanel {

    private static final long serialVersionUID = -7173715042452107494L;
    private CalendarWindow window;
    private CalendarModel model;
    private final Color background;
    private Calendar controller;
    private JComponent contents;
    private JComponent south;
    /**
     * Both borders are built once so updateBorder can compare by identity and skip setBorder when
     * the wanted one is already installed.
     */
    private final Border NORMAL_BORDER;
    private final Border SIDEBAR_BORDER;

    public CalendarView(CalendarWindow window, Calendar controller, CalendarModel model, Color background, JComponent south) {
        this.window = window;
        this.controller = controller;
        this.background = background;
        this.model = model;
        this.contents = null;
        this.south = south;
        this.NORMAL_BORDER = new TimeEditBorder(window.getColorPrefs().getBorderLineColor(), 0, 0, 1, 0);
        this.SIDEBAR_BORDER = new TimeEditBorder(window.getColorPrefs().getBorderLineColor(), 0, 0, 1, 1);
        setLayout(new BorderLayout());
        // Without a background color the panel is transparent and its parent shows through.
        setOpaque(background != null);
        if(background != null) {
            setBackground(background);
        }
        setEnabled(true);
        setFocusable(true);
        setFocusTraversalKeysEnabled(true);
        setBorder(NORMAL_BORDER);
        // Runs last because it reads model, window, controller and south, which must already be
        // assigned.
        createNew();
    }

    public void free() {
        clearView();
        window = null;
        this.model = null;
        this.controller = null;
        this.south = null;
    }

    public void updateBorder(boolean normalBorder) {
        if(normalBorder) {
            if(getBorder() != NORMAL_BORDER) {
                setBorder(NORMAL_BORDER);
            }
        } else {
            if(getBorder() != SIDEBAR_BORDER) {
                setBorder(SIDEBAR_BORDER);
            }
        }
    }

    private void clearView() {
        removeAll();
        // Only a CalendarArea built by getContents is freed; a view returned by an area item is
        // detached but not freed.
        if(contents instanceof CalendarArea) {
            ((CalendarArea) contents).free();
        }
        contents = null;
    }

    public void createNew() {
        clearView();
        contents = getContents(model.getItem());
        add(contents, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        invalidate();
    }


    @Override
    public boolean isVisible() {
        // After free() the model is null, so the view reports itself hidden.
        return model != null ? model.isVisible() : false;
    }

    private JComponent getContents(CalendarItem item) {
        if(item != null) {
            if(item.isArea()) {
                return item.getArea().getView();
            } else {
                // Orientation is passed as 1 for right-left splits and 0 otherwise, and both
                // children are built recursively. A split whose left child is an area and whose
                // right child is null yields a CalendarArea holding that area's view and a
                // placeholder panel.
                CalendarArea area = new CalendarArea(window, controller, item.isRightLeft() ? 1 : 0, background);
                area.addComponents(getContents(item.getLeftTopItem()), getContents(item.getRightBottomItem()));
                area.setWeight(item.getWeight());
                return area;
            }
        }

        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setBackground(background);
        panel.setBorder(BorderFactory.createLineBorder(window.getColorPrefs().getBorderLineColor()));
        return panel;
    }
}
