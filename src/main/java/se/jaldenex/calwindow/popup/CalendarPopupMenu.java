package se.jaldenex.calwindow.popup;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.calwindow.CommunicationManager;
import se.jaldenex.xml.XMLNode;

/**
 * Context menu of a calendar window, built from the "popup" node of a window message and shown at
 * the mouse position. The children of the node are written like the items of a "menu" node, and
 * a chosen item is sent back as a menu action of the window.
 */
public class CalendarPopupMenu implements ActionListener, PopupMenuListener {

	private CalendarWindow window;
	private Container container;
	private Point location;
	private JPopupMenu popupMenu;
	private final HashMap<JMenuItem, XMLNode> menuXML;

	/**
	 * Creates the popup menu without showing it.
	 *
	 * @param window the calendar window.
	 * @param container the container the menu is shown in.
	 * @param location the mouse position relative to the container; null shows the menu at the
	 * center of the container.
	 * @param menu the "popup" node.
	 */
	public CalendarPopupMenu(CalendarWindow window, Container container, Point location, XMLNode menu) {
		this.window = window;
		this.container = container;
		this.location = location;
		menuXML = new HashMap<JMenuItem, XMLNode>();
		popupMenu = new JPopupMenu();
		for (int i = 0; i < menu.getNumberOfChildren(); i++) {
			createMenu(menu.getChild(i), popupMenu);
		}
		popupMenu.addPopupMenuListener(this);
	}

	/**
	 * Adds one item to the menu, read as TimeEditMenuBar reads a window menu item: a child
	 * without "name" is a separator, a child with children a submenu, and "enabled" disables only
	 * if "0". A "selected" attribute makes a check item.
	 */
	private void createMenu(XMLNode item, JComponent parentMenu) {
		final String id = item.getAttribute("id");
		final String itemName = item.getAttribute("name");
		final boolean enabled = !"0".equals(item.getAttribute("enabled")) && window.isMenuItemEnabled(id);
		if (itemName == null) {
			// JMenu.add(Component) puts the separator into the submenu's own popup.
			parentMenu.add(new JPopupMenu.Separator());
		} else if (!item.hasChildren()) {
			JMenuItem menuItem = null;
			final String selected = item.getAttribute("selected");
			if (selected == null) {
				menuItem = new JMenuItem(itemName);
			} else {
				menuItem = new JCheckBoxMenuItem(itemName, !selected.equals("0"));
			}
			menuItem.setEnabled(enabled);
			menuItem.addActionListener(this);
			parentMenu.add(menuItem);
			menuXML.put(menuItem, item.copyNode(false));
		} else {
			JMenu menu = new JMenu(itemName);
			menu.setEnabled(enabled);
			for (int i = 0; i < item.getNumberOfChildren(); i++) {
				createMenu(item.getChild(i), menu);
			}
			parentMenu.add(menu);
		}
	}

	/**
	 * Shows the menu at the location given to the constructor.
	 */
	public void show() {
		if (location == null) {
			location = new Point(container.getWidth() / 2, container.getHeight() / 2);
		}
		popupMenu.show(container, location.x, location.y);
	}

	/**
	 * Returns whether the menu is showing.
	 *
	 * @return true if the menu is showing; false otherwise.
	 */
	public boolean isVisible() {
		return popupMenu.isVisible();
	}

	/**
	 * Hides the menu without notifying the window and drops the references.
	 */
	public void free() {
		popupMenu.removePopupMenuListener(this);
		popupMenu.setVisible(false);
		popupMenu.removeAll();
		popupMenu = null;
		menuXML.clear();
		window = null;
		container = null;
		location = null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		XMLNode item = menuXML.get(e.getSource());
		if (item != null) {
			// Sent like a window menu item, without modifiers and screen size.
			window.menuSelected(CommunicationManager.getActionFromMenuSelection(0, item, false, null, null));
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		window.setPopupMenuVisible(true);
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		window.setPopupMenuVisible(false);
		window.calendarRequestFocusInWindow();
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}

}
