/*
 * A side panel of a calendar window whose contents are rebuilt from XML messages. update reads the
 * event, fill and width attributes into SidebarLayout and MainPanel, then reuses or replaces a
 * DynamicRootComponent built from the message's first child. A new component is placed into
 * MainPanel later on the Swing event thread. SidebarLayout places MainPanel inside the sidebar's
 * insets, and MainPanel derives its preferred size from its one child and the current width mode.
 * User events from the dynamic components come back through dynamicEventOccurred and are sent on
 * through the calendar window, which also serves most of the DynamicContainer lookups.
 */
package se.jaldenex.calwindow.sidebar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.dynamic.DynamicContainer;
import se.jaldenex.dynamic.DynamicEvent;
import se.jaldenex.dynamic.DynamicRootComponent;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.window.border.TimeEditBorder;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

public class CalendarSidebar extends JPanel implements DynamicContainer {
	
        private static final long serialVersionUID = -6149946409444992229L;

	/**
	 * The tag name for sidebar.
	 */
        public static final String TAG_NAME = "sidebar";
        
	/**
	 * Shared size objects that MainPanel hands out as its minimum and maximum sizes, so MainPanel
	 * never stops the layout from shrinking or growing it.
	 */
	private final static Dimension MIN_SIZE = new Dimension(0, 0);
        private final static Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	/**
	 * emptyBorder is always null, and normalBorder is null when the configured border size is 0;
	 * updateBorder switches between them by reference.
	 */
	private final Border emptyBorder, normalBorder;
		
	private CalendarWindow window;	
	private final Color background;
        
        private final SidebarLayout sidebarLayout;
        private final MainPanel main;
        
        private DynamicRootComponent dynamicRootComponent;
        private JComponent component;
	
	public CalendarSidebar(CalendarWindow calendarWindow) {
		
		super();
		
		window = calendarWindow;
		
		dynamicRootComponent = null;
		component = null;

		emptyBorder = null;
		{
			// Create the "normal" border.
			int borderSize = window.getDistancePrefs().getSidebarBorderSize();
			// A border is built only for a nonzero size, so a size of 0 leaves both borders null
			// and the sidebar never gets a border.
			if (borderSize != 0) {
				normalBorder = new TimeEditBorder(window.getColorPrefs().getBorderLineColor(), 0, borderSize, borderSize, 0);
			} else {
				normalBorder = null;
			}
		}
		background = window.getColorPrefs().getSidebarBackground();
		
		// The panel paints its own background only when the preferences give a colour; with null
		// it stays transparent.
		setOpaque(background != null);
		if (background != null) {
			setBackground(background);
		}
                
                // Create components.
                main = new MainPanel(this, background);
                
                // Add components to the sidebar.
                sidebarLayout = new SidebarLayout();
                // The layout must be installed before main is added, because adding is what
                // records main in SidebarLayout.component, and the layout methods dereference that
                // field.
                setLayout(sidebarLayout);
                add(main);
                
		// No border until a dynamic root exists; updateBorder applies normalBorder once content is
		// shown.
		setBorder(emptyBorder);
                
		// Enable focus management.
		setFocusCycleRoot(true);
		// Tab traversal cycles within the sidebar and follows the on-screen order of its
		// components.
		setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
	}
        
	/**
	 * Drops the window reference, so no method that delegates to window may be called after this.
	 */
	public void free() {
		window = null;
		DynamicRootComponent.free(dynamicRootComponent);
		dynamicRootComponent = null;
		component = null;
		removeAll();
	}
	
	private void updateBorder() {
		// When normalBorder is null both borders are the same, and nothing is changed.
		if (normalBorder != emptyBorder) {
			if (dynamicRootComponent == null) {
				setBorder(emptyBorder);
			} else {
				setBorder(normalBorder);
			}
		}
	}
	
        /**
         * Puts MainPanel in absolute-width mode until a later "show" update picks a width mode
         * again.
         */
        public void setSidebarWidth(int width) {
            main.setWidthAbsolute(width);
	}
	
	public CalendarSidebar getView() {
		return this;
	}       
	
	/**
	 * The window is only read by MainPanel when computing a percentage width.
	 */
	public void setWindow(TimeEditWindow theWindow) {
            main.setWindow(theWindow);
	}
	
