package se.jaldenex.dynamic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.preferences.MousePreferences;

/**
 * Dynamic expand pane is an expandable panel. A dynamic expand pane can be
 * expanded or collapsed by clicking on it.
 * Swing components may be added to the pane into a particular indexed position,
 * and are then expanded or shrinked.
 */
public class DynamicExpandPane extends JPanel {

    /**
     * Default serial version UID.
     */
    private static final long             serialVersionUID        = -3155162559944791495L;

    /**
     * The maximum desired size of the dynamic expand pane.
     */
    private static final Dimension        MAX_SIZE                = new Dimension(
                                                                          Integer.MAX_VALUE,
                                                                          Integer.MAX_VALUE);

    /**
     * The minimum desired size of the dynamic expand pane.
     */
    private static final Dimension        MIN_SIZE                = new Dimension(0, 0);

    /**
     * An empty component used to represent a nonexistent component.
     */
    private static final JPanel           EMPTY_COMPONENT         = new JPanel();

    /**
     * Value required to be entered to the mask of modifier keys to enable
     * cascaded expansion.
     */
    private static final int              CASCADE_KEY_MASK        = InputEvent.ALT_DOWN_MASK;

    /**
     * The background color of the dynamic expand pane.
     */
    private final Color                   BACKGROUND;

    /**
     * The color of the separating areas in the dynamic expand pane.
     */
    private final Color                   SEPARATOR_COLOR;

    /**
     * The background color of expanding and collapsing headers.
     */
    private final Color                   HEADER_BACKGROUND;

    /**
     * The foreground color of expanding and collapsing headers.
     */
    private final Color                   HEADER_FOREGROUND;

    /**
     * Flag indicating if a separator is to be drawn above the top header.
     */
    private final boolean                 DRAW_TOP_SEPARATOR;

    /**
     * The height of a separator.
     */
    private final int                     SEPARATOR_HEIGHT;

    /**
     * Icon displayed in the expand buttons if collapsed.
     */
    private ImageIcon                     expandIcon;

    /**
     * Icon displayed in the expand buttons if expanded.
     */
    private ImageIcon                     collapseIcon;

    /**
     * The dynamic expand pane layout.
     */
    private final DynamicExpandPaneLayout layout;

    /**
     * Listeners of dynamic expand pane actions.
     */
    private final ArrayList<DynamicExpandPaneListener> listeners;

    /**
     * Will headers be expanded automatically when a header is clicked?
     */
    private boolean                       autoExpand;

    /**
     * Will mutliple sections be allowed to be expanded?
     */
    private boolean                       multipleExpand;

    /**
     * Are components expandable and collapsable in this dynamic expand pane?
     */
    private boolean                       expandEnabled;

    /**
     * Will cascading expansion be enabled?
     */
    private boolean                       cascade;

    /**
     * The index of the component that will fill the pane to make up for too
     * small components in other locations.
     */
    private int                           fillIndex;

    /**
     * Creates a new dynamic expand pane.
     * 
     * @param background    The background color
     * @param expandIcon    The icon symbolizing expanding
     * @param collapseIcon  The icon symbolizing collapsing
     * @param separatorSize The height of a separator
     * @param separatorColor    The color of a separator
     * @param drawTopSeparator Will a separator be displayed before the first 
     *                         component in this pane?
     * @param headerBackground  The background color of expander headers
     * @param headerForeground  The foreground color of expander headers
     */
    public DynamicExpandPane(Color background, ImageIcon expandIcon, ImageIcon collapseIcon, int separatorSize, Color separatorColor, boolean drawTopSeparator, Color headerBackground, Color headerForeground) {
        BACKGROUND = background;

        // A null background makes the pane transparent so its parent shows through.
        if (BACKGROUND != null) {
            setOpaque(true);
            setBackground(BACKGROUND);
        } else {
            setOpaque(false);
        }

        DRAW_TOP_SEPARATOR = drawTopSeparator;
        SEPARATOR_HEIGHT = separatorSize;
        SEPARATOR_COLOR = separatorColor;
        HEADER_BACKGROUND = headerBackground;
        HEADER_FOREGROUND = headerForeground;

        this.expandIcon = expandIcon;
        this.collapseIcon = collapseIcon;

        layout = new DynamicExpandPaneLayout(this);
        setLayout(layout);

        listeners = new ArrayList<DynamicExpandPaneListener>(1);

        autoExpand = true;
        multipleExpand = true;
        expandEnabled = true;
        cascade = true;
        // -1 disables the fill component until setFillIndex is called.
        fillIndex = -1;
    }


    /**
     * Free resources used for this object.
     * This must be called exactly once when the object is no longer used.
     */
    public void free() {
        layout.free();
        this.removeAll();
        expandIcon = null;
        collapseIcon = null;
        DynamicUtilities.free(listeners);
    }


    /**
     * Changes if expanding and closing will be automatically done as the 
     * various headers are clicked.
     * @param autoExpands If headers are expanded and collapsed automatically
     */
    public void setAutoExpand(boolean autoExpands) {
        autoExpand = autoExpands;
    }


