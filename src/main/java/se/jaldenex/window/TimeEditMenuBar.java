/*
 * Builds and maintains a Swing menu bar from an XML menu description, plus fixed application, edit
 * and window menus, and routes every selection to a window action or to the registered listeners.
 * The constructor turns the XML into menus through createMenu, then adds about, preferences,
 * logout, restore, quit and report-a-problem to a platform-dependent home (a bold application
 * menu, or File, Edit and Help), and inserts a Window menu before Help. Three parallel lists map
 * each XML id to its item and a copy of its node; updateMenu and updateEnabled read and change
 * them later. The enableAll switch and the controller's per-id checks together decide whether an
 * item is enabled.
 */
package se.jaldenex.window;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

import se.jaldenex.xml.XMLNode;

public class TimeEditMenuBar extends JMenuBar implements ActionListener {

	private static final long serialVersionUID = -2544264435608552043L;
	/**
	 * Meta (Command) on Macintosh and Ctrl elsewhere, so the same shortcut definitions follow each
	 * platform's convention.
	 */
	private final int CTRL_MASK;
	private final int SHIFT_MASK;
	private final int ALT_MASK;
	
	//Hard coded characters and keycodes
	private static final char KEY_CHARS[] = new char[]{
		'.'
	};
	/**
	 * Matched by index with KEY_CHARS; a key character found there uses this key code instead of
	 * the character itself.
	 */
	private static final int KEY_CODES[] = new int[]{
		KeyEvent.VK_PERIOD
	};

	private final TimeEditWindowController controller;

	//Application menu
	private JMenu applicationMenu;
	
	//File menu
	private JMenu fileMenu;
	//Edit menu
	private JMenu editMenu;
	//Help menu
	private JMenu helpMenu;

	//Window menu
	private JMenu windowMenu;

	//Edit menu items
	private final JMenuItem cut, copy, paste;

	//Text menu items
	private final JMenuItem about, preferences, logout, restore, quit, reportAProblem;
	
	//Window menu items
	private JMenuItem minimize, zoom, adjust, close;
	/**
	 * Parallel to windows: the check box at index i selects the window at index i; both are
	 * rebuilt by updateWindowMenu.
	 */
	private final ArrayList<JMenuItem> windowItems;
	private final ArrayList<TimeEditWindow> windows;
	/**
	 * Window that the minimize, zoom, adjust and close items act on; null leaves those items
	 * disabled.
	 */
	private TimeEditWindow window;
	
	private final boolean showShortcuts;
	private final boolean isMacintosh;
	private final boolean hasApplicationMenu;
	
	/**
	 * Parallel to menuItems and menuXML: index i of each list describes the same XML-built item,
	 * so every add and remove must touch all three together.
	 */
	private final ArrayList<String> menuItemIds;
	private final ArrayList<JMenuItem> menuItems;
	private final ArrayList<XMLNode> menuXML;
	
	/**
	 * Radio groups keyed by the XML group attribute; check boxes with the same group name become
	 * mutually exclusive, even across menus.
	 */
	private final HashMap<String, ButtonGroup> groups;
	
	private final ArrayList<TimeEditMenuBarListener> listeners;
	
	/**
	 * Flags remembered so updateEnabled can combine them with enableAll and the controller's
	 * checks.
	 */
	private boolean aboutEnabled;
	private boolean preferencesEnabled;
	private boolean restoreEnabled;
	private boolean enableAll;
	
	private final String windowId; 
	
