/*
 * Bar below the calendar that shows at most one component built from server XML. update reads a
 * show event, chooses a height mode on the inner MainPanel and builds or replaces the component,
 * or removes it for any other event. MainPanel's getPreferredSize turns the chosen mode into a
 * height. Events from the component are wrapped in a belowbar node and sent through the owning
 * window, which also serves the image, frame and look-and-feel queries.
 */
package se.jaldenex.calwindow.belowbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.dynamic.DynamicContainer;
import se.jaldenex.dynamic.DynamicEvent;
import se.jaldenex.dynamic.DynamicRootComponent;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

public class CalendarBelowbar extends JPanel implements DynamicContainer
{
	private static final long serialVersionUID = -5951223583269016852L;
	
	public static final String TAG_NAME = "belowbar";
	
	private static final Dimension MIN_SIZE = new Dimension(0, 0);
	private static final Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	private final Border emptyBorder;
	private final Border normalBorder;
	
	private CalendarWindow window;
	
	private DynamicRootComponent dynamicRootComponent;
	
	private MainPanel main;
	private JComponent component;
	
	public CalendarBelowbar(CalendarWindow window)
	{
		this.window = window;

		dynamicRootComponent = null;
		component = null;
		
		// Both borders are null, so updateBorder returns at once and the bar never gets a border.
		emptyBorder  = null;
		normalBorder = null;

		// A null background leaves the bar non-opaque so the parent shows through.
		Color belowbarBackground = this.window.getColorPrefs().getBelowbarBackground();
		setOpaque(belowbarBackground != null);
		if (belowbarBackground != null)
			setBackground(belowbarBackground);
		
		main = new MainPanel(this, belowbarBackground);
		main.setLayout(new GridLayout(1, 1));
		
		setLayout(new GridLayout(1,1));
		add(main);
		
		setBorder(emptyBorder);
	}
	
	/**
	 * Frees the current component and drops the window reference; the methods that delegate to the
	 * window cannot be used after this.
	 */
	public void free()
	{
		window = null;

		DynamicRootComponent.free(dynamicRootComponent);
		dynamicRootComponent = null;
		
		component = null;
		
		this.removeAll();
	}

	public CalendarBelowbar getView()
	{
		return this;
	}
	
	private void updateBorder()
	{
		if (normalBorder == emptyBorder)
			return;
		
		if (dynamicRootComponent == null)
			setBorder(emptyBorder);
		else
			setBorder(normalBorder);
	}
	
	/**
	 * Switches the panel to absolute height mode, clearing any relative or minimum height.
	 */
	public void setBelowbarHeight(int belowbarHeight)
	{
		main.setHeightAbsolute(belowbarHeight);
	}
	
	/**
	 * Returns false unless a new component was built, in which case it returns the component's
	 * focus result. If the existing component accepts the node in place, nothing else changes.
	 */
	public boolean update(XMLNode node, boolean takeFocus)
	{
		if ("show".equals(node.getAttribute("event")))
		{
			// A height of "120" gives absolute 120, "40%" gives relative 40, and min_height
			// applies only without a height. A parse failure is swallowed and leaves every value
			// at -1, which falls back to sizing by contents.
			int absoluteHeight = -1, relativeHeight = -1, minimumHeight = -1;
			String heightText = node.getAttribute("height");
			try
			{
				if ((heightText == null)||(heightText.equals("")))
				{
					// min_height is only used when no height is given
					String minHeightText = node.getAttribute("min_height");
					if ((minHeightText != null)&&(!minHeightText.equals("")))
						minimumHeight = Integer.parseInt(minHeightText);
				}
				else
				{
					int index = heightText.indexOf("%");
					if (index == -1)
						absoluteHeight = Integer.parseInt(heightText);
					else
						relativeHeight = Integer.parseInt(heightText.substring(0,index));
				}
			}
			catch(Exception e)
			{
			}
			
			if (absoluteHeight != -1)
				main.setHeightAbsolute(absoluteHeight);
			else if (relativeHeight != -1)
				main.setHeightRelative(relativeHeight);
			else if (minimumHeight != -1)
				main.setHeightMinimum(minimumHeight);
			else
				main.setHeightRelativeToContents();
			
			// A show event with no child falls through to the removal below, just like any other
			// event.
			if (node.hasChildren())
			{
				XMLNode componentNode = node.getChild(0);
				
				if (DynamicRootComponent.update(componentNode, dynamicRootComponent))
					return false;
				else
				{
					// The old component is passed to the factory and is only freed on the event
					// thread, after the new one has taken its place.
					final DynamicRootComponent replaced = dynamicRootComponent;
					dynamicRootComponent = DynamicRootComponent.getDynamicComponent(this, componentNode, replaced, window.getColorPrefs(), window.getColorPrefs().getBelowbarBackground());
					component = dynamicRootComponent.getComponent();
					
					// swap in the new component on the event thread and free the previous one there
					try
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								// Reads the component field when it runs, so if a later update has
								// already replaced it, the newest component is the one added.
								addComponentToBar();
								DynamicRootComponent.free(replaced);
							}
						});
					}
					catch(Exception e)
					{
						
					}
					