    /**
     * @return If automatic expanding and collapsing is enabled.
     */
    public boolean isAutoExpand() {
        return autoExpand;
    }


    /**
     * Changes if multiple expanded sections will be enabled.
     * @param enabled If multiple expanded sections are going to be enabled
     */
    public void setMultipleExpand(boolean enabled) {
        multipleExpand = enabled;
    }


    /**
     * @return If multiple expanded sections are enabled
     */
    public boolean isMultipleExpand() {
        return multipleExpand;
    }


    /**
     * Changes if cascading expansion is enabled.
     * @param enabled If cascading expansion is enabled
     */
    public void setCascade(boolean enabled) {
        cascade = enabled;
    }


    /**
     * @return If cascading expansion is enabled.
     */
    public boolean isCascade() {
        return cascade;
    }


    /**
     * Changes if this pane components can be expanded and collapsed.
     * @param enabled Expand enabled flag
     */
    public void setExpandEnabled(boolean enabled) {
        expandEnabled = enabled;
    }


    /**
     * @return Are components in this expand pane enabled for expanding and 
     *         collapsing
     */
    public boolean isExpandEnabled() {
        return expandEnabled;
    }


    /**
     * Sets the index of the component that will fill out extra space in the 
     * pane. This is only applied when the components are too small for the
     * dimensions of the pane. Set an index to -1 to disable this filling
     * component.
     * @param index The new filler component
     */
    public void setFillIndex(int index) {
        fillIndex = index;
    }


    /**
     * @return The fill index of this pane
     */
    private int getFillIndex() {
        return fillIndex;
    }


    /**
     * Adds an expand pane listener to this pane.
     * @param listener A listener to expand pane actions
     */
    public void addDynamicExpandPaneListener(DynamicExpandPaneListener listener) {
        // The list allows duplicates. A listener added twice is notified twice, and one remove
        // drops only one occurrence.
        listeners.add(listener);
    }


    /**
     * Removes an expand pane listener from this pane.
     * @param listener A listener to expand pane actions
     */
    public void removeDynamicExpandPaneListener(DynamicExpandPaneListener listener) {
        listeners.remove(listener);
    }


    /**
     * @return All listeners of this pane
     */
    public DynamicExpandPaneListener[] getDynamicExpandPaneListeners() {
        // Returns a new array, so changing it does not change the registered listeners.
        DynamicExpandPaneListener[] listenerArray = new DynamicExpandPaneListener[listeners.size()];
        int i = 0;

        for (DynamicExpandPaneListener listener: listeners) {
            listenerArray[i++] = listener;
        }

        return listenerArray;
    }


    /**
     * Handles an expand action performed on a header.
     * @param header The expand header in this pane
     * @param expanded Will the header be expanded?
     * @param cascadeEnabledByDefault Is cascading enabled temporarily?
     */
    private void expandPerformed(DynamicExpandPaneHeader header, boolean expanded, boolean cascadeEnabledByDefault) {
        // Cascading applies only when both multiple expansion and cascading are allowed. Otherwise
        // an Alt click acts on the clicked header alone.
        if (!multipleExpand || !cascade) {
            cascadeEnabledByDefault = false;
        }

        if (expandEnabled) {
            int i                       = 0;
            Iterator<DynamicExpandPaneHeader> headerIterator = layout.getExpanders().iterator();

            // Finds the header's position. The same position indexes the component list, because
            // add() appends a header and its component together. The && makes sure next() is only
            // called while elements remain.
            while (headerIterator.hasNext() && headerIterator.next() != header) {
                ++i;
            }

            if (listeners.size() != 0) {
                Component component = layout.getComponents().get(i);

                // Listeners run before any state change, so the header still reports its old
                // state. They are notified even when autoExpand is off, which lets them apply the
                // change themselves.
                for (DynamicExpandPaneListener listener: listeners) {
                    listener.expandPerformed(expanded, cascadeEnabledByDefault, i, component);
                }
            }

            if (autoExpand) {
                if (cascadeEnabledByDefault) {
                    // Cascading applies the new state to every header. In single-expand mode this
                    // branch is never taken, because the flag was cleared above.
                    setExpandedAll(expanded, true);
                } else {
                    setExpanded(i, expanded, true);
                }
            }
        }
    }