	/**
	 * menuTitles must not be null, since its keys are read unconditionally; any special title
	 * passed as null leaves that item out entirely.
	 */
	public TimeEditMenuBar(TimeEditWindowController controller, XMLNode menu, boolean showShortcuts, boolean isMacintosh, boolean hasApplicationMenu,
			String aboutMenuTitle, String preferencesMenuTitle, String logoutMenuTitle, String restoreMenuTitle,
			String quitMenuTitle, String reportAProblemMenuTitle, Map<String, String> menuTitles, String windowId) {
		String cutMenuTitle = null;
		String copyMenuTitle = null;
		String pasteMenuTitle = null;
		this.controller = controller;
		this.showShortcuts = showShortcuts;
		this.isMacintosh = isMacintosh;
		this.hasApplicationMenu = hasApplicationMenu;
		this.windowId = windowId;
		// All items start globally enabled, but about, preferences and restore stay disabled until
		// their setEnabled methods turn them on.
		enableAll = true;
		windowItems = new ArrayList<JMenuItem>();
		windows = new ArrayList<TimeEditWindow>();
		window = null;
		aboutEnabled = false;
		preferencesEnabled = false;
		restoreEnabled = false;
		
		//Determine Control mask
		if(this.isMacintosh) {
			CTRL_MASK = KeyEvent.META_MASK;
		} else {
			CTRL_MASK = KeyEvent.CTRL_MASK;
		}
		SHIFT_MASK = KeyEvent.SHIFT_MASK;
		ALT_MASK = KeyEvent.ALT_MASK;

		//Special menu items
		if(aboutMenuTitle != null) {
			about = new JMenuItem(aboutMenuTitle);
			about.setEnabled(aboutEnabled);
			about.addActionListener(this);
		} else about = null;
		//Edit menu items
		if(cutMenuTitle != null) {
			cut = new JMenuItem(new DefaultEditorKit.CutAction());
			cut.setText(cutMenuTitle);
		} else cut = null;
		if(copyMenuTitle != null) {
			copy = new JMenuItem(new DefaultEditorKit.CopyAction());
			copy.setText(copyMenuTitle);
		} else copy = null;
		if(pasteMenuTitle != null) {
			paste = new JMenuItem(new DefaultEditorKit.PasteAction());
			paste.setText(pasteMenuTitle);
		} else paste = null;
		if(preferencesMenuTitle != null) {
			preferences = new JMenuItem(preferencesMenuTitle);
			preferences.setEnabled(preferencesEnabled);
			preferences.addActionListener(this);
		} else preferences = null;
		if(logoutMenuTitle != null) {
			logout = new JMenuItem(logoutMenuTitle);
			logout.addActionListener(this);
		} else logout = null;
		if(restoreMenuTitle != null) {
			restore = new JMenuItem(restoreMenuTitle);
			restore.setEnabled(restoreEnabled);
			restore.addActionListener(this);
		} else restore = null;
		if(quitMenuTitle != null) {
			quit = new JMenuItem(quitMenuTitle);
			quit.addActionListener(this);
		} else quit = null;
		if(reportAProblemMenuTitle != null) {
			reportAProblem = new JMenuItem(reportAProblemMenuTitle);
			reportAProblem.addActionListener(this);
		} else reportAProblem = null;

		//If shortcuts are shown set accelerators
		if(this.showShortcuts) {
			if(preferences != null && this.isMacintosh) preferences.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, CTRL_MASK));
			if(logout != null) logout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, CTRL_MASK));
			if(quit != null) quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, CTRL_MASK));
		}
		menuItemIds = new ArrayList<String>();
		menuItems = new ArrayList<JMenuItem>();
		menuXML = new ArrayList<XMLNode>();
		groups = new HashMap<String, ButtonGroup>();
		applicationMenu = null;
		fileMenu = null;
		editMenu = null;
		helpMenu = null;

		//Create standard menus
		ArrayList<JMenu> headers = new ArrayList<JMenu>();
		// XML menus are built first so that File, Edit or Help headers with those ids are reused
		// by the fixed menus instead of duplicated.
		if(menu != null) {
			//Set maximum amount of processes allowed
			int proc = 0;
			try {
				// A missing or non-numeric proc attribute throws, is ignored, and the controller
				// receives 0.
				proc = Integer.parseInt(menu.getAttribute("proc"));
			} catch(Exception ex) {}
			this.controller.setMaxProcesses(proc);

			for(int i = 0; i < menu.getNumberOfChildren(); i++) {
				createMenu(menu.getChild(i), headers, null);
			}

		}

		//Add application menu
		createApplicationMenus(headers, menuTitles.get("application"), menuTitles.get("file"), menuTitles.get("edit"), menuTitles.get("help"));
		// Runs after createApplicationMenus so an Edit menu it created is filled, with cut, copy
		// and paste placed before any existing entries.
		createEditMenus(headers, menuTitles.get("edit"));
		// Created after Help is known so the Window menu lands just before it; updateWindowMenu
		// needs the items this call creates.
		createWindowMenu(headers, menuTitles.get("window"), menuTitles.get("minimize"), menuTitles.get("zoom"), menuTitles.get("adjust"), menuTitles.get("close"));
		updateWindowMenu();

		//Add menu headers to menu bar
		for(JMenu header : headers) {
			this.add(header);
		}

		// Listeners are created last; no events reach them during construction.
		listeners = new ArrayList<TimeEditMenuBarListener>(1);
	}
	public void addMenuBarListener(TimeEditMenuBarListener l) {
		listeners.add(l);
	}
	public void removeMenuBarListener(TimeEditMenuBarListener l) {
		listeners.remove(l);
	}
	/**
	 * Each child node names an existing item by id and patches only the attributes it carries,
	 * mirroring them into the stored XML so updateEnabled keeps honoring them; unknown ids are
	 * skipped.
	 */
	public void updateMenu(XMLNode menu) {
		if(menu != null) {
			boolean headersUpdated = false;
			for(int i = 0; i < menu.getNumberOfChildren(); i++) {
				XMLNode menuItemNode = menu.getChild(i);
				JMenuItem menuItem = getMenuItem(menuItemNode.getAttribute("id"));
				if(menuItem != null) {
					XMLNode menuItemXML = getMenuXML(menuItem);
					//Name
					String name = menuItemNode.getAttribute("name");
					if(name != null) {
						menuItem.setText(name);
						menuItemXML.addAttribute("name", name);
					}
					//Enabled
					String strEnabled = menuItemNode.getAttribute("enabled");
					if(strEnabled != null) {
						// Any value other than "0", such as "1" or "true", enables the item.
						setEnabledMenuItem(menuItem, !strEnabled.equals("0"));
						menuItemXML.addAttribute("enabled", strEnabled);
					}
					//Selected
					if(menuItem instanceof JCheckBoxMenuItem) {
						String strSelected = menuItemNode.getAttribute("selected");
						if(strSelected != null) {
							menuItem.setSelected(!strSelected.equals("0"));
							menuItemXML.addAttribute("selected", strSelected);
						}
					//Child menu
					} else if(menuItem instanceof JMenu) {
						headersUpdated = true;
						JMenu parentMenuItem = (JMenu) menuItem;
						// Entries are dropped from the id lists first, recursively for submenus,
						// so that lookups never find items no longer shown.
						for(int j = 0; j < parentMenuItem.getItemCount(); j++) {
							removeMenu(parentMenuItem.getItem(j));
						}
						parentMenuItem.removeAll();
						for(int j = 0; j < menuItemNode.getNumberOfChildren(); j++) {
							createMenu(menuItemNode.getChild(j), null, parentMenuItem);
						}
					}
				}
			}
			// removeAll on a rebuilt File, Edit or Help menu also drops logout, restore, quit,
			// preferences, about or report a problem. updateSpecialMenus adds them back.
			if(headersUpdated) updateSpecialMenus();
		}
	}
	void setWindow(TimeEditWindow window) {
		this.window = window;
	}
	/**
	 * Rebuilds the Window menu from scratch: the four fixed actions are enabled only when a window
	 * is set and allows them, followed by one check box per controller window, with the current
	 * one checked.
	 */
	void updateWindowMenu() {
		windowMenu.removeAll();
		minimize.setEnabled(enableAll && window != null && window.isMinimizable());
		windowMenu.add(minimize);
		zoom.setEnabled(enableAll && window != null && window.isMaximizable());
		windowMenu.add(zoom);
		adjust.setEnabled(enableAll && window != null && !window.isCompletelyOnScreen());
		windowMenu.add(adjust);
		close.setEnabled(enableAll && window != null && window.isClosable());
		windowMenu.add(close);
		windowItems.clear();
		windows.clear();
		ArrayList<TimeEditWindow> menuWindows = controller.getMenuWindows();
		if(menuWindows.size() != 0) {
			windowMenu.addSeparator();
			// A fresh group each rebuild makes the window check boxes act like radio buttons.
			ButtonGroup g = new ButtonGroup();
			for(TimeEditWindow w : menuWindows) {
				final JMenuItem wmi = new JCheckBoxMenuItem(w.getMenuTitle(), window == w);
				wmi.addActionListener(this);
				setEnabledMenuItem(wmi, enableAll);
				g.add(wmi);
				windowItems.add(wmi);
				windows.add(w);
				windowMenu.add(wmi);
			}
		}
	}
	/**
	 * Creates only the headers the present special items need; on Macintosh with a native
	 * application menu just File (for logout) and Help (for report-a-problem) are needed.
	 */
	private void createApplicationMenus(ArrayList<JMenu> headers, String applicationMenuTitle, String fileMenuTitle, String editMenuTitle, String helpMenuTitle) {
		if(isMacintosh) {
			if(hasApplicationMenu) {
				//Add file menu for Mac OS
				if(logout != null) {
					if(fileMenu == null) {
						fileMenu = new JMenu(fileMenuTitle);
						// Index 0 puts File first, ahead of the XML-built headers.
						headers.add(0, fileMenu);
					}
				}
				//About is in the application menu, report a problem goes to the help menu
				if(reportAProblem != null) {
					if(helpMenu == null) {
						helpMenu = new JMenu(helpMenuTitle);
						headers.add(helpMenu);
					}
					helpMenu.add(reportAProblem);
				}
			} else {
				//Add application menu for Mac OS
				if(about != null || reportAProblem != null || preferences != null || logout != null || restore != null || quit != null) {
					applicationMenu = new JMenu(applicationMenuTitle);
					applicationMenu.setFont(applicationMenu.getFont().deriveFont(Font.BOLD));
					headers.add(0, applicationMenu);
				}
				if(about != null) applicationMenu.add(about);
				if(reportAProblem != null) applicationMenu.add(reportAProblem);
				if(preferences != null) {
					if(about != null) applicationMenu.addSeparator();
					applicationMenu.add(preferences);
				}
				if(logout != null) {
					if(about != null || preferences != null) applicationMenu.addSeparator();
					applicationMenu.add(logout);
				}
				if(restore != null) {
					if(about != null || preferences != null || logout != null) applicationMenu.addSeparator();
					applicationMenu.add(restore);
				}
				if(quit != null) {
					if(about != null || preferences != null || logout != null || restore != null) applicationMenu.addSeparator();
					applicationMenu.add(quit);
				}
			}
		} else {
			//Add file or edit menu
			if(logout != null || restore != null || quit != null) {
				if(fileMenu == null) {
					//Add file menu
					fileMenu = new JMenu(fileMenuTitle);
					headers.add(0, fileMenu);
				}
			}
			if(preferences != null) {
				if(editMenu == null) {
					//Add edit menu after the file menu
					editMenu = new JMenu(editMenuTitle);
					// Finds the slot right after File; for headers [File, View, Help] this gives
					// 1, and without File the menu goes first.
					int insertIndex = 0;
					int i = 0;
					for(JMenu header : headers) {
						if(header == fileMenu) insertIndex = i+1;
						i++;
					}
					if(insertIndex < headers.size()) headers.add(insertIndex, editMenu);
					else headers.add(editMenu);
				}
			}
			//Add help menu
			if(about != null || reportAProblem != null) {
				if(helpMenu == null) {
					helpMenu = new JMenu(helpMenuTitle);
					headers.add(helpMenu);
				}
			}
		}
		updateSpecialMenus();
	}
	private void createEditMenus(ArrayList<JMenu> headers, String editMenuTitle) {
		if(cut != null || copy != null || paste != null) {
			if(editMenu == null) {
				editMenu = new JMenu(editMenuTitle);
				int insertIndex = 0;
				int i = 0;
				for(JMenu header : headers) {
					if(header == fileMenu) insertIndex = i+1;
					i++;
				}
				if(insertIndex < headers.size()) headers.add(insertIndex, editMenu);
				else headers.add(editMenu);
			}
			// An Edit menu that already has entries gets cut, copy and paste inserted at the top,
			// followed by a separator that divides them from the rest.
			if(editMenu.getMenuComponentCount() == 0) {
				if(cut != null) editMenu.add(cut);
				if(copy != null) editMenu.add(copy);
				if(paste != null) editMenu.add(paste);
			} else {
				int index = 0;
				if(cut != null) editMenu.insert(cut, index++);
				if(copy != null) editMenu.insert(copy, index++);
				if(paste != null) editMenu.insert(paste, index++);
				editMenu.insertSeparator(index++);
			}
		}
	}
	/**
	 * Appends each special item to its home menu unless an identity scan finds it already there,
	 * so repeated calls add nothing twice; a separator is added first when the menu already has
	 * entries.
	 */
	private void updateSpecialMenus() {
		// On Macintosh without an application menu the special items live in the application menu,
		// which is left alone here.
		if(!isMacintosh || hasApplicationMenu) {
			//Special logout menu
			if(logout!= null && fileMenu != null) {
				boolean isEmpty = true;
				for(int i = 0; i < fileMenu.getItemCount(); i++) {
					if(logout == fileMenu.getItem(i)) isEmpty = false;
				}
				if(isEmpty) {
					if(fileMenu.getItemCount() != 0) fileMenu.addSeparator();
					fileMenu.add(logout);
				}
			}
		}
		if(!isMacintosh) {
			//Special restore menu
			if(restore != null && fileMenu != null) {
				boolean isEmpty = true;
				for(int i = 0; i < fileMenu.getItemCount(); i++) {
					if(restore == fileMenu.getItem(i)) isEmpty = false;
				}
				if(isEmpty) {
					if(fileMenu.getItemCount() != 0) fileMenu.addSeparator();
					fileMenu.add(restore);
				}
			}
			//Special quit menu
			if(quit != null && fileMenu != null) {
				boolean isEmpty = true;
				for(int i = 0; i < fileMenu.getItemCount(); i++) {
					if(quit == fileMenu.getItem(i)) isEmpty = false;
				}
				if(isEmpty) {
					if(fileMenu.getItemCount() != 0) fileMenu.addSeparator();
					fileMenu.add(quit);
				}
			}
			//Special preferences menu
			if(preferences != null && editMenu != null) {
				boolean isEmpty = true;
				for(int i = 0; i < editMenu.getItemCount(); i++) {
					if(preferences == editMenu.getItem(i)) isEmpty = false;
				}
				if(isEmpty) {
					if(editMenu.getItemCount() != 0) editMenu.addSeparator();
					editMenu.add(preferences);
				}
			}
			//Special about menu
			if(about!= null && helpMenu != null) {
				boolean isEmpty = true;
				for(int i = 0; i < helpMenu.getItemCount(); i++) {
					if(about == helpMenu.getItem(i)) isEmpty = false;
				}
				if(isEmpty) {
					if(helpMenu.getItemCount() != 0) helpMenu.addSeparator();
					helpMenu.add(about);
				}
			}
		}
		if(!isMacintosh || hasApplicationMenu) {
			//Special report a problem menu, beside about
			if(reportAProblem != null && helpMenu != null) {
				boolean isEmpty = true;
				for(int i = 0; i < helpMenu.getItemCount(); i++) {
					if(reportAProblem == helpMenu.getItem(i)) isEmpty = false;
				}
				// Report-a-problem gets no separator so it sits directly next to about.
				if(isEmpty) helpMenu.add(reportAProblem);
			}
		}
	}
	private void createWindowMenu(ArrayList<JMenu> headers, String windowMenuTitle, String minimizeMenuTitle, String zoomMenuTitle, String adjustMenuTitle, String closeMenuTitle) {
		windowMenu = new JMenu(windowMenuTitle);
		// Defaults to the end; when Help is present the Window menu takes its index and pushes
		// Help one place right.
		int insertIndex = headers.size();
		int i = 0;
		for(JMenu header : headers) {
			if(header == helpMenu) insertIndex = i;
			i++;
		}
		if(insertIndex < headers.size()) headers.add(insertIndex, windowMenu);
		else headers.add(windowMenu);

		minimize = new JMenuItem(minimizeMenuTitle);
		minimize.addActionListener(this);
		// Ctrl+M, or Command+M on Macintosh; zoom, adjust and close use Ctrl/Command+Alt+M,
		// Ctrl/Command+Alt+J and Ctrl/Command+W.
		if(showShortcuts) minimize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, CTRL_MASK));
		
		zoom = new JMenuItem(zoomMenuTitle);
		zoom.addActionListener(this);
		if(showShortcuts) zoom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, CTRL_MASK | ALT_MASK));
		
		adjust = new JMenuItem(adjustMenuTitle);
		adjust.addActionListener(this);
		if(showShortcuts) adjust.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, CTRL_MASK | ALT_MASK));
		
		close = new JMenuItem(closeMenuTitle);
		close.addActionListener(this);
		if(showShortcuts) close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, CTRL_MASK));
	}
	/**
	 * Turns one XML node into a separator, a leaf item or a submenu; with no parent, even a
	 * childless node becomes a top-level header added to headers.
	 */
	private void createMenu(XMLNode item, ArrayList<JMenu> headers, JMenu parentMenu) {
		final String id = item.getAttribute("id");
		final String itemName = item.getAttribute("name");
		// A missing enabled attribute means enabled; only "0" disables.
		final boolean enabled = !"0".equals(item.getAttribute("enabled"));
		if(itemName == null && parentMenu != null) {
			parentMenu.addSeparator();
		} else if(!item.hasChildren() && parentMenu != null) {
			boolean hasKeyCode = false;
			char keyChar = 0;
			int keyCode = 0;
			int masks = CTRL_MASK;
			try {
				// Only the first character counts, upper-cased; a missing or empty key attribute
				// throws here and leaves keyChar 0, so no shortcut is set.
				keyChar = item.getAttribute("key").toUpperCase().charAt(0);
				for(int i = 0; i < KEY_CHARS.length; i++) {
					if(KEY_CHARS[i] == keyChar) {
						keyCode = KEY_CODES[i];
						hasKeyCode = true;
						break;
					}
				}
				String key_modifier = item.getAttribute("key_modifier");
				// A missing key_modifier throws after keyChar is set, so the shortcut keeps the
				// plain Ctrl/Command mask.
				if(key_modifier.contains("shift")) masks |= SHIFT_MASK;
				if(key_modifier.contains("alt")) masks |= ALT_MASK;
			} catch(Exception ex) {}
			
			JMenuItem menuItem = null;
			final String selected = item.getAttribute("selected");
			Boolean isSelected = null;
			// A selected attribute, whatever its value, makes the item a check box; only "0"
			// starts it unchecked.
			if(selected != null) isSelected = !selected.equals("0");
			if(isSelected == null) {
				menuItem = new JMenuItem(itemName);
			} else {
				menuItem = new JCheckBoxMenuItem(itemName, isSelected);
				final String group = item.getAttribute("group");
				if(group != null) {
					getButtonGroup(group).add(menuItem);
				}
			}
			setEnabledMenuItem(menuItem, enabled);
			if(hasKeyCode) menuItem.setAccelerator(KeyStroke.getKeyStroke(keyCode, masks));
			else if(Character.isLetterOrDigit(keyChar)) menuItem.setAccelerator(KeyStroke.getKeyStroke(keyChar, masks));
			menuItem.addActionListener(this);
			parentMenu.add(menuItem);
			final String strMaxNumberOfProcesses = item.getAttribute("proc");
			final String strIncludeWindow = item.getAttribute("include");
			if(strMaxNumberOfProcesses != null) {
				try {
					int processes = Integer.parseInt(strMaxNumberOfProcesses);
					// A missing include attribute counts as true; a non-numeric proc is ignored
					// and no limit is set for this id.
					controller.setMaxProcesses(id, processes, !"0".equals(strIncludeWindow));
				} catch (Exception ex) {}
			}

			// A shallow copy of the node, so stored attributes can be patched later without
			// touching the source XML or its children.
			addMenuItem(id, menuItem, item.copyNode(false));
		} else {
			JMenu menu = new JMenu(itemName);
			setEnabledMenuItem(menu, enabled);
			for(int i = 0; i < item.getNumberOfChildren(); i++) createMenu(item.getChild(i), null, menu);
			if(parentMenu != null) parentMenu.add(menu);
			else {
				headers.add(menu);
				// These ids mark the headers that createApplicationMenus and updateSpecialMenus
				// reuse for the special items.
				if("file".equals(id)) fileMenu = menu;
				else if("edit".equals(id)) editMenu = menu;
				else if("help".equals(id)) helpMenu = menu;
			}

			addMenuItem(id, menu, item.copyNode(false));
		}
	}
	private void addMenuItem(String id, JMenuItem item, XMLNode xml) {
		menuItemIds.add(id);
		menuItems.add(item);
		menuXML.add(xml);
	}
	/**
	 * Returns the first item registered under the id, so duplicate ids resolve to the earliest
	 * one.
	 */
	private JMenuItem getMenuItem(String id) {
		int index = menuItemIds.indexOf(id);
		if(index != -1) return menuItems.get(index);
		return null;
	}
	/**
	 * Matches by identity and returns the XML at the same index of the parallel list, or null for
	 * items built outside the XML.
	 */
	private XMLNode getMenuXML(JMenuItem item) {
		int i = 0;
		for(JMenuItem filteredItem : menuItems) {
			if(filteredItem == item) break;
			i++;
		}
		if(i < menuItems.size()) return menuXML.get(i);
		return null;
	}
	/**
	 * Removes the first matching entry and, for a submenu, its descendants; it returns right after
	 * removing because the list being iterated has just changed.
	 */
	private void removeMenu(JMenuItem item) {
		int i = 0;
		for(JMenuItem menuItem : menuItems) {
			if(menuItem == item) {
				menuItemIds.remove(i);
				menuItems.remove(i);
				menuXML.remove(i);
				if(item instanceof JMenu) {
					JMenu menu = (JMenu) item;
					for(int j = 0; j < menu.getItemCount(); j++) {
						removeMenu(menu.getItem(j));
					}
				}
				return;
			}
			i++;
		}
	}
	private ButtonGroup getButtonGroup(String name) {
		ButtonGroup group = groups.get(name);
		if(group == null) {
			group = new ButtonGroup();
			groups.put(name, group);
		}
		return group;
	}
	/**
	 * Each XML leaf is enabled only when enableAll, its stored enabled attribute and the
	 * controller's check for its id all allow it; submenu headers are left as they are.
	 */
	public void updateEnabled() {
		if(about != null) about.setEnabled(enableAll && aboutEnabled && controller.isMenuEnabled("about"));
		if(preferences != null) preferences.setEnabled(enableAll && preferencesEnabled  && controller.isMenuEnabled("preferences"));
		if(restore != null) restore.setEnabled(enableAll && restoreEnabled);
		Iterator<XMLNode> itr = menuXML.iterator();
		for(JMenuItem menuItem : menuItems) {
			XMLNode menuItemXML = itr.next();
			if(menuItemXML != null && !(menuItem instanceof JMenu)) {
				setEnabledMenuItem(menuItem, enableAll && !"0".equals(menuItemXML.getAttribute("enabled")) && controller.isMenuEnabled(menuItemXML.getAttribute("id")));
			}
		}
	}
	/**
	 * Cut, copy and paste are never toggled here, leaving them to their editor actions.
	 */
	private void setEnabledMenuItem(JMenuItem menuItem, boolean enabled) {
		if(menuItem == null) return;
		if(menuItem == cut) return;
		if(menuItem == copy) return;
		if(menuItem == paste) return;
		menuItem.setEnabled(enabled);
	}
	public boolean isEnabledAboutMenu() {
		return about != null && about.isEnabled();
	}
	public boolean isEnabledPreferencesMenu() {
		return preferences != null && preferences.isEnabled();
	}
	public void setEnabledAboutMenu(boolean enabled) {
		aboutEnabled = enabled;
		if(about != null) about.setEnabled(enabled);
	}
	public void setEnabledPreferencesMenu(boolean enabled) {
		preferencesEnabled = enabled;
		if(preferences != null) preferences.setEnabled(enabled);
	}
	public void setEnabledRestoreMenu(boolean enabled) {
		restoreEnabled = enabled;
		if(restore != null) restore.setEnabled(enabled);
	}
	/**
	 * Does nothing when the value is unchanged; otherwise it reapplies every rule, including the
	 * Window menu rebuild.
	 */
	public void setEnabledAllMenus(boolean enabled) {
		if(enableAll != enabled) {
			enableAll = enabled;
			updateEnabled();
			updateWindowMenu();
			if(logout != null) logout.setEnabled(enableAll);
			if(quit != null) quit.setEnabled(enableAll);
		}
	}
	/**
	 * Fires with no modifier flags, unlike selections made through the menu itself.
	 */
	public void menuAboutSelected() {
		for(TimeEditMenuBarListener l : listeners) l.menuAboutSelected(0);
	}
	public void menuPreferencesSelected() {
		for(TimeEditMenuBarListener l : listeners) l.menuPreferencesSelected(0);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		Object eventSource = e.getSource();
		if(eventSource instanceof JMenuItem) {
			if(eventSource == minimize) {
				try {
					// With no current window this throws and the exception is ignored, which
					// matches those items being disabled.
					window.setMinimized(true);
				} catch (Exception ex) {}
			} else if(eventSource == zoom) {
				try {
					window.setMaximized(!window.isMaximized());
				} catch (Exception ex) {}
			} else if(eventSource == adjust) {
				try {
					window.fitWindowOnScreen();
				} catch (Exception ex) {}
			} else if(eventSource == close) {
				try {
					window.doDefaultCloseAction();
				} catch (Exception ex) {}
			} else {
				int i = 0;
				for(JMenuItem item : windowItems) {
					if(eventSource == item) {
						TimeEditWindow w = windows.get(i);
						if(w != null) w.setSelected();
						return;
					}
					i++;
				}
				int masks = 0;
				int modifiers = e.getModifiers();

				//Listener masks: 1 = shift, 2 = alt, 4 = control (command on Mac)
				if((modifiers & KeyEvent.ALT_MASK) != 0) masks |= KeyEvent.CTRL_MASK;

				if((modifiers & KeyEvent.SHIFT_MASK) != 0) masks |= KeyEvent.SHIFT_MASK; 
				if(((modifiers & KeyEvent.CTRL_MASK) != 0 && !isMacintosh) || ((modifiers & KeyEvent.META_MASK) != 0 && isMacintosh)) masks |= KeyEvent.META_MASK;
				
				// Each listener receives the same callback; XML-built items pass their stored node
				// and this bar's window id.
				for(TimeEditMenuBarListener l : listeners) {
					if(eventSource == about) l.menuAboutSelected(masks);
					else if(eventSource == reportAProblem) l.menuContactSupportSelected(masks);
					else if(eventSource == preferences) l.menuPreferencesSelected(masks);
					else if(eventSource == logout) l.menuLogoutSelected(masks);
					else if(eventSource == restore) l.menuRestoreSelected(masks);
					else if(eventSource == quit) l.menuQuitSelected(masks);
					else {
						XMLNode menuItemXML = getMenuXML((JMenuItem) e.getSource());
						if(menuItemXML != null) l.menuSelected(masks, menuItemXML, windowId);
					}
				}
			}
		}
	}
}