	/**
	 * Update the sidebar.
	 * @param showSidebar The sidebar show XML.
	 * @return True if and only if the component has requested focus.
	 */
	public boolean update(XMLNode showSidebar, boolean requestFocus) {  
		// Read attributes.				
		if ("show".equals(showSidebar.getAttribute("event"))) {    	
			// Fill.
			String value = showSidebar.getAttribute("fill");
			// fill is changed only when the attribute is present: "1" turns it on, any other value
			// turns it off, and a missing attribute keeps the previous setting.
			if (value != null) {
                            sidebarLayout.setFill(value.equals("1"));
			}
			// Width.
			int widthAbs = -1, widthRel = -1, minWidth = -1;
			value = showSidebar.getAttribute("width");
			// A non-numeric value throws inside parseInt and is swallowed, leaving every width at
			// -1 so the sidebar sizes to its contents.
			try {
				// width takes precedence, and min_width is read only when width is missing or
				// empty.
				if ((value == null) || (value.equals(""))) {
					value = showSidebar.getAttribute("min_width");
					if ((value != null) && (! value.equals(""))) {
						minWidth = Integer.parseInt(value);
					}
				} else {
					// A "%" makes the width relative: "30%" gives index 2 and widthRel 30, while
					// "250" gives widthAbs 250.
					int index = value.indexOf("%");
					if (index == -1) {
						widthAbs = Integer.parseInt(value);
					} else {
						widthRel = Integer.parseInt(value.substring(0, index));
					}
				}
			} catch (Exception exception) {
			}
			// Exactly one width mode is set, and the contents-based mode is the fallback.
			if (widthAbs != -1) {
                                main.setWidthAbsolute(widthAbs);
			} else if (widthRel != -1) {
                                main.setWidthRelative(widthRel);
			} else if (minWidth != -1) {
                                main.setWidthMinimum(minWidth);
			} else {
                                main.setWidthRelativeToContents();
			}
		} else {
			// Any event other than "show", including a missing one, hides the sidebar by freeing
			// the root and emptying MainPanel.
			if (dynamicRootComponent != null) {
				DynamicRootComponent.free(dynamicRootComponent);
				dynamicRootComponent = null;
				component = null;
				main.removeAll();
				updateBorder();
			}
			return false;
		}    	
    	
		// Update sidebar.
		if (showSidebar.hasChildren()) {
			// Only the first child is used; any further children are ignored.
			XMLNode node = showSidebar.getChild(0);
			// A new root is built only when the existing one cannot take the node. The old root
			// stays shown and is kept in replaced until the deferred swap on the event thread
			// frees it.
			if (! DynamicRootComponent.update(node, dynamicRootComponent)) {
				final DynamicRootComponent replaced = dynamicRootComponent;
				dynamicRootComponent = DynamicRootComponent.getDynamicComponent(this, node, replaced,
						window.getColorPrefs(), window.getColorPrefs().getSidebarBackground());
				// addComponentToBar reads this field when the deferred task runs, so it adds
				// whichever component is current at that moment.
				component = dynamicRootComponent.getComponent();
				try {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							addComponentToBar();
							DynamicRootComponent.free(replaced);
						}
					});
				} catch (Exception exception) {
				}
				// The border follows the new root immediately, before the component swap has
				// happened.
				updateBorder();