    /**
     * Adds a component to this pane.
     * @param title The title of this component
     * @param extraTitle The extra title of this component
     * @param toolTip The tool tip of this component
     * @param expanded Will the component be visible or collapsed?
     * @param expandable Can the component be expanded or collapsed?
     * @param visible Will the header be visible?
     * @param component The component to add to this pane
     * @return The index of the added component
     */
    public int add(String title, String extraTitle, String toolTip, boolean expanded, boolean expandable, boolean visible, Component component) {
        // The layout files headers and other children into separate lists. The header goes in
        // before its component so both lists grow in step.
        add(new DynamicExpandPaneHeader(expandIcon, collapseIcon, expanded, expandable, visible, title, extraTitle, toolTip));

        if (component != null) {
            // The layout gives space only to visible components, so the initial visibility must
            // match the initial expanded state.
            component.setVisible(expanded);
            add(component);
        } else {
            // A null content still needs a slot in the layout's component list, so that header
            // index i keeps pointing at component index i. Adding the shared placeholder makes the
            // layout store null for it. Removing it at once takes it out of the Swing child list,
            // while the layout keeps the null slot, because removeLayoutComponent ignores the
            // placeholder.
            add(EMPTY_COMPONENT);
            remove(EMPTY_COMPONENT);
        }

        if (!multipleExpand && expanded) {
            // The new header is last in the list. Subtracting one leaves it out, so only the
            // earlier headers are collapsed.
            final int EXPANDERS = layout.getExpanders().size() - 1;

            for (int i = 0; i < EXPANDERS; ++i) {
                setExpanded(i, false, false);
            }
        }

        // Index of the new header, which is also the index of its component slot.
        return layout.getExpanders().size() - 1;
    }


    /**
     * @return The number of expanders in this pane
     */
    public int getNumberOfExpanders() {
        return layout.getExpanders().size();
    }


    /**
     * Sets the expanded status of the component at an index.
     * 
     * @param index 
     *        The index of the expander to update
     * @param expanded 
     *        Will the component at this position be expanded?
     */
    public void setExpanded(int index, boolean expanded) {
        // This public form does not revalidate. Callers changing the state from code must
        // revalidate the pane themselves.
        setExpanded(index, expanded, false);
    }


    /**
     * Sets the expanded status of the component at an index.
     * 
     * @param index 
     *        The index of the expander to update
     * @param expanded 
     *        Will the component at this position be expanded?
     * @param revalidate 
     *        Will the pane be revalidated?
     */
    private void setExpanded(int index, boolean expanded, boolean revalidate) {
        ArrayList<DynamicExpandPaneHeader> expanders = layout.getExpanders();
        ArrayList<Component>               comps = layout.getComponents();

        if (index >= 0 && index < expanders.size()) {
            DynamicExpandPaneHeader header  = expanders.get(index);
            Component               comp    = comps.get(index);

            // Acting only on a change is what ends the recursion below. The nested calls pass
            // false, change only headers that are expanded, and never recurse further.
            if (header.isExpanded() != expanded) {
                header.setExpanded(expanded);

                if (comp != null && comp.isVisible() != expanded) {
                    comp.setVisible(expanded);
                }
                
                // In single-expand mode, opening one header closes all the others, without a
                // revalidate for each.
                if (!multipleExpand && expanded) {
                    final int SIZE = expanders.size();

                    for (int i = 0; i < SIZE; ++i) {
                        if (i != index) {
                            setExpanded(i, false, false);
                        }
                    }
                }

                if (revalidate) {
                    revalidateOutermost();
                }
            }
        }
    }


    /**
     * Revalidates the outermost JComponent ancestor, not just this pane, so enclosing containers
     * resize to the new height. current starts as this in case no ancestor is a JComponent.
     */
    private void revalidateOutermost() {
        JComponent current = this;
        Container parent = this;

        while (parent != null) {
            if (parent instanceof JComponent) {
                current = (JComponent) parent;
            }

            parent = parent.getParent();
        }

        current.revalidate();
    }


    /**
     * Sets the extended status of all the components in this pane.
     * @param expanded Will the components be expanded?
     */
    public void setExpandedAll(boolean expanded) {
        setExpandedAll(expanded, false);
    }


    /**
     * Sets the extended status of all the components in this pane.
     * @param expanded Will the components be expanded?
     * @param revalidate Will the pane be revalidated at completion?
     */
    private void setExpandedAll(boolean expanded, boolean revalidate) {
        // Expanding everything is refused in single-expand mode, while collapsing everything is
        // always allowed. The outermost container is revalidated once after all headers are set.
        if (!expanded || multipleExpand) {
            final int EXPANDERS = getNumberOfExpanders();

            for (int i = 0; i < EXPANDERS; ++i) {
                setExpanded(i, expanded, false);
            }

            if (revalidate) {
                revalidateOutermost();
            }
        }
    }


    /**
     * @param index 
     *        The component index
     * @return Is the component at the index expanded?
     */
    public boolean isExpanded(int index) {
        ArrayList<DynamicExpandPaneHeader> expanders = layout.getExpanders();
        boolean                            expanded  = false;

        if (index >= 0 && index < expanders.size()) {
            // An out-of-range index reports false rather than throwing.
            expanded = expanders.get(index).isExpanded();
        }

        return expanded;
    }


    /**
     * @return The expanded indices of the dynamic expand pane
     */
    public int[] getExpandedIndices() {
        ArrayList<DynamicExpandPaneHeader> expanders = layout.getExpanders();

        ArrayList<Integer> expandedIndices  = new ArrayList<Integer>();
        int i = 0;

        for (DynamicExpandPaneHeader header: expanders) {
            if (header.isExpanded()) {
                expandedIndices.add(i);
            }

            ++i;
        }

        int[] indexArray = new int[expandedIndices.size()];
        i = 0;

        for (Integer index: expandedIndices) {
            indexArray[i++] = index;
        }

        return indexArray;
    }


