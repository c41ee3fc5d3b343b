/*
 * Keeps a list of CalendarTable areas for one calendar window and applies XML updates from the
 * server in two phases. updateModel runs under the model's write lock: it matches each table node
 * by id against the existing areas, queues changed and removed tables, and creates new ones.
 * updateView later redraws the queued tables, rebuilds the view if the layout changed, and frees
 * removed tables. Keystrokes on the view go through CalendarKeyAction to the window as a key name
 * plus modifier flags. Splitter resizes scale the given rectangles into model size for the tables
 * and send the unscaled rectangles to the server.
 */
package se.jaldenex.calwindow.calendar;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.calwindow.calendar.table.CalendarTable;
import se.jaldenex.main.TimeEditMain;
import se.jaldenex.message.InputMessage;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

public class Calendar {
	private static final boolean USE_PLATFORM_SEARCHFIELD = true;

	private TimeEditMain main;
	private CalendarWindow window;
	private CalendarInfo info;
	private CalendarModel model;
	private CalendarView view;

	/**
	 * Current tables, in creation order; updateModel and doSplitterResizeEvent find a table by a
	 * linear id search here.
	 */
	private final ArrayList<CalendarTable> areas;
	/**
	 * Tables changed by updateModel that still need a redraw in updateView; cleared there.
	 */
	private final ArrayList<CalendarTable> updatedAreas;
	/**
	 * Tables taken out of areas but not yet freed; freed in updateView or free.
	 */
	private final ArrayList<CalendarTable> removedAreas;

	private final Image topLeftImage;

	/**
	 * Set by updateModel when a table is added or removed or reports a layout change; cleared only
	 * in updateView after view.createNew.
	 */
	private boolean layoutChanged;
	private boolean isVisible;
	/**
	 * True only after an updateModel call that saw at least one table node; a later call with none
	 * sets it false, so updateView then does nothing.
	 */
	private boolean updateView;

	public Calendar(CalendarWindow _window, TimeEditMain _main) {
		window = _window;
		main = _main;

		// The same flag chooses the search icon and is passed to CalendarInfo.
		boolean isMacOSXLAF = main.isMacOSXLAF();
		ImageIcon searchIcon;
		if (isMacOSXLAF) {
			searchIcon = main.getSearchSmallMacIcon();
		} else {
			searchIcon = main.getSearchSmallIcon();
		}
		info = new CalendarInfo(window, main, this, searchIcon, isMacOSXLAF);
		areas = new ArrayList<CalendarTable>();
		updatedAreas = new ArrayList<CalendarTable>();
		removedAreas = new ArrayList<CalendarTable>();
		layoutChanged = false;
		isVisible = false;
		updateView = false;

		model = new CalendarModel(main, this, isVisible);
		// The view needs the model, and addKeyStrokes must come after this line because the map
		// getters read the view field.
		view = new CalendarView(window, this, model, window.getColorPrefs().getBackground(), info.getView());
		addKeyStrokes();
		ImageIcon topLeftIcon = main.getTopLeftIcon();
		if (topLeftIcon != null) {
			topLeftImage = topLeftIcon.getImage();
		} else {
			topLeftImage = null;
		}
	}

	public void free() {
		main = null;
		window = null;
		info.free();
		info = null;
		view.free();
		view = null;
		model.free();
		model = null;
		for (CalendarTable table : areas) {
			// Ta bort alla tables som finns i removedAreas ifrån den, annars kommer free anropas 2 ggr
			int index = removedAreas.indexOf(table);
			if (index != -1) {
				removedAreas.remove(index);
			}
			table.free();
		}
		areas.clear();
		updatedAreas.clear();
		// What is left here was removed since the last updateView and is no longer in areas.
		for (CalendarTable table : removedAreas) {
			table.free();
		}
		removedAreas.clear();
	}