					updateBorder();
					
					return dynamicRootComponent.handleFocus(takeFocus);
				}
			}
		}
		
		// Removal happens immediately on the calling thread, unlike the deferred swap above.
		if (dynamicRootComponent != null)
		{
			DynamicRootComponent.free(dynamicRootComponent);
			dynamicRootComponent = null;
			component = null;
			main.removeAll();
			updateBorder();
		}
		
		return false;
	}
	
	private void addComponentToBar()
	{
		main.removeAll();
		main.add(component);
	}
	
	public boolean isBelowbarVisible()
	{
		return (dynamicRootComponent != null);
	}

	@Override
	public Color getBackgroundColor()
	{
		return window.getColorPrefs().getBelowbarBackground();
	}
	

	@Override
	public ImageIcon getImage(String imageName)
	{
		return window.getImage(imageName);
	}

	@Override
	public ImageIcon getImage(Object caller, String[] imageNames, int index)
	{
		return window.getImage(caller, imageNames, index);
	}

	@Override
	public ImageIcon getExpandPaneImage(int index)
	{
		return window.getExpandPaneImage(index);
	}

	@Override
	public ImageIcon getTrafficLightImage(int index)
	{
		return window.getTrafficLightImage(index);
	}

	@Override
	public ImageIcon getSearchFieldImage(int index)
	{
		return window.getSearchFieldImage(index);
	}

	@Override
	public ImageIcon getButtonImage(int index)
	{
		return window.getButtonImage(index);
	}

	@Override
	public ImageIcon getButtonDisabledImage(int index)
	{
		return window.getButtonDisabledImage(index);
	}

	/**
	 * Assumes a component is present. The first entry that getSlowMessage puts in outputAdditions
	 * becomes the parameter of the slow message, and the event is sent at once.
	 */
	@Override
	public void dynamicEventOccurred(DynamicEvent dynamicEvent)
	{
		XMLNode windowEvent = new XMLNode("belowbar");
		XMLNode childNode   = dynamicRootComponent.getEventXML(dynamicEvent);
		windowEvent.addChild(childNode);
		
		List<String> outputAdditions = new LinkedList<String>();
		String output = dynamicRootComponent.getSlowMessage(dynamicEvent, outputAdditions);
		
		String outputParameterized = null;
		if (outputAdditions.size() != 0)
			outputParameterized = outputAdditions.get(0);
		
		window.setSlowOutputMessage(dynamicRootComponent.isSlowEvent(dynamicEvent), output, outputParameterized);
		
		window.getOutputMessage().addWindowEvent(windowEvent);
		window.sendOutputMessage(true);
	}

	
	public void setWindow(TimeEditWindow win)
	{
		main.setWindow(win);
	}
	
	@Override
	public JFrame getFrame()
	{
		return window.getFrame();
	}

	@Override
	public JRootPane getRootPane()
	{
		return window.getRootPane();
	}
	
	@Override
	public boolean isMacOSXLAF()
	{
		return window.isMacOSXLAF();
	}

	@Override
	public boolean isWindowsLAF()
	{
		return window.isWindowsLAF();
	}

	@Override
	public boolean setAsDragAndDroppable(DragAndDroppable draggable)
	{
		return window.setAsDragAndDroppable(draggable);
	}

	@Override
	public boolean exportAsDrag(DragAndDroppable draggable, DragAndDropObject<XMLNode> draggedObject, InputEvent inputEvent, int dragAction, Point handlePoint, DragAndDropDefaultImageView defaultImageView)
	{
		return window.exportAsDrag(draggable, draggedObject, inputEvent, dragAction, handlePoint, defaultImageView);
	}	
	
	@Override
	public boolean supportsLaunchWebBrowser()
	{
		return window.supportsLaunchWebBrowser();
	}
	
	@Override
	public boolean launchWebBrowser(String url)
	{
		return window.launchWebBrowser(url);
	}
	
	@Override
	public boolean supportsOpenFile()
	{
		return window.supportsOpenFile();
	}

	/**
	 * Holds the single child and computes its height. Each setter resets the other two fields to
	 * -1, so at most one height mode is active.
	 */
	protected class MainPanel extends JPanel
	{
		private static final long serialVersionUID = 5051565932032094903L;
		
		private final JComponent parent;
		private final Dimension emptySize;
		private TimeEditWindow win;
		private int heightAbsolute, heightRelative, heightMinimum;
		
		public MainPanel(JComponent parent, Color belowbarBackground)
		{
			this.parent  = parent;
			emptySize    = new Dimension(0, 0);
			
			setLayout(new GridLayout(1,1));
			
			setMinimumSize(new Dimension(0, 0));
			setHeightRelativeToContents();
			
			setOpaque(belowbarBackground != null);
			if (belowbarBackground != null)
				setBackground(belowbarBackground);
		}
		
		public void setWindow(TimeEditWindow win)
		{
			this.win = win;
		}
		
		public void setHeightAbsolute(int heightAbsolute)
		{
			this.heightAbsolute = heightAbsolute;
			this.heightRelative = -1;
			this.heightMinimum  = -1;
		}
		
		public void setHeightRelative(int heightRelative)
		{
			this.heightAbsolute = -1;
			this.heightRelative = heightRelative;
			this.heightMinimum  = -1;
		}
		
		public void setHeightMinimum(int heightMinimum)
		{
			this.heightAbsolute = -1;
			this.heightRelative = -1;
			this.heightMinimum  = heightMinimum;
		}
		
		public void setHeightRelativeToContents()
		{
			this.heightAbsolute = -1;
			this.heightRelative = -1;
			this.heightMinimum  = -1;
		}
		
		@Override
		public void removeAll()
		{
			super.removeAll();
		}
		
		/**
		 * Null is ignored, so adding a missing component leaves the panel empty rather than
		 * failing.
		 */
		@Override
		public Component add(Component component)
		{
			if (component != null)
				return super.add(component);
			else
				return null;
		}
		
		@Override
		public void validate()
		{
			super.validate();
		}
		
		/**
		 * A zero minimum and an unbounded maximum let the layout shrink or stretch the panel
		 * freely.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return MIN_SIZE;
		}
		
		@Override
		public Dimension getMaximumSize()
		{
			return MAX_SIZE;
		}
		

		/**
		 * Width follows the child's preferred width. The relative mode also needs win to be set;
		 * otherwise the child's own preferred height is used.
		 */
		@Override
		public Dimension getPreferredSize()
		{
			
			try
			{
				if (this.getComponentCount() == 1)
				{
					Dimension dimension = new Dimension(this.getComponent(0).getPreferredSize());
					Insets insets = parent.getInsets();
					if ((win != null)&&(heightRelative != -1))
					{
						Insets rowInsets = CalendarBelowbar.this.window.getDistancePrefs().getInsets();
						// For example, a 500-high content pane with insets of 5 on the left and
						// right at 40% gives (500 - 10) * 40 / 100 = 196.
						dimension.height = (win.getContentPane().getHeight() - rowInsets.left - rowInsets.right) * heightRelative /100;
					}
					else if (heightMinimum != -1)
						dimension.height = Math.max(heightMinimum, dimension.height + insets.left+insets.right);
					else if (heightAbsolute != -1)
						dimension.height = heightAbsolute;
					return dimension;
				}
			}
			catch(Exception e)
			{
			}
			
			// With no child, or on any exception, the panel reports 0 by 0, so the bar collapses.
			return emptySize;
		}
	}
}