    /**
     * Draws the separators between the components. 
     * @param graphics The graphics generator
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Separators are painted after the background so they show over it. With no separator
        // color nothing is drawn, and the gaps show the background.
        if (SEPARATOR_COLOR != null) {
            graphics.setColor(SEPARATOR_COLOR);
            ArrayList<Rectangle> bounds = layout.getSeparatorBounds();

            for (Rectangle rectangle: bounds) {
                graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            }
        }
    }


    /**
     * Changes the title of a header.
     * @param index The index of the dynamic expand pane header
     * @param title The new title
     * @param toolTip The new tool tip
     * @param extraTitle The new right title
     */
    public void setTitle(int index, String title, String toolTip, String extraTitle) {
        // An index out of range throws IndexOutOfBoundsException from the list.
        DynamicExpandPaneHeader header = layout.getExpanders().get(index);
        header.setTitle(title);
        header.setToolTip(toolTip);
        header.setExtraTitle(extraTitle);
    }


    /**
     * Header component. This component will handle the mouse clicking events to 
     * expand or collapse components.
     *
     */
    protected class DynamicExpandPaneHeader extends JPanel implements MouseListener {

        /**
         * Default serial version UID.
         */
        private static final long                          serialVersionUID = 4662582146060613563L;

        /**
         * The expanded state.
         * false: collpased, true: expanded
         */
        private boolean                                    expanded;

        /**
         * Can the expander be expanded or collapsed?
         */
        private boolean                                    expandable;

        /**
         * Is the component visible?
         */
        private boolean                                    visible;

        /**
         * The expand and collapse label, visible to the leftmost side.
         */
        private final DynamicExpandPaneHeaderLabel         label;

        /**
         * The title of this component.
         */
        private JLabel                                     title;

        /**
         * The extra text placed to the right side of the title in this 
         * component.
         */
        private JLabel                                     rightTitle;

        /**
         * The position where the mouse was pressed.
         */
        private Point                                      mousePressed;

        /**
         * Creates a dynamic expand pane header.
         * 
         * @param expandIcon    The icon used symbolizing expand
         * @param collapseIcon  The icon used symbolizing collapse
         * @param expanded      Expand state
         * @param expandable    Can the component be expanded?
         * @param visible       Should the component be visible?
         * @param title         The title of the component
         * @param extraTitle    The string to append to the actual title.
         * @param toolTip       The tool tip
         */
        public DynamicExpandPaneHeader(ImageIcon expandIcon, ImageIcon collapseIcon, boolean expanded, boolean expandable, boolean visible, String title, String extraTitle, String toolTip) {
            super();

            this.expanded   = expanded;
            this.expandable = expandable;
            this.visible    = visible;

            // Only expandable headers get the indicator label. Its right border leaves 3 pixels
            // before the title.
            if (this.expandable) {
                label = new DynamicExpandPaneHeaderLabel(this, expandIcon, collapseIcon, expanded);
                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
            } else {
                label = null;
            }

            this.title = new JLabel(title);
            
            if (HEADER_FOREGROUND != null) {
                this.title.setForeground(HEADER_FOREGROUND);
            }
            
            if (HEADER_BACKGROUND != null) {
                this.title.setOpaque(true);
                this.title.setBackground(HEADER_BACKGROUND);
            }
            
            this.title.setFont(this.title.getFont().deriveFont(Font.BOLD, 11));
            setTitle(title);

            // The layout must be BorderLayout before setExtraTitle adds its label with the EAST
            // constraint.
            setLayout(new BorderLayout());
            setExtraTitle(extraTitle);
            
            if (HEADER_BACKGROUND != null) {
                setOpaque(true);
                setBackground(HEADER_BACKGROUND);
            }

            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 3));

            if (label != null) {
                add(label, BorderLayout.WEST);
            }
            
            add(this.title, BorderLayout.CENTER);

            if (toolTip != null && !toolTip.equals("")) {
                setToolTipText(toolTip);
            }

            mousePressed = null;

