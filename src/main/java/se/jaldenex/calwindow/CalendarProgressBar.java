/*
 * Fixed-size panel holding one indeterminate progress bar, shown while active and hidden
 * otherwise. A private layout reports the same size as minimum, preferred and maximum, so the
 * panel keeps its space whether or not the bar is visible. The layout stretches the visible bar
 * over the area inside the insets. isActive reads the bar's visibility, which is the panel's only
 * state.
 */
package se.jaldenex.calwindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class CalendarProgressBar extends JPanel
{
    private static final long serialVersionUID = -3621685648753320045L;

    private final JProgressBar progressBar;

    public CalendarProgressBar(int width, int height, Color backgroundColor)
    {
        // The range is 0 to 1 with value 0. The bar is shown only as indeterminate, so the range
        // never shows progress.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1);
        progressBar.setValue(0);
        progressBar.setIndeterminate(false);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(false);

        if (backgroundColor != null)
            progressBar.setBackground(backgroundColor);

        setOpaque(backgroundColor != null);

        if (backgroundColor != null)
            setBackground(backgroundColor);

        setLayout(new ProgressPaneLayout(width, height));
        add(progressBar);

        // The bar starts visible, like any component, so this call hides it and leaves the
        // animation off.
        setActive(false);
    }

    public boolean isActive()
    {
        return progressBar.isVisible();
    }

    public void setActive(boolean active)
    {
        // Does nothing when the state is unchanged, avoiding a needless revalidate and repaint.
        if (isActive() != active)
        {
            if (active)
            {
                progressBar.setVisible(true);
                progressBar.setIndeterminate(true);
            }
            else
            {
                progressBar.setIndeterminate(false);
                progressBar.setVisible(false);
            }

            revalidate();
            repaint();
        }
    }

    /**
     * Tracks at most one component: a later add replaces the tracked one, and constraints are
     * ignored.
     */
    protected class ProgressPaneLayout implements LayoutManager2
    {
        private final Dimension size;
        private Component component;

        public ProgressPaneLayout(int width, int height)
        {
            size = new Dimension(width, height);
            component = null;
        }

        public void addLayoutComponent(String constraint, Component component)
        {
            addLayoutComponent(component, constraint);
        }

        public void addLayoutComponent(Component component, Object constraint)
        {
            this.component = component;
        }

        public void removeLayoutComponent(Component component)
        {
            if (this.component == component)
                this.component = null;
        }

        public Dimension maximumLayoutSize(Container parent)
        {
            return size;
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return size;
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return size;
        }

        public float getLayoutAlignmentX(Container parent)
        {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container parent)
        {
            return 0.5f;
        }

        public void invalidateLayout(Container parent)
        {
        }

        public void layoutContainer(Container parent)
        {
            // A hidden bar is not laid out and keeps its last bounds. Example: a panel 100 by 20
            // with insets of 2 on each side gives the bar bounds (2, 2, 96, 16).
            if (component != null && component.isVisible())
            {
                Dimension size = parent.getSize();
                Insets padding = parent.getInsets();

                component.setBounds(padding.left, padding.top, size.width - padding.left - padding.right, size.height - padding.top - padding.bottom);
            }
        }
    }
}
