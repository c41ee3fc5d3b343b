/*
 * Positions a single component inside a container, respecting the container's insets. On each axis
 * the component either fills the free space (FILL) or gets its preferred size limited to that
 * space, placed at the start, centre or end. Preferred and minimum sizes are the component's sizes
 * plus insets. The component is whichever one was added most recently.
 */
package se.jaldenex.dynamic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

//############################################################
//# Layouter för en komponent
//############################################################

public class DynamicSinglePaneLayout implements LayoutManager2 {
    /**
     * The same numbers serve both axes, so LEFT/TOP and RIGHT/BOTTOM are equal, and any value
     * other than CENTER, RIGHT/BOTTOM or FILL acts as the start side.
     */
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 2;
    public static final int FILL = 3;
    private final int align;
    private final int valign;
    /**
     * Only one component is tracked; each add replaces the previous reference.
     */
    private Component component;

    /**
     * Konstruktor.
     */
    public DynamicSinglePaneLayout(final int align, final int valign) {
        this.align = align;
        this.valign = valign;
        this.component = null;
    }

    /**
     * Lägg till komponent.
     */
    @Override
    public void addLayoutComponent(final String key, final Component component) {
        // The string key is passed along as constraints, which are ignored.
        addLayoutComponent(component, key);
    }

    /**
     * Lägg till komponent.
     */
    @Override
    public void addLayoutComponent(final Component component, @SuppressWarnings("unused") final Object constraints) {
        this.component = component;
    }

    /**
     * Ta bort komponent.
     */
    @Override
    public void removeLayoutComponent(final Component component) {
        // The identity check means removing some other component leaves the tracked one in place.
        if (this.component == component) this.component = null;
    }

    /**
     * Avgör maximal storlek.
     */
    @Override
    public Dimension maximumLayoutSize(@SuppressWarnings("unused") final Container container) {
        // Insets are not added here; with no component the maximum is unbounded.
        return this.component != null ? this.component.getMaximumSize() : new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Avgör föredragen storlek.
     */
    @Override
    public Dimension preferredLayoutSize(final Container container) {
        // With no component the preferred size is just the insets, for example 4+4 by 2+2 gives
        // 8x4.
        return addInsets(this.component != null ? this.component.getPreferredSize() : new Dimension(0, 0), container);
    }

    /**
     * Avgör minsta storlek.
     */
    @Override
    public Dimension minimumLayoutSize(final Container container) {
        return addInsets(this.component != null ? this.component.getMinimumSize() : new Dimension(0, 0), container);
    }

    /**
     * Lägg till containerns insets till en storlek.
     */
    private static Dimension addInsets(final Dimension size, final Container container) {
        final Insets insets = container.getInsets();
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    /**
     * Avgör x-alignment.
     */
    @Override
    public float getLayoutAlignmentX(@SuppressWarnings("unused") final Container container) {
        // Both alignment methods report 0.5, i.e. centred, to containers that ask.
        return 0.5f;
    }

    /**
     * Avgör y-alignment.
     */
    @Override
    public float getLayoutAlignmentY(@SuppressWarnings("unused") final Container container) {
        return 0.5f;
    }

    /**
     * Invalidate layout.
     */
    @Override
    public void invalidateLayout(@SuppressWarnings("unused") final Container container) {
    }

    /**
     * Layoutera innehåll.
     */
    @Override
    public void layoutContainer(final Container container) {
        final Dimension size = container.getSize();
        final Insets insets = container.getInsets();
        // Nothing is placed when there is no component or no size or insets to work from.
        if (size == null || this.component == null || insets == null) return;
        // Clamped at zero so insets larger than the container never give a negative size.
        final int width = Math.max(0, size.width - insets.left - insets.right);
        final int height = Math.max(0, size.height - insets.top - insets.bottom);
        final Dimension preferred = this.component.getPreferredSize();
        int compWidth, compHeight, hOffset, vOffset;
        // For example, with 100 free pixels and a preferred width of 60, CENTER gives width 60 and
        // offset 20, RIGHT gives offset 40, LEFT gives 0; with FILL the width is 100 and the
        // offset is 0.
        if (this.align == FILL) compWidth = width; else compWidth = Math.min(width, preferred.width);
        if (this.valign == FILL) compHeight = height; else compHeight = Math.min(height, preferred.height);
        if (this.align == CENTER) hOffset = (width - compWidth) / 2; else if (this.align == RIGHT) hOffset = width - compWidth; else hOffset = 0;
        if (this.valign == CENTER) vOffset = (height - compHeight) / 2; else if (this.valign == BOTTOM) vOffset = height - compHeight; else vOffset = 0;
        // The offsets are relative to the inner area, so the insets are added back to get
        // container coordinates.
        this.component.setBounds(insets.left + hOffset, insets.top + vOffset, compWidth, compHeight);
    }
}