	private void addKeyStrokes() {
		// On macOS, Command (META) takes the place of Ctrl. Both Backspace and Delete bind to the
		// same command with no modifier flags, so the action sends "DELETE" with all flags false.
		// The final true makes each binding fire on key release.
		int ctrl = InputEvent.CTRL_MASK;
		if (main.getOS().isMacintosh()) {
			ctrl = InputEvent.META_MASK;
		}
		getWindowInputMap(view).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ctrl, true), "ctrl_backspace");
		getWindowActionMap(view).put("ctrl_backspace", new CalendarKeyAction(CalendarKeyAction.COMMAND_CTRL_DELETE));
		getWindowInputMap(view).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, ctrl, true), "ctrl_delete");
		getWindowActionMap(view).put("ctrl_delete", new CalendarKeyAction(CalendarKeyAction.COMMAND_CTRL_DELETE));

		addKeyStrokeAll(KeyEvent.VK_LEFT, "left_arrow", CalendarKeyAction.COMMAND_LEFT_ARROW);
		addKeyStrokeAll(KeyEvent.VK_RIGHT, "right_arrow", CalendarKeyAction.COMMAND_RIGHT_ARROW);
		addKeyStrokeAll(KeyEvent.VK_UP, "up_arrow", CalendarKeyAction.COMMAND_UP_ARROW);
		addKeyStrokeAll(KeyEvent.VK_DOWN, "down_arrow", CalendarKeyAction.COMMAND_DOWN_ARROW);
	}

	/**
	 * Registers eight bindings for one key, one for each subset of Shift, Ctrl and Alt: none,
	 * three singles, three pairs and one triple. For example, Shift+Alt on the left arrow is named
	 * "left_arrow_0_2" and gets flags 1 + 4 = 5. Because the flags are distinct bits, the sum
	 * equals their OR.
	 */
	private void addKeyStrokeAll(int keycode, String name, int command) {
		int ctrl = InputEvent.CTRL_MASK;
		if (main.getOS().isMacintosh()) {
			ctrl = InputEvent.META_MASK;
		}
		int[] modifierMasks = {InputEvent.SHIFT_MASK, ctrl, InputEvent.ALT_MASK};
		int[] actionModifiers = {CalendarKeyAction.COMMAND_SHIFT, CalendarKeyAction.COMMAND_CTRL, CalendarKeyAction.COMMAND_ALT};

		// Utan modifiers
		getWindowInputMap(view).put(KeyStroke.getKeyStroke(keycode, 0, true), name);
		getWindowActionMap(view).put(name, new CalendarKeyAction(command));

		// Med 1 modifier (3)
		for (int i = 0; i <= 2; i++) {
			getWindowInputMap(view).put(KeyStroke.getKeyStroke(keycode, modifierMasks[i], true), name + "_" + i);
			getWindowActionMap(view).put(name + "_" + i, new CalendarKeyAction(command, actionModifiers[i]));

			// Med 2 modifiers (3)
			for (int j = i + 1; j <= 2; j++) {
				getWindowInputMap(view).put(KeyStroke.getKeyStroke(keycode, (modifierMasks[i] | modifierMasks[j]), true),
						name + "_" + i + "_" + j);
				getWindowActionMap(view).put(name + "_" + i + "_" + j,
						new CalendarKeyAction(command, actionModifiers[i] + actionModifiers[j]));

				// Med 3 modifiers (1)
				for (int k = j + 1; k <= 2; k++) {
					getWindowInputMap(view).put(
							KeyStroke.getKeyStroke(keycode, (modifierMasks[i] | modifierMasks[j] | modifierMasks[k]), true),
							name + "_" + i + "_" + j + "_" + k);
					getWindowActionMap(view).put(
							name + "_" + i + "_" + j + "_" + k,
							new CalendarKeyAction(command, actionModifiers[i] + actionModifiers[j] + actionModifiers[k]));
				}
			}
		}
	}

	/**
	 * Both getters return the maps of the view field whatever the argument, so the bindings act
	 * only while the view itself has focus.
	 */
	private InputMap getWindowInputMap(JComponent ref) {
		return view.getInputMap(JComponent.WHEN_FOCUSED);
	}

	private ActionMap getWindowActionMap(JComponent ref) {
		return view.getActionMap();
	}

	private void buttonActionPerformed(TimeEditModifier timeEditModifer, String keyString) {
		window.buttonActionPerformed(timeEditModifer, keyString);
	}

	public void requestFocusInWindow() {
		view.requestFocusInWindow();
	}

	public void deactivate() {
		info.deactivate();
	}

	public void activate() {
		info.activate();
	}

	public CalendarView getView() {
		return view;
	}

	public boolean isWindowSelected() {
		return window.isSelected();
	}

	public boolean isCalendarVisible() {
		return isVisible;
	}

	public void sendingMessage() {
		for (CalendarTable table : areas) {
			table.sendingMessage();
		}
	}

	/**
	 * The calling table is skipped by identity, and every other table gets the image.
	 */
	public void setCurrEntryImage(CalendarTable table, Image image) {
		for (CalendarTable t : areas) {
			if (table != t) {
				t.setCurrEntryImage(image);
			}
		}
	}

	/**
	 * Returns null, after freeing the empty node, when no table has a pending event, so callers
	 * can tell there is nothing to send.
	 */
	public XMLNode getCalendarModelEvent() {
		XMLNode result = new XMLNode("calendar");
		XMLNode xmlNode;
		for (CalendarTable table : areas) {
			xmlNode = table.getTableModelEvent();
			if (xmlNode != null) {
				result.addChild(xmlNode);
			}
		}
		if (result.hasChildren()) {
			return result;
		} else {
			result.free();
			return null;
		}
	}

	public void setEnabledToolTips(boolean on) {
		for (CalendarTable table : areas) {
			table.setEnabledToolTip(on);
		}
	}

	public void updateModel(XMLNode calendarNode) {
		// These calendar-level defaults apply to each table node that has no event or action of
		// its own.
		String defaultEvent = calendarNode.getAttribute("event");
		if (defaultEvent == null) {
			defaultEvent = "update";
		}
		String defaultAction = calendarNode.getAttribute("action");
		if (defaultAction == null) {
			defaultAction = "init";
		}

		XMLNode infoNode = calendarNode.findChild("info");
		if (infoNode != null) {
			info.updateItems(infoNode, defaultEvent, defaultAction);
		}
		// The lock is held from here to the end of the method, while areas, the queues and the
		// model's visibility change.
		model.writeLock();
		updateView = false;
		ArrayList children = calendarNode.findChildren("table");
		if (children.size() != 0) {
			XMLNode childNode;
			String action, event, id;
			ArrayList<String> doneAreas = new ArrayList<String>();
			ArrayList<XMLNode> createAreas = new ArrayList<XMLNode>();
			boolean remove;
			for (Iterator iterator = children.iterator(); iterator.hasNext();) {
				childNode = (XMLNode) iterator.next();
				id = InputMessage.getId(childNode);
				// Only the first node for a given id is handled; later duplicates in the same
				// message are ignored.
				if (doneAreas.indexOf(id) == -1) {
					doneAreas.add(id);

					event = InputMessage.getEvent(childNode);
					if (event == null) {
						event = defaultEvent;
					}
					action = InputMessage.getAction(childNode);
					if (action == null) {
						action = defaultAction;
					}
					remove = "remove".equals(action);

					// Rätt table?
					int index = 0;
					for (CalendarTable table : areas) {
						if (id.equals(table.getId())) {
							break; // Rätt index
						}
						index++;
					}
					// If the search finds no match, index ends equal to areas.size(), which means
					// the table is new.
					if (index < areas.size()) {
						if (remove) {
							// The table is not freed here, so the view can still use it until
							// updateView rebuilds the layout.
							removedAreas.add(areas.remove(index));
							layoutChanged = true;
						} else {
							CalendarTable table = areas.get(index);
							// A true result means the table applied the node without needing a
							// redraw. Otherwise the full update runs, a true result from it marks
							// a layout change, and the table is queued for redraw.
							if (!table.updateNoRedraw(childNode, event, action)) {
								if (table.updateModel(childNode, event, action)) {
									layoutChanged = true;
								}
								updatedAreas.add(table);
							}
						}
					} else {
						// A "remove" for an unknown id is ignored.
						if (!remove) {
							// Ny table
							createAreas.add(childNode);
							layoutChanged = true;
						}
					}
				}
			}
			// Creation waits until after the loop, so new tables go to the end of areas in node
			// order.
			if (createAreas.size() != 0) {
				for (XMLNode elementNode : createAreas) {
					id = InputMessage.getId(elementNode);
					int top = elementNode.getIntAttribute("top");
					int left = elementNode.getIntAttribute("left");
					int width = elementNode.getIntAttribute("width");
					int height = elementNode.getIntAttribute("height");
					// hScroll controls the right scroll bar and vScroll the bottom one; only the
					// value 1 turns a bar or the tool tip on.
					boolean scrollBarRight = elementNode.getIntAttribute("hScroll") == 1;
					boolean scrollBarBottom = elementNode.getIntAttribute("vScroll") == 1;
					boolean entryToolTip = elementNode.getIntAttribute("entry_tool_tip") == 1;

					CalendarTable table = new CalendarTable(window, this, id, top, left, width, height, null,
							scrollBarRight, scrollBarBottom, entryToolTip);
					if (topLeftImage != null) {
						table.setTopLeftImage(topLeftImage);
					}
					areas.add(table);
				}
			}
			if (layoutChanged) {
				model.createNew(areas);
			}
			updateView = true;
		}
		// Only the calendar node's own event attribute is checked, not the default, so an absent
		// attribute counts as shown. An empty areas list always hides the calendar.
		isVisible = areas.size() != 0 && !("hide".equals(calendarNode.getAttribute("event")));
		model.setVisible(isVisible);
		model.releaseWriteLock();
	}

	/**
	 * Meant to follow updateModel. Queued tables are redrawn first, then the view is rebuilt if
	 * the layout changed, and removed tables are freed last, after the view is rebuilt.
	 */
	public void updateView() {
		if (updateView) {
			for (CalendarTable table : updatedAreas) {
				table.updateView();
			}
			updatedAreas.clear();
			if (layoutChanged) {
				view.createNew();
				layoutChanged = false;
			}
			for (CalendarTable table : removedAreas) {
				table.free();
			}
			removedAreas.clear();
		}
	}

	public int getTotalWidth() {
		return model.getTotalWidth();
	}

	public int getTotalHeight() {
		return model.getTotalHeight();
	}


	/**
	 * Returns null for a null id or no match, and the three image getters below then return null
	 * too.
	 */
	private CalendarTable getArea(String id) {
		if (id != null) {
			for (CalendarTable table : areas) {
				if (id.equals(table.getId())) {
					return table;
				}
			}
		}
		return null;
	}

	public Image getCalendarPositionImage(String id, int position) {
		CalendarTable table = getArea(id);
		if (table != null) {
			return table.getCalendarPositionImage(position);
		}
		return null;
	}

	public Image getCalendarRowHeaderImage(String id, String caption, String origCaption, int position) {
		CalendarTable table = getArea(id);
		if (table != null) {
			return table.getCalendarRowHeaderImage(caption, origCaption, position);
		}
		return null;
	}

	public Image getCalendarColHeaderImage(String id, String caption, String origCaption, int position) {
		CalendarTable table = getArea(id);
		if (table != null) {
			return table.getCalendarColHeaderImage(caption, origCaption, position);
		}
		return null;
	}

	/**
	 * Redraws every table, not only the queued ones, and leaves the queues and flags unchanged.
	 */
	public void updateAllViews() {
		for (CalendarTable table : areas) {
			table.updateView();
		}
	}

	public Color getBorderLineColor() {
		return window.getColorPrefs().getBorderLineColor();
	}

	/**
	 * The id goes into the node as a number, while tables are matched by its decimal string.
	 */
	private static XMLNode createTableXML(int areaId, Rectangle rect) {
		XMLNode result = new XMLNode("table");
		result.addAttribute("id", areaId);
		result.addAttribute("left", rect.x);
		result.addAttribute("top", rect.y);
		result.addAttribute("width", rect.width);
		result.addAttribute("height", rect.height);
		return result;
	}

	/**
	 * rects is paired with areaIds by position, so it needs at least as many entries.
	 */
	public void doSplitterResizeEvent(List<Integer> areaIds, List<Rectangle> rects, int totalWidth, int totalHeight) {
		ArrayList elements = new ArrayList();
		Iterator iterRect = rects.iterator();
		// The scale is model size over the size given by the caller. For example, a model width of
		// 800 and a totalWidth of 400 give 2.0, so a rect with x 50 and width 100 becomes x 100
		// and width 200; the int casts truncate the results.
		double scaleWidth = (double) getTotalWidth() / totalWidth;
		double scaleHeight = (double) getTotalHeight() / totalHeight;
		for (int i : areaIds) {
			Rectangle rect = (Rectangle) iterRect.next();
			// XMLElement update av rects
			elements.add(createTableXML(i, rect));
			// Uppdatera tables
			for (CalendarTable table : areas) {
				// Ids that match no table still go into the server message but move no table.
				if (Integer.toString(i).equals(table.getId())) {
					Rectangle newRect = new Rectangle(0, 0, 0, 0);
					newRect.x = (int) (rect.x * scaleWidth);
					newRect.y = (int) (rect.y * scaleHeight);
					newRect.width = (int) (rect.width * scaleWidth);
					newRect.height = (int) (rect.height * scaleHeight);
					table.updatePosition(newRect);
					break;
				}
			}
		}

		// Skicka de nya storlekarna till servern
		window.getOutputMessage().addCalendarEvent("splitter_resize", elements);
		// The server gets the rectangles as given, not the scaled ones.
		window.sendOutputMessage(true);
	}


	/**
	 * Interna klasser för Calendar
	 * -------------------------
	 */
	protected class CalendarKeyAction extends AbstractAction {
		private static final long serialVersionUID = 2899509817253164972L;

		/**
		 * Command codes and modifier flags are separate sets: codes 0 to 4 choose the key, while
		 * SHIFT, CTRL and ALT are bits 1, 2 and 4 that are summed into modifiers.
		 */
		public static final int COMMAND_CTRL_DELETE = 0;
		public static final int COMMAND_LEFT_ARROW = 1;
		public static final int COMMAND_RIGHT_ARROW = 2;
		public static final int COMMAND_UP_ARROW = 3;
		public static final int COMMAND_DOWN_ARROW = 4;
		public static final int COMMAND_SHIFT = 1;
		public static final int COMMAND_CTRL = 1 << 1;
		public static final int COMMAND_ALT = 1 << 2;

		private final int command;
		private final int modifiers;

		public CalendarKeyAction(int command) {
			this(command, 0);
		}

		public CalendarKeyAction(int command, int modifiers) {
			this.command = command;
			this.modifiers = modifiers;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Decodes the summed bits with arithmetic. For modifiers 5 (Shift+Alt): 5 >= 4 gives
			// alt, 5 % 4 = 1 < 2 gives no ctrl, and 5 % 2 = 1 gives shift. For 7, all three are
			// true.
			boolean alt = modifiers >= COMMAND_ALT;
			boolean ctrl = modifiers % COMMAND_ALT >= COMMAND_CTRL;
			boolean shift = modifiers % COMMAND_CTRL == COMMAND_SHIFT;
			TimeEditModifier timeEditModifer = new TimeEditModifier(alt, ctrl, shift, false, false);
			// A command code outside 0 to 4 would leave the key string empty; the bindings in this
			// class only use those five codes.
			String keyString = "";
			switch (command) {
			case COMMAND_CTRL_DELETE:
				keyString = "DELETE";
				break;
			case COMMAND_LEFT_ARROW:
				keyString = "LEFT";
				break;
			case COMMAND_RIGHT_ARROW:
				keyString = "RIGHT";
				break;
			case COMMAND_UP_ARROW:
				keyString = "UP";
				break;
			case COMMAND_DOWN_ARROW:
				keyString = "DOWN";
				break;
			}
			buttonActionPerformed(timeEditModifer, keyString);
		}
	}
}