            // Non-expandable headers get no mouse listener, so clicking them never reaches
            // expandPerformed.
            if (this.expandable) {
                addMouseListener(this);
            }
        }


        /**
         * Changes the title of the component. The font and alignment will not
         * be touched.
         * @param newTitle The new title
         */
        public void setTitle(String newTitle) {
            title.setText(newTitle);
        }


        /**
         * Changes the tool tip of this component.
         * @param toolTip The new tool tip of this component
         */
        public void setToolTip(String toolTip) {
            setToolTipText(toolTip);
        }


        /**
         * Sets the right title of this expand header and adds the component
         * if initially created.
         * @param newExtraTitle The new extra title
         */
        public void setExtraTitle(String newExtraTitle) {
            // A non-null value replaces the previous right label with a new one.
            if (newExtraTitle != null) {
                if (rightTitle != null) {
                    remove(rightTitle);
                }

                rightTitle = new JLabel(newExtraTitle != null ? newExtraTitle : "");
                rightTitle.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
                
                if (HEADER_FOREGROUND != null) {
                    rightTitle.setForeground(HEADER_FOREGROUND);
                }
                
                if (HEADER_BACKGROUND != null) {
                    rightTitle.setOpaque(true);
                    rightTitle.setBackground(HEADER_BACKGROUND);
                }

                rightTitle.setFont(rightTitle.getFont().deriveFont(11.0f));
            } else {
                if (rightTitle != null) {
                    remove(rightTitle);
                }

                rightTitle = null;
            }

            if (rightTitle != null) {
                add(rightTitle, BorderLayout.EAST);
            }
        }


        /**
         * Frees the resources allocated for this object.
         * This must be called exactly once when the object is no longer used.
         */
        public void free() {
            this.removeAll();

            if (label != null) {
                label.free();
            }

            mousePressed = null;
        }


        /**
         * Sets the expanded status of this component and updates the label
         * status.
         * @param expanded Will the component be expanded?
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;

            if (label != null) {
                label.setExpanded(this.expanded);
            }
        }


        /**
         * @return Is this component expanded?
         */
        public boolean isExpanded() {
            return expanded;
        }


        /**
         * @return Is this header visible?
         */
        public boolean isExpanderVisible() {
            return visible;
        }


        /**
         * Records the position of the pressed mouse button.
         * @param event The mouse event
         */
        public void mousePressed(MouseEvent event) {
            MouseEventUtil.updateMousePosition(event);

            // A right-button press clears the stored point, so its release never toggles the
            // header.
            if (event.getButton() != MouseEvent.BUTTON3) {
                mousePressed = event.getPoint();
            } else {
                mousePressed = null;
            }
        }


        /**
         * Toggles the expanded state if the mouse was released inside this
         * header without being dragged.
         * @param event The mouse event
         */
        public void mouseReleased(MouseEvent event) {
            MouseEventUtil.updateMousePosition(event);

            if (mousePressed != null && event.getButton() != MouseEvent.BUTTON3) {
                final int     MIN_DRAG_DISTANCE = MousePreferences.getMinimumDragDistance();
                Point         mouse      = event.getPoint();
                int           dx         = Math.abs(mouse.x - mousePressed.x);
                int           dy         = Math.abs(mouse.y - mousePressed.y);
                Dimension     size       = this.getSize();

                // A release counts as a click only if it moved less than the drag distance on both
                // axes and ends inside the header. The point is relative to the header. For
                // example, with a drag distance of 5, a press at (10, 4) and a release at (13, 6)
                // give dx 3 and dy 2 and toggle the header. A release at (10, -1) does not.
                if ((dx < MIN_DRAG_DISTANCE) &&
                    (dy < MIN_DRAG_DISTANCE) &&
                    (mouse.x >= 0) &&
                    (mouse.x < size.width) &&
                    (mouse.y >= 0) &&
                    (mouse.y < size.height)) {

                    // Holding Alt asks for the new state on all headers, subject to the cascade
                    // settings.
                    expandPerformed(this, !expanded, (event.getModifiersEx() & CASCADE_KEY_MASK) != 0);
                }
            }
        }


        /**
         * Has no functionality. Updates the mouse position.
         * @param event The mouse event
         */
        public void mouseClicked(MouseEvent event) {
            MouseEventUtil.updateMousePosition(event);
        }


        /**
         * Has no functionality. Updates the mouse position.
         * @param event The mouse event
         */
        public void mouseEntered(MouseEvent event) {
            MouseEventUtil.updateMousePosition(event);
        }


        /**
         * Has no functionality. Updates the mouse position.
         * @param event The mouse event
         */
        public void mouseExited(MouseEvent event) {
            MouseEventUtil.updateMousePosition(event);
        }
    }


    /**
     * Layout manager of the dynamic expand pane.
     *
     */
    protected class DynamicExpandPaneLayout implements LayoutManager2 {

        /**
         * Enclosing panel of the dynamic expand pane.
         */
        private final DynamicExpandPane               parent;

        /**
         * Array list containing expanders.
         */
        private ArrayList<DynamicExpandPaneHeader>    expanders;

        /**
         * Array list containing components.
         */
        private ArrayList<Component>                  components;

        /**
         * Array list containing spaces between components and expanders and in
         * expanded components.
         */
        private ArrayList<Rectangle>                  separatorBounds;

        /**
         * This dynamic expander set layout.
         * @param parent    Container owning this layout
         */
        public DynamicExpandPaneLayout(DynamicExpandPane parent) {
            this.parent     = parent;
            expanders       = new ArrayList<DynamicExpandPaneHeader>();
            components      = new ArrayList<Component>();
            separatorBounds = new ArrayList<Rectangle>();
        }


        /**
         * Frees the resources allocated for this layout.
         * This method must be called exactly once.
         */
        public void free() {
            for (DynamicExpandPaneHeader comp: expanders) {
                comp.free();
            }

            DynamicUtilities.free(expanders);
            DynamicUtilities.free(components);
            DynamicUtilities.free(separatorBounds);
        }


        /**
         * Adds or replaces a component to the dynamic expand set.
         * @param name          The name of the component
         * @param component     The component
         */
        public void addLayoutComponent(String name, Component component) {
            addLayoutComponent(component, name);
        }


        /**
         * Adds or replaces a component to the dynamic expand set.
         * @param component The component
         * @param constraints   The insertion position of the component
         */
        public void addLayoutComponent(Component component, Object constraints) {
            if (component instanceof DynamicExpandPaneHeader) {
                expanders.add((DynamicExpandPaneHeader) component);
            } else {
                // The shared placeholder is stored as null, marking a header without content.
                if (component == EMPTY_COMPONENT) {
                    component = null;
                }
                
                if (constraints instanceof Integer) {
                    final int INDEX = ((Integer) constraints).intValue();

                    if (INDEX >= 0 && INDEX < components.size()) {
                        // An Integer constraint replaces the component at that index rather than
                        // inserting, so headers and components stay paired. The old component is
                        // removed from the pane after the set. When removeLayoutComponent then
                        // sees it, it is no longer in the list, and later indexes do not shift. An
                        // index outside the current list leaves the list unchanged.
                        Component oldComponent = components.set(INDEX, component);

                        if (oldComponent != null) {
                            parent.remove(oldComponent);
                        }
                    }
                } else {
                    components.add(component);
                }
            }
        }


        /**
         * Removes a component from the dynamic expand set.
         * @param component The component that will be removed
         */
        public void removeLayoutComponent(Component component) {
            if (component instanceof DynamicExpandPaneHeader) {
                expanders.remove((DynamicExpandPaneHeader) component);
            } else if (component != null && component != EMPTY_COMPONENT) {
                components.remove(component);
            }
        }


        /**
         * Returns the maximum layout size.
         * @param container     The beholder of a dynamic expand set
         * @return The maximum layout size
         */
        public Dimension maximumLayoutSize(Container container) {
            return MAX_SIZE;
        }


        /**
         * Returns the preferred layout size.
         * @param container     The beholder of a dynamic expand set
         * @return The preferred layout size
         */
        public Dimension preferredLayoutSize(Container container) {
            // The preferred height follows the same rules as layoutContainer, so the two agree.
            // For example, take a separator height of 1, no top separator, no insets, and two
            // visible headers of 20. If the first is expanded with content of 100 and the second
            // is collapsed, the first pair gives 20 + 1 + 100 and the second gives 1 + 20. A
            // trailing separator of 1 is added for the last header without content, for 143 in
            // all. The width is the widest header or counted component plus the side insets.
            Dimension                          dimension   = new Dimension(0, 0);
            // Only pairs present in both lists are measured.
            final int                          SIZE        = Math.min(expanders.size(), components.size());
            Iterator<DynamicExpandPaneHeader>  headers     = expanders.iterator();
            Iterator<Component>                comps       = components.iterator();
            DynamicExpandPaneHeader            header;
            Component                          component;
            Dimension                          preferredSize;
            boolean                            exists      = false;

            for (int i = 0; i < SIZE; ++i) {
                header      = headers.next();

                // Increase the height with the separator and add the header
                try {
                    // A separator goes above every visible header except the first, unless
                    // DRAW_TOP_SEPARATOR is set.
                    if (header.isExpanderVisible() && (DRAW_TOP_SEPARATOR || i != 0)) {
                        dimension.height += SEPARATOR_HEIGHT;
                    }
                } catch (Exception exception) { }

                if (header.isExpanderVisible()) {
                    preferredSize   = header.getPreferredSize();
                    dimension.width = Math.max(dimension.width, preferredSize.width);

                    try {
                        dimension.height += preferredSize.height;
                    } catch (Exception e) {}
                }

                // Increase the height with the separator and add the component
                component   = comps.next();
                exists      = component != null && component.isVisible() && header.isExpanderVisible();
                preferredSize = null;

                if (exists) {
                    preferredSize = component.getPreferredSize();
                    // A visible component with no preferred height takes no area and no separator.
                    exists = preferredSize.height > 0;
                }

                if (exists) {
                    dimension.width = Math.max(dimension.width, preferredSize.width);
                    
                    try {
                        dimension.height += SEPARATOR_HEIGHT + preferredSize.height;
                    } catch (Exception e) {}
                } else if (i + 1 == SIZE) {
                    // The last header without visible content still gets a closing separator below
                    // it.
                    dimension.height += SEPARATOR_HEIGHT;
                }
            }

            // Increase the dimension of the insets of the pane
            Insets insets = container.getInsets();

            try {
                dimension.width     += insets.left + insets.right;
            } catch (Exception e) {}

            try {
                dimension.height    += insets.top + insets.bottom;
            } catch (Exception e) {}

            return dimension;
        }


        /**
         * Returns the minimum layout size.
         * @param container     The beholder of a dynamic expand set
         * @return The minimum layout size
         */
        public Dimension minimumLayoutSize(Container container) {
            return MIN_SIZE;
        }


        /**
         * Returns the horizontal alignment of this dynamic expand set.
         * @param container     The beholder of a dynamic expand set
         * @return The horizontal alignment of this dynamic expand set
         */
        public float getLayoutAlignmentX(Container container) {
            return 0.5f;
        }


        /**
         * Returns the vertical alignment of this dynamic expand set.
         * @param container     The beholder of a dynamic expand set
         * @return The vertical alignment of this dynamic expand set
         */
        public float getLayoutAlignmentY(Container container) {
            return 0.5f;
        }


        /**
         * Invalidates this layout.
         * @param container     The beholder of a dynamic expand set
         */
        public void invalidateLayout(Container container) { }


        /**
         * Fill the layout of the pane.
         * @param container The container to fill.
         */
        public void layoutContainer(Container container) {
            Insets                             inset              = container.getInsets();
            Dimension                          containerSize      = container.getSize();

            // The bounds are rebuilt on every layout, and paintComponent draws whatever the last
            // pass left here.
            separatorBounds.clear();

            final int                          SIZE               = Math.min(expanders.size(), components.size());
            Iterator<DynamicExpandPaneHeader>  headers            = expanders.iterator();
            Iterator<Component>                comps              = components.iterator();
            int                                extents            = inset.top;
            DynamicExpandPaneHeader            header;
            boolean                            hasComponent       = false;
            Component                          component;
            Dimension                          componentSize;
            // Heights are kept per index. Headers are measured even when invisible, but only
            // visible ones add to the total.
            int[]                              headerExtents      = new int[expanders.size()];
            int[]                              componentExtents   = new int[components.size()];

            // Create bounds
            for (int i = 0; i < SIZE; ++i) {
                header      = headers.next();

                // Same separator rule as preferredLayoutSize. A separator height of 0 adds nothing
                // and creates no rectangle.
                if (header.isExpanderVisible() && SEPARATOR_HEIGHT != 0 && (i != 0 || DRAW_TOP_SEPARATOR)) {
                    extents += SEPARATOR_HEIGHT;
                }

                headerExtents[i]    = header.getPreferredSize().height;

                if (header.isExpanderVisible()) {
                    extents             += headerExtents[i];
                }

                component           = comps.next();
                componentSize       = null;
                hasComponent        = component != null;

                if (hasComponent) {
                    componentSize       = component.getPreferredSize();
                }

                // The visibility and null checks come before componentSize.height, and
                // short-circuiting keeps it from being read when componentSize is null. A hidden
                // component, one under an invisible header, or one with no preferred height gets
                // -1 below, meaning no area and no separator.
                hasComponent        = header.isExpanderVisible() && component != null && component.isVisible() && componentSize.height > 0;

                if (hasComponent) {
                    if (SEPARATOR_HEIGHT != 0) {
                        extents             += SEPARATOR_HEIGHT;
                    }

                    extents             += componentSize.height;
                    componentExtents[i] = componentSize.height;
                } else {
                    // Add extra margin if this is the last component and no 
                    // component follows
                    if (SEPARATOR_HEIGHT != 0 && i + 1 == SIZE) {
                        extents             += SEPARATOR_HEIGHT;
                    }

                    // -1 marks a pair with no component area. An area shrunk to 0 is different: it
                    // still gets its separator and zero-height bounds in the second pass.
                    componentExtents[i] = -1;
                }
            }

            // Make the components fill out the drawing area
            extents += inset.bottom;

            // The total includes both insets. Shrinking happens only when it exceeds the
            // container, and growing only when it falls short.
            if (extents > containerSize.height) {
                int  largest = 0;
                int  index   = -1;
                int  nulls   = 0;

                // Shrink one pixel per round from the tallest component area until the total
                // equals the container height. Ties go to the lowest index because the scan runs
                // backwards with >=. For example, with areas of 60 and 60 and 10 pixels too many,
                // the rounds give 59/60, 59/59, 58/59 and so on, ending at 55/55. Entries of 0 or
                // -1 count as empty, and when all are empty the loop stops and the content
                // overflows. The work grows with the overflow in pixels times the number of
                // components.
                do {
                    index = -1;
                    largest = 0;
                    nulls   = 0;

                    // Locate the largest 
                    for (int i = componentExtents.length; i > 0; --i) {
                        if (componentExtents[i - 1] > 0) {
                            if (componentExtents[i - 1] >= largest) {
                                index           = i - 1;
                                largest         = componentExtents[i - 1];
                            }
                        } else {
                            ++nulls;
                        }
                    }

                    // Shrink, as long as there are visible components
                    if (nulls != componentExtents.length) {
                        // Shrink the largest component
                        if (index != -1) {
                            --componentExtents[index];
                            --extents;
                        }
                    } else {
                        break;
                    }
                } while (extents != containerSize.height);
            // Expand if scaling up
            } else if (extents < containerSize.height) {
                // The extra amount of pixels
                int  extra  = containerSize.height - extents;
                // Extra space goes only to the fill component, and only when it has an area. With
                // an index of -1, an index out of range, or a pair without an area, the space
                // stays empty at the bottom.
                int  index  = getFillIndex();

                if (index >= 0 && index < componentExtents.length) {
                    if (componentExtents[index] != -1) {
                        componentExtents[index] += extra;
                    }
                }
            }

            // The second pass places everything using the adjusted heights. It repeats the
            // separator rules of the first pass so the positions match the totals.
            headers         = expanders.iterator();
            comps           = components.iterator();
            extents         = inset.top;

            for (int i = 0; i < SIZE; ++i) {
                header      = headers.next();

                if (header.isExpanderVisible() && SEPARATOR_HEIGHT != 0 && (i != 0 || DRAW_TOP_SEPARATOR)) {
                    separatorBounds.add(new Rectangle(inset.left,
                                                      extents,
                                                      containerSize.width - inset.left - inset.right,
                                                      SEPARATOR_HEIGHT));
                    extents         += SEPARATOR_HEIGHT;
                }

                component       = comps.next();

                if (header.isExpanderVisible()) {
                    header.setBounds(inset.left,
                                     extents,
                                     containerSize.width - inset.left - inset.right,
                                     headerExtents[i]);
                    extents         += headerExtents[i];
                }

                if (componentExtents[i] != -1) {
                    if (SEPARATOR_HEIGHT != 0) {
                        separatorBounds.add(new Rectangle(inset.left,
                                                          extents,
                                                          containerSize.width - inset.left - inset.right,
                                                          SEPARATOR_HEIGHT));
                        extents         += SEPARATOR_HEIGHT;
                    }
                    
                    component.setBounds(inset.left,
                                        extents,
                                        containerSize.width - inset.left - inset.right,
                                        componentExtents[i]);
                    extents += componentExtents[i];
                } else {
                    // A component without an area gets zero-size bounds at the current position,
                    // so it takes no space.
                    if (component != null) {
                        component.setBounds(inset.left,
                                            extents,
                                            0,
                                            0);
                    }

                    // Add extra margin if this is the last component and no 
                    // component follows
                    if (SEPARATOR_HEIGHT != 0 && i + 1 == SIZE) {
                        separatorBounds.add(new Rectangle(inset.left,
                                                          extents,
                                                          containerSize.width - inset.left - inset.right,
                                                          SEPARATOR_HEIGHT));
                        extents         += SEPARATOR_HEIGHT;
                    }
                }
            }

            // Repaint so the separators are drawn at their new positions.
            parent.repaint();
        }


        /**
         * @return The expanders
         */
        public ArrayList<DynamicExpandPaneHeader> getExpanders() {
            return expanders;
        }


        /**
         * @return The components
         */
        public ArrayList<Component> getComponents() {
            return components;
        }


        /**
         * @return The separator bounds
         */
        public ArrayList<Rectangle> getSeparatorBounds() {
            return separatorBounds;
        }
    }


    /**
     * Expand and collapse indicator label shown in a header.
     *
     */
    protected class DynamicExpandPaneHeaderLabel extends JLabel {

        /**
         * Default serial version UID.
         */
        private static final long                 serialVersionUID = -4688367304105678276L;

        /**
         * The parent component of this pane.
         */
        private DynamicExpandPaneHeader parent;

        /**
         * The icon displayed in the button if collapsed.
         */
        private ImageIcon                         expandIcon;

        /**
         * The icon displayed in the button if expanded.
         */
        private ImageIcon                         collapseIcon;

        /**
         * Creates a new DynamicExpandPaneHeaderLabel.
         * @param parent        The parent header of this panel
         * @param expandIcon    The icon symbolizing expand
         * @param collapseIcon  The icon symbolizing collapse
         * @param expanded      The initial expanded state
         */
        public DynamicExpandPaneHeaderLabel(DynamicExpandPaneHeader parent, ImageIcon expandIcon, ImageIcon collapseIcon, boolean expanded) {
            super();

            this.parent         = parent;
            this.expandIcon     = expandIcon;
            this.collapseIcon   = collapseIcon;

            if (HEADER_FOREGROUND != null) {
                setForeground(HEADER_FOREGROUND);
            }
            
            if (HEADER_BACKGROUND != null) {
                setBackground(HEADER_BACKGROUND);
            }
            
            setExpanded(expanded);
        }


        /**
         * Frees the resources allocated for this object.
         * This must be called exactly once when the object is no longer used.
         */
        public void free() {
            parent          = null;
            expandIcon      = null;
            collapseIcon    = null;
        }


        /**
         * Changes the status of this button to expanded or collapsed.
         * @param expanded Will the button be set to expand or collapse?
         */
        public void setExpanded(boolean expanded) {
            // Icons are used only if both are set; otherwise the label shows "+" or "-" as text.
            // The collapse icon shows while expanded, naming the action a click will perform.
            if (expandIcon != null && collapseIcon != null) {
                if (expanded) {
                    setIcon(collapseIcon);
                } else  {
                    setIcon(expandIcon);
                }
            } else {
                if (expanded) {
                    setText("-");
                } else {
                    setText("+");
                }
            }
        }
    }
}