                                // The caller learns from this whether focus was requested.
                                return dynamicRootComponent.handleFocus(requestFocus);
			}
		} else {
			// A "show" message without children also hides the sidebar.
			if (dynamicRootComponent != null) {
				DynamicRootComponent.free(dynamicRootComponent);
				dynamicRootComponent = null;
				component = null;
				main.removeAll();
				updateBorder();
			}
		}
		
		// Reached when the existing root took the update, or after hiding.
		return false;
	}
	
	/**
	 * Replaces whatever MainPanel holds; a null component leaves it empty because MainPanel.add
	 * ignores null.
	 */
	private void addComponentToBar() {	
		main.removeAll();				
		main.add(component);		
	}
	
	public boolean isSidebarVisible() {
		return dynamicRootComponent != null;
	}
	
	
	
	// =============== //
	// == Interface == //
	// =============== //
	
	// --- DynamicContainer --- //        
	
	public Color getBackgroundColor() {
		// May be null, meaning no background is painted.
		return background;
	}
	
	public ImageIcon getImage(String image) {
		return window.getImage(image);
	}
	
	public ImageIcon getImage(Object componentOrObject, String[] images, int index) {		
		return window.getImage(componentOrObject, images, index);
	}
	
	public ImageIcon getExpandPaneImage(int type) {
		return window.getExpandPaneImage(type);
	}
	
	public ImageIcon getTrafficLightImage(int type) {
		return window.getTrafficLightImage(type);
	}
	
	public ImageIcon getSearchFieldImage(int type) {
		return window.getSearchFieldImage(type);
	}
	
	public ImageIcon getButtonImage(int type) {
		return window.getButtonImage(type);
	}

	public ImageIcon getButtonDisabledImage(int type) {
		return window.getButtonDisabledImage(type);
	}
        
        public JFrame getFrame() {
            return window.getFrame();
        }

	public JRootPane getRootPane() {
		return window.getRootPane();
	}
        
	/**
	 * Wraps the event XML of the current root in a "sidebar" node and reports it through the
	 * window.
	 */
	public void dynamicEventOccurred(DynamicEvent dynamicEvent) {
		XMLNode node = new XMLNode("sidebar");
		node.addChild(dynamicRootComponent.getEventXML(dynamicEvent));
		List<String> args = new LinkedList<String>();
        String message = dynamicRootComponent.getSlowMessage(dynamicEvent, args);
        // The first argument filled in by getSlowMessage is passed as proc; with no arguments proc
        // stays null.
        String proc = null;
        if (args.size() != 0) {
        	proc = args.get(0);
        }
        // The slow-message state is set before the event is added and sent, so it applies to this
        // output message.
        window.setSlowOutputMessage(dynamicRootComponent.isSlowEvent(dynamicEvent), message, proc);
		window.getOutputMessage().addWindowEvent(node);
		window.sendOutputMessage(true);
	}
        
        public boolean isMacOSXLAF() {
            return window.isMacOSXLAF();
        }

        public boolean isWindowsLAF() {
            return window.isWindowsLAF();
        }

        /**
         * Drops land on MainPanel, the panel holding the dynamic component.
         */
        public JPanel getDroppableArea() {
            return main;
        }

        public boolean setAsDragAndDroppable(DragAndDroppable comp) {
            return window.setAsDragAndDroppable(comp);
        }

        public boolean exportAsDrag(DragAndDroppable comp, DragAndDropObject<XMLNode> object, InputEvent trigger, int action, Point dragOrigin, DragAndDropDefaultImageView defaultView) {
            return window.exportAsDrag(comp, object, trigger, action, dragOrigin, defaultView);
        }										

	public boolean supportsLaunchWebBrowser() {    	
    	return window.supportsLaunchWebBrowser();
	}

	public boolean launchWebBrowser(String link) {    	
        return window.launchWebBrowser(link);
	}

	public boolean supportsOpenFile() {
		return window.supportsOpenFile();
	}

        
        
    // ========================= //
    // == Nested classes       == //
    // ========================= //
    
        /**
         * The actual panel containing the sidebar.
         */
        protected class MainPanel extends JPanel {
            
            private static final long serialVersionUID = -6734585201796970331L;
            
            /**
             * Returned as the preferred size when there is not exactly one child, or when
             * computing the size throws.
             */
            private final Dimension emptySize;
            /**
             * The sidebar, whose insets and height bound the preferred size.
             */
            private final JComponent parent;	
            private final Color background;
            
            private TimeEditWindow win;	
            /**
             * At most one of these is other than -1; all -1 means the width comes from the child's
             * own preferred width.
             */
            private int widthAbsolute, widthMinimum, widthRelative;
            
            
            // ---------------------------- //
            // -- Constructor and methods -- //
            // ---------------------------- //
            
            public MainPanel(JComponent parent, Color background) {  
                this.parent = parent;
                emptySize = new Dimension(0, 0);
                // A 1x1 grid stretches the single child over the whole panel.
                setLayout(new GridLayout(1, 1));
                setMinimumSize(new Dimension(0, 0));
                setWidthRelativeToContents();
                this.background = background;
                setOpaque(this.background != null);
                if (this.background != null) {
                    setBackground(this.background);
                }
            }        
            
            public void setWindow(TimeEditWindow win) {
                this.win = win;
            }

            public void setWidthAbsolute(int width) {
                widthAbsolute = width;
                widthRelative = -1;
                widthMinimum = -1;
            }

            public void setWidthRelative(int width) {
                widthAbsolute = -1;
                widthRelative = width;
                widthMinimum = -1;
            }

            public void setWidthMinimum(int width) {
                widthAbsolute = -1;
                widthRelative = -1;
                widthMinimum = width;
            }

            public void setWidthRelativeToContents() {
                widthAbsolute = -1;
                widthRelative = -1;
                widthMinimum = -1;
            }

            @Override
            public void removeAll() {
                super.removeAll();
            }

            @Override
            public Component add(Component component) {
                if (component != null) {
                    return super.add(component);    	
                } else {
                    return null;
                }
            }

            @Override
            public void validate() {
                super.validate();
            }

            @Override
            public Dimension getMinimumSize() {
                return MIN_SIZE;
            }

            public Dimension getMaximumSize() {
                return MAX_SIZE;
            }

            @Override
            public Dimension getPreferredSize() {
                try {
                    // Compute preferred bounds.
                    if (getComponentCount() == 1) {
                        // Copied so the adjustments below don't change the child's own Dimension.
                        Dimension bounds = new Dimension(getComponent(0).getPreferredSize());                    

                        // Height.
                        Insets insets = parent.getInsets();
                        if (parent.getHeight() != 0) {
                            // Height is capped at the parent's inner height: parent height 500
                            // with insets 0 top and 10 bottom caps a child's 600 at 490, and a
                            // negative result becomes 0.
                            bounds.height = Math.max(0, Math.min(bounds.height, parent.getHeight() - insets.top - insets.bottom));
                        }
                        // Width.
                        if ((win != null) && (widthRelative != -1)) {
                            Insets dprefsInsets = window.getDistancePrefs().getInsets();
                            // Example: content pane 1000 wide, distance insets 10 and 10,
                            // widthRelative 25 gives (980 * 25) / 100 = 245.
                            bounds.width = ((win.getContentPane().getWidth() - dprefsInsets.left - dprefsInsets.right) * widthRelative) / 100;
                        } else if (widthMinimum != -1) {                        
                            // The child width plus the parent's side insets, but never below
                            // widthMinimum: minimum 200, child 150 and insets 0 and 5 give 200.
                            bounds.width = Math.max(widthMinimum, bounds.width + insets.left + insets.right);
                        } else if (widthAbsolute != -1) {
                            bounds.width = widthAbsolute;
                        }

                        return bounds;
                    } else {
                        return emptySize;
                    }
                } catch (Exception e) {
                return emptySize;
                }
            }
        }
        
        /**
         * Lays out the single component last added to the sidebar, always at full inner width.
         */
        protected class SidebarLayout implements LayoutManager2 {
            
            private boolean fill;
            private Component component;
            
            public SidebarLayout() {
                fill = false;
                this.component = null;
            }
            
            public void setFill(boolean fill) {
                this.fill = fill;
            }
            
            /**
             * The name is ignored; both add methods just record the component.
             */
            public void addLayoutComponent(String name, Component component) {
                this.addLayoutComponent(component, name);
            }
            
            public void addLayoutComponent(Component component, Object constraints) {
                this.component = component;
            }
            
            public void removeLayoutComponent(Component component) {
                if (this.component == component) {
                    this.component = null;
                }
            }
            
            /**
             * Width comes from the component, and height is the larger of the component's maximum
             * and the container's maximum when one has been set.
             */
            public Dimension maximumLayoutSize(Container container) {
                Dimension dim = component.getMaximumSize();
                Dimension containerDim = container.isMaximumSizeSet() ? container.getMaximumSize() : dim;
                return new Dimension(dim.width, Math.max(containerDim.height, dim.height));
            }

            public Dimension preferredLayoutSize(Container container) {
                return component.getPreferredSize();
            }

            public Dimension minimumLayoutSize(Container container) {
                return component.getMinimumSize();
            }

            public float getLayoutAlignmentX(Container container) {
                return 0.5f;
            }

            public float getLayoutAlignmentY(Container container) {
                return 0.5f;
            }

            /**
             * Nothing is cached, so there is nothing to reset.
             */
            public void invalidateLayout(Container container) {
            }

            public void layoutContainer(Container container) {
                Dimension dim = container.getSize();
                Insets insets = container.getInsets();                
                // Without a component or size, the layout does nothing.
                if ((dim == null) || (component == null) || (insets == null)) {
                    return;
                }
                                
                Dimension componentDim = component.getPreferredSize();
                // With fill the component takes the full inner height; otherwise, in a 300 by 800
                // container with no insets, a preferred height of 400 gives a 400-high component
                // at the top.
                if (fill) {
                    component.setBounds(insets.left, insets.top,
                            dim.width - insets.left - insets.right,
                            dim.height - insets.top - insets.bottom);
                } else {
                    component.setBounds(insets.left, insets.top,
                            dim.width - insets.left - insets.right,
                            Math.min(componentDim.height, dim.height - insets.top - insets.bottom));
                }
            }
        }
}
