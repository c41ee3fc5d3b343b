/*
 * Contract that a host for dynamic components provides to them, extending LookAndFeelInformer. It
 * hands out the background colour and images, looked up by name, by reference and name array with
 * a position, or by an int position for expand panes, traffic lights, search fields and buttons,
 * enabled or disabled. It also takes dynamic events, exposes the frame and root pane, registers
 * and exports drag-and-drop sources, and offers web-browser launching and file opening that report
 * support as booleans.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

public interface DynamicContainer extends LookAndFeelInformer{

	/**
	 * Each constant group numbers its states from zero; the groups share their prefixes with the
	 * image getters that take an int position.
	 */
	public static final int  IMAGE_DEFAULT                  = 0;
	public static final int  IMAGE_SELECTED                 = 1;

	public static final int  EXPAND_PANE_EXPAND             = 0;
	public static final int  EXPAND_PANE_COLLAPSE           = 1;

	public static final int  TRAFFIC_LIGHT_RED              = 0;
	public static final int  TRAFFIC_LIGHT_YELLOW           = 1;
	public static final int  TRAFFIC_LIGHT_GREEN            = 2;
	public static final int  TRAFFIC_LIGHT_GRAY             = 3;

	public static final int  SEARCH_FIELD_CLEAR             = 0;
	public static final int  SEARCH_FIELD_SEARCH            = 1;
	public static final int  SEARCH_FIELD_POPUP             = 2;
	public static final int  SEARCH_FIELD_MAC_SEARCH        = 3;

	public static final int  BUTTON_ADD                     = 0;
	public static final int  BUTTON_REMOVE                  = 1;

	public Color getBackgroundColor();

	public ImageIcon getImage(String name);

	public ImageIcon getImage(Object reference, String[] name,
			final int position);

	public ImageIcon getExpandPaneImage(int position);

	public ImageIcon getTrafficLightImage(int position);

	public ImageIcon getSearchFieldImage(int position);

	public ImageIcon getButtonImage(int position);

	public ImageIcon getButtonDisabledImage(int position);

	public void dynamicEventOccurred(final DynamicEvent event);

	public JFrame getFrame();

	public JRootPane getRootPane();

	public boolean setAsDragAndDroppable(DragAndDroppable comp);

	/**
	 * Starts a drag of the given component with its XML payload, the triggering input event, the
	 * action, the start location and a default image view; the boolean reports the outcome.
	 */
	public boolean exportAsDrag(final DragAndDroppable component,
			final DragAndDropObject<XMLNode> object, final InputEvent event,
			final int action, final Point location,
			final DragAndDropDefaultImageView defaultImageView);

	public boolean supportsLaunchWebBrowser();

	public boolean launchWebBrowser(final String url);

	public boolean supportsOpenFile();
}
