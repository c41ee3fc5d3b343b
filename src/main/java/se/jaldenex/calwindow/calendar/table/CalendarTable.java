/*
 * Connects a table model, its view and the view's canvas, and turns the user's mouse,
 * drag-and-drop, resize and tool-tip activity on that canvas into XML "table" event nodes. Each
 * event node is queued on the window's output message, which is then sent. A press on the canvas
 * records its point and modifier and starts a single-click timer; the timer firing or the release
 * then emits mouse_down, mouse_up or both in one event. Depending on what lies under the press,
 * the press instead starts an in-canvas drag (entry resize, new entry, grid or header line) or an
 * export drag of an entry. Canvas resizes are debounced by a second timer that calls reinit, and
 * free() must be the last call, since nearly every other method dereferences the parts it clears.
 */
package se.jaldenex.calwindow.calendar.table;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.jaldenex.calwindow.CalendarWindow;
import se.jaldenex.calwindow.calendar.Calendar;
import se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragLine;
import se.jaldenex.calwindow.calendar.table.drag.CalendarTableDragObject;
import se.jaldenex.calwindow.calendar.table.drag.CalendarTableNewEntry;
import se.jaldenex.calwindow.calendar.table.drag.CalendarTableResizeEntry;
import se.jaldenex.calwindow.color.ColorPrefs;
import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.general.OutputParameter;
import se.jaldenex.message.OutputMessage;
import se.jaldenex.preferences.MousePreferences;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * The class is its own listener for the canvas and for both Swing timers; actionPerformed tells
 * the two timers apart by event source.
 */
public class CalendarTable implements ActionListener, MouseListener, MouseMotionListener, DragAndDropController,
		CalendarTableToolTipInvoker {

	/**
	 * Shared pixel size for the position renderer and both header renderers built in the
	 * constructor.
	 */
	private final static int POSITION_IMAGE_WIDTH = 24;
	private final static int POSITION_IMAGE_HEIGHT = 18;

	private CalendarWindow window;
	private Calendar calendar;

	private final String id;

	/**
	 * True until the first reinit, so the first size event is sent as "init" and every later one
	 * as "resize".
	 */
	public boolean isNew = true;

	private CalendarTableModel model;
	private CalendarTableView view;
	private CalendarTableCanvas canvas;

	/**
	 * One-shot 100 ms debounce for canvas resizes: canvasResized restarts it on every call, so
	 * reinit runs only once the size has stayed still for 100 ms.
	 */
	private final Timer timer;
	/**
	 * One-shot single-click timer: if it fires while the button is still down, the mouse_down is
	 * sent on its own.
	 */
	private final Timer mouseTimer;
	/**
	 * Canvas point of the active press; null when there is no press or the press was rejected, and
	 * mouseReleased and mouseDragged do nothing while it is null.
	 */
	private Point mousePressed;
	/**
	 * Latest size from canvasResized, read when the resize timer fires.
	 */
	private Dimension canvasSize;
	private TimeEditModifier modifier;

	/**
	 * In-canvas drag (entry resize, new entry or grid line) that the canvas draws while the mouse
	 * is dragged.
	 */
	private CalendarTableDragObject dragObject;
	private CalendarTableDragObject dragAndDropObject;
	/**
	 * Current entry under the press that may become an export drag once the pointer moves far
	 * enough.
	 */
	private CalendarTableCurrEntry dragAndDropEntry;

	private final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private final Cursor nResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	private final Cursor sResizeCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	private final Cursor wResizeCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
	private final Cursor eResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	private final CalendarTablePositionImage imageRenderer;
	private final CalendarTableHeaderImage rowHeaderImageRenderer;
	private final CalendarTableHeaderImage colHeaderImageRenderer;

	/**
	 * True while the mouse_down for the current press is still unsent; whichever of the click
	 * timer, the drag start or the release sends it clears this flag.
	 */
	private boolean sendMousePressed;

	private CalendarTableToolTip toolTip;

	/**
	 * Creates the model first, then the view from the model and takes the canvas from the view, so
	 * the listeners and drag registration below attach to that canvas.
	 */
	public CalendarTable(CalendarWindow window, Calendar calendar, String id, int top, int left, int nColumns,
			int nRows, Insets contentInsets, boolean entryCanvasEditable, boolean bookable, boolean entryDragDirection) {

		super();

		this.window = window;
		this.calendar = calendar;
		this.id = id;

		model = new CalendarTableModel(this, this.id, top, left, nColumns, nRows, contentInsets, entryCanvasEditable,
				bookable, entryDragDirection);

		view = new CalendarTableView(this, model, model.getCalendarBackgroundColorBottom());
		canvas = view.getCanvas();

		this.window.setAsDragAndDroppable(canvas);

		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);

		canvasSize = new Dimension(0, 0);
		mousePressed = null;
		modifier = null;
		dragObject = null;
		dragAndDropObject = null;
		dragAndDropEntry = null;

		toolTip = new CalendarTableToolTip(canvas, this);

		timer = new Timer(100, this);
		timer.setRepeats(false);

		// The single-click delay is read once here; later preference changes do not affect this
		// table.
		mouseTimer = new Timer(MousePreferences.getSingleClickDelay(), this);
		mouseTimer.setRepeats(false);

		imageRenderer = new CalendarTablePositionImage(POSITION_IMAGE_WIDTH, POSITION_IMAGE_HEIGHT);
		rowHeaderImageRenderer = new CalendarTableHeaderImage(true, POSITION_IMAGE_WIDTH, POSITION_IMAGE_HEIGHT);
		colHeaderImageRenderer = new CalendarTableHeaderImage(false, POSITION_IMAGE_WIDTH, POSITION_IMAGE_HEIGHT);

	}

	/**
	 * After this, any call that reaches the window, calendar, model, view or canvas fails with a
	 * NullPointerException, so it must be the table's last use.
	 */
	public void free() {

		window = null;
		calendar = null;

		view.free();
		view = null;

		model.free();
		model = null;

		canvas = null;

		toolTip.free();

		imageRenderer.free();
		rowHeaderImageRenderer.free();
		colHeaderImageRenderer.free();

	}

	public ColorPrefs getColorPrefs() {
		return window.getColorPrefs();
	}

	public Image getImage(String name) {

		ImageIcon icon = window.getImage(name);

		if (icon != null) {
			return icon.getImage();
		}

		return null;

	}

	/**
	 * Renders a position indicator from this table's bounds relative to the calendar's total size,
	 * with currentPosition passed through to the renderer.
	 */
	public Image getCalendarPositionImage(int currentPosition) {

		int totalTop = model.getTop();
		int totalLeft = model.getLeft();
		int totalWidth = model.getWidth();
		int totalHeight = model.getHeight();

		return imageRenderer.renderImage(totalLeft, totalTop, totalWidth, totalHeight,
				calendar.getTotalWidth(), calendar.getTotalHeight(), currentPosition);

	}

	/**
	 * Both ids must be decimal integers, for example "3" and "5"; a parse failure or any exception
	 * from the renderer gives null instead of an image.
	 */
	public Image getCalendarRowHeaderImage(String dayId, String headerId, int row) {

		try {

			int columnWeek = Integer.parseInt(dayId);
			int dayOfWeekFlags = Integer.parseInt(headerId);

			return rowHeaderImageRenderer.renderImage(columnWeek, dayOfWeekFlags, row);

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Same parsing and null-on-failure rule as the row header image, using the column renderer.
	 */
	public Image getCalendarColHeaderImage(String dayId, String headerId, int row) {

		try {

			int column = Integer.parseInt(dayId);
			int dayOfWeekFlags = Integer.parseInt(headerId);

			return colHeaderImageRenderer.renderImage(column, dayOfWeekFlags, row);

		} catch (Exception e) {
			return null;
		}

	}

	public ImageIcon getTopLeftIcon() {
		return window.getTopLeftIcon();
	}

	public boolean isWindowSelected() {
		return calendar.isWindowSelected();
	}

	public void isScrolling(boolean vScroll) {
		view.blur();
	}

	public void isNotScrolling(boolean vScroll) {
		view.unblur();
	}

	public void requestFocusInWindow() {
		calendar.requestFocusInWindow();
	}

	public void repaintCalendar() {
		view.repaintView();
	}

	public void setTopLeftImage(Image image) {
		view.setTopLeftImage(image);
	}

	// Local
	private XMLNode createXML(String event) {

		// Root node of every event this table sends, carrying the table id and the event name.
		XMLNode node = new XMLNode("table");

		node.addAttribute("id", id);
		node.addAttribute("event", event);

		return node;

	}

	private void addSize(XMLNode parent, int width, int height) {

		XMLNode node = parent.addChild("size");

		node.addChild("width", Integer.valueOf(width));
		node.addChild("height", Integer.valueOf(height));

	}

	/**
	 * Stores the new canvas size in the model, then queues an init or resize event with a size
	 * child. A null outputMessage only skips queueing; isNew is still cleared. For example, a
	 * first call with 800 by 600 queues table event="init" with size width 800 and height 600.
	 */
	public void reinit(OutputMessage outputMessage, int width, int height) {

		model.setNewCanvasSize(width, height);

		String event = "resize";

		if (isNew) {
			event = "init";
		}

		XMLNode node = createXML(event);

		addSize(node, width, height);

		if (outputMessage != null) {
			outputMessage.addCalendarEvent(node);
		}

		isNew = false;

	}

	public String getId() {
		return id;
	}

	public int getTop() {
		return model.getTop();
	}

	public int getLeft() {
		return model.getLeft();
	}

	public int getWidth() {
		return model.getWidth();
	}

	public int getHeight() {
		return model.getHeight();
	}

	/**
	 * Fast path that accepts only a node with exactly one child named "e", whose "v" attribute
	 * starts with the entry id and whose value is the tool-tip text. Returns true whenever that
	 * shape matches, even if parsing then fails, and false otherwise.
	 */
	public boolean updateNoRedraw(XMLNode node, String polite, String priority) {

		// The do/while(false) lets each failed shape check break straight to return false.
		do {

			int n = (node == null) ? 0 : node.getNumberOfChildren();

			if (n != 1) {
				break;
			}

			XMLNode child = node.getFirstChild();

			if (!"e".equals(child.getName())) {
				break;
			}

			long id = -1;
			String toolTipText = null;

			try {

				// Only the first space-separated token of "v" is the id; for example "42 7" gives
				// entry 42.
				id = Long.parseLong(child.getAttribute("v").split(" ")[0]);
				toolTipText = child.getValue();

			} catch (Exception e) {
				// Ignore
			}

			if ((id != -1) && (toolTipText != null)) {

				// The tool tip is updated only if the model found an entry with that id.
				CalendarTableEntry entry = model.setEntryToolTipText(id, toolTipText);

				if (entry != null) {
					toolTip.setToolTip(entry, toolTipText);
				}

			}

			return true;

		} while(false);

		return false;

	}

	/**
	 * The return value is whatever the model's area update reports.
	 */
	public boolean updateModel(XMLNode children, String polite, String priority) {

		toolTip.clear();

		return model.updateArea(children, polite, priority);

	}

	public void updateView() {

		// A fresh view model is filled from the model on each call and handed to the view.
		CalendarTableViewModel viewModel = new CalendarTableViewModel();

		model.setValues(viewModel);

		view.updateModel(viewModel);

	}

	public void updatePosition(Rectangle tableRedraw) {
		model.updatePosition(tableRedraw);
	}

	public CalendarTableView getView() {
		return view;
	}

	/**
	 * Tables are equal by id alone; a table with a null id is never equal to anything, itself
	 * included.
	 */
	@Override
	public boolean equals(Object object) {

		if(object instanceof CalendarTable && id != null) {

			CalendarTable o = (CalendarTable) object;
			return id.equals(o.id);

		}

		return false;

	}

	/**
	 * Example of the debounce: resizes at 0, 50 and 120 ms leave one timer run near 220 ms, which
	 * sends the last size only.
	 */
	public void canvasResized(int newWidth, int newHeight) {

		canvasSize.width = newWidth;
		canvasSize.height = newHeight;

		if (timer.isRunning()) {
			timer.restart();
		} else {
			timer.start();
		}

		view.setResized();

	}

	public void setCurrEntryText(String text) {

		model.setCurrEntryText(text);

		doCurrEntryTextEvent("curr_entry_text");

	}

	public void clearCurrEntryText() {
		model.clearCurrEntryText();
	}

	public void setCurrEntryImage(Image image) {
		model.setCurrEntryImage(image);
	}

	/**
	 * If hiding the text area returns text, that text is stored back in the model before the
	 * outgoing message is built.
	 */
	public void sendingMessage() {

		String text = hideTextArea();

		if (text != null) {
			model.setCurrEntryText(text);
		}

	}

	public String hideTextArea() {
		return canvas.hideTextArea();
	}

	public XMLNode getTableModelEvent() {
		return model.getTableModelEvent();
	}

	// Event handlers
	public void actionPerformed(ActionEvent e) {

		// The click timer fired while the button was still down, so the mouse_down goes out alone
		// now and the release will send only mouse_up.
		if (e.getSource() == mouseTimer) {

			if (mousePressed != null) {

				sendMousePressed = false;

				doMouseClickEvent("mouse", mousePressed, "mouse_down", null, null, modifier);

				// If the press chose no drag, the current pointer position is checked again for a
				// movable entry, so a later drag can still export it.
				if (dragAndDropObject == null && dragAndDropEntry == null && dragObject == null) {

					Point point = MouseEventUtil.getMousePosition(canvas);
					OutputParameter<CalendarTableCurrEntry> resultEntry = new OutputParameter<CalendarTableCurrEntry>();

					if (dragEntry(point, resultEntry) == 0) {
						dragAndDropEntry = resultEntry.getValue();
					}

				}

			}

		} else
		if (e.getSource() == timer) {

			// Exceptions are swallowed so a failed resize report does not propagate into the Swing
			// timer.
			try {

				reinit(window.getOutputMessage(), canvasSize.width, canvasSize.height);
				window.sendOutputMessage(true);

			} catch (Exception ex) {
				// Ignore
			}

		}

	}

	public void mousePressed(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

		// A rejected press sets mousePressed to null, which makes the matching release and any
		// drag events do nothing.
		if (window.isPopupMenuVisible() || window.hasWindowGainedFocus() || !model.isEditable()) {
			mousePressed = null;
			return;
		}

		if (e.getSource() == canvas) {

			requestFocusInWindow();

			Point point = e.getPoint();

			dragObject = null;
			dragAndDropObject = null;
			dragAndDropEntry = null;

			// Order of choice: an entry under the point (move or edge resize), then a new entry on
			// empty or background space, and only then header and grid lines.
			if (model.isBookable()) {

				OutputParameter<CalendarTableCurrEntry> resultEntry = new OutputParameter<CalendarTableCurrEntry>();

				int entryDrag = dragEntry(point, resultEntry);

				if (entryDrag != -1) {

					if (entryDrag == 0) {
						dragAndDropEntry = resultEntry.getValue();
					} else {

						// Values 1 to 4 are the edge being resized, as returned by dragEntry.
						dragObject = new CalendarTableResizeEntry(entryDrag, model.getCurrentEntries(), canvas);

					}

				} else {

					int newEntry = newEntry(point);

					if (newEntry != -1) {
						// newEntry returned 1 (background entry) or 0 (no entry); the flag passed
						// is true only for 1.
						dragObject = new CalendarTableNewEntry(canvas, (newEntry != 0));
					}

				}

			}

			// Header lines are tried before grid lines, and lines are considered only when no
			// entry action was chosen.
			if ((dragObject == null) && (dragAndDropObject == null) && (dragAndDropEntry == null)) {

				CalendarTableGridLine line = dragTopHeader(point);

				if (line == null) {
					line = dragLeftHeader(point);
				}

				if (line == null) {
					line = dragGrid(point);
				}

				if (line != null) {
					dragObject = new CalendarTableDragLine(line, canvas);
				}

			}

			// A chosen in-canvas drag disables tool tips until the release clears the drag.
			if (dragObject != null) {

				dragObject.setPoint(point);
				dragObject.setModel(model);

				canvas.setDragObject(dragObject);

				setEnabledToolTip(false);

			} else {

				if (dragAndDropObject != null) {

					dragAndDropObject.setPoint(point);
					dragAndDropObject.setModel(model);

				} else {

					canvas.clearDragObject();

					setEnabledToolTip(true);

				}

			}

			// Stopping before the restart below keeps the timer from firing for an earlier press.
			if (mouseTimer.isRunning()) {
				mouseTimer.stop();
			}

			mousePressed = e.getPoint();

			sendMousePressed = true;
			modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), e);

			// We need to store 'mousePressed' and send a mouse down event after
			// a while, to get a single click event.

			if ((dragAndDropObject == null) && (dragAndDropEntry == null)) {
				// The timer is skipped when the press is on a movable entry; its mouse_down is
				// then sent by the drag start or by the release.
				mouseTimer.start();
			}

		}

	}

	public void mouseReleased(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

		if (e.getSource() != canvas) {
			return;
		}

		if(mousePressed == null) {
			return;
		}

		// Any pending export drag is dropped on release, so only a drag that already started can
		// carry the entry.
		dragAndDropEntry = null;

		canvas.setCursor(Cursor.getDefaultCursor());

		if (dragObject != null) {

			dragObject = null;

			canvas.clearDragObject();

			setEnabledToolTip(true);

		}

		if (mouseTimer.isRunning()) {
			mouseTimer.stop();
		}

		// The press point is kept here because mousePressed is cleared before the events are
		// built.
		Point tmpMousePressed = mousePressed;

		mousePressed = null;

		modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), e);

		boolean popup = false;

		CalendarTableCurrEntry popupEntry = null;

		// A double click on a current entry opens its text area, but only after the click event
		// below has been sent.
		if (model.isEditable() && model.isBookable()) {

			if (modifier.isDoubleClick()) {

				Point p = e.getPoint();

				if (p != null) {

					Insets contentInsets = model.getContentInsets();

					Point copy = new Point(p);

					// The insets are subtracted because model entry bounds are in content
					// coordinates, not canvas coordinates.
					copy.x -= contentInsets.left;
					copy.y -= contentInsets.top;

					if ((popupEntry = model.getCurrentEntryForPoint(copy)) != null) {
						popup = true;
					}

				}

			}

		}

		Point p = e.getPoint();

		if (p != null) {

			// When the mouse_down is still unsent, one event carries both points; for example, a
			// quick press at (10,20) and release at (15,20) sends mouse_down 10,20 and mouse_up
			// 15,20 together.
			if (sendMousePressed) {

				doMouseClickEvent("mouse", tmpMousePressed, "mouse_down", p, "mouse_up", modifier);

				mousePressed = null;

			} else {

				doMouseClickEvent("mouse", p, "mouse_up", null, null, modifier);

			}

		}

		sendMousePressed = false;

		requestFocusInWindow();

		if (popup) {
			doReservationPopup(popupEntry);
		}

	}

	/**
	 * Only a current entry with non-null text opens the text area; its bounds are shifted by the
	 * insets back into canvas coordinates.
	 */
	private void doReservationPopup(CalendarTableEntry popupEntry) {

		if (popupEntry instanceof CalendarTableCurrEntry) {

			String text = ((CalendarTableCurrEntry) popupEntry).getCurrEntryText();

			if (text != null) {

				Insets contentInsets = model.getContentInsets();

				Rectangle r = new Rectangle(popupEntry.getLeft() + contentInsets.left, popupEntry.getTop() + contentInsets.top, popupEntry.getWidth(), popupEntry.getHeight());

				canvas.showTextArea(r, text);

			}

		}

	}

	public void mouseClicked(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

	}

	public void mouseEntered(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

		if (e.getSource() == canvas) {
			canvas.setCursor(Cursor.getDefaultCursor());
		}

	}

	/**
	 * The tool tip is cleared when the window is not selected or the pointer lies outside the
	 * canvas bounds; an exit reported with the pointer still inside keeps it.
	 */
	public void mouseExited(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

		if (e.getSource() == canvas) {

			canvas.setCursor(Cursor.getDefaultCursor());

			try {

				if (isWindowSelected()) {

					Point p = MouseEventUtil.getMousePosition(canvas, e);

					Dimension s = canvas.getSize();

					boolean outside = false;

					if (p.x < 0) {
						outside = true;
					}

					if (p.y < 0) {
						outside = true;
					}

					if (p.x >= s.width) {
						outside = true;
					}

					if (p.y >= s.height) {
						outside = true;
					}

					if (outside) {
						toolTip.clear();
					}

				} else {
					toolTip.clear();
				}

			} catch (Exception ex) {
				// Ignore
			}

		}

	}

	/**
	 * An export drag starts only once the pointer has moved at least the minimum drag distance on
	 * either axis. For example, with a distance of 5, a press at (100,100) and the pointer now at
	 * (103,106), the vertical distance of 6 is enough.
	 */
	public void mouseDragged(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

		if (e.getSource() == canvas && mousePressed != null) {

			if (dragAndDropEntry != null) {

				Point point = e.getPoint();

				int d1 = Math.abs(point.x - mousePressed.x);
				int d2 = Math.abs(point.y - mousePressed.y);
				int d = MousePreferences.getMinimumDragDistance();

				if(d1 >= d || d2 >= d) {

					sendMousePressed = false;

					// The mouse down event is sent here, before the drag starts.
					doMouseClickEvent("mouse", mousePressed, "mouse_down", null, null, modifier);

					// The payload names this table as "area" and carries the entry id, any
					// modifier and the press point; importData reads "area" and that point when
					// the entry is dropped on another table.
					XMLNode dragXMLNode = new XMLNode("src");

					dragXMLNode.addAttribute("area", id);
					dragXMLNode.addAttribute("item", "entry");

					XMLNode entryNode = dragXMLNode.addChild("entry");

					entryNode.addAttribute("id", dragAndDropEntry.getId());

					if ((modifier != null) && modifier.hasModifier()) {
						entryNode.addAttribute("modifier", modifier.getAttributeValue());
					}

					if (mousePressed != null) {

						XMLNode pointNode = entryNode.addChild("point");

						pointNode.addAttribute("x", mousePressed.x);
						pointNode.addAttribute("y", mousePressed.y);

					}

					// If the table is not bookable or the entry cannot move, the press is dropped
					// below, so the rest of this drag and the release are ignored.
					if (model.isBookable()) {

						if (dragAndDropEntry.isMoveable()) {

							DragAndDropDefaultImageView view = new DragAndDropDefaultImageView();

							OutputParameter<Point> resultOffset = new OutputParameter<Point>();

							// The entry image is stored in both the model and the calendar, so
							// canImport, which requires a current entry image, can accept the drop
							// and show the image as the drag view.
							Image image = CalendarTableEntryImage.renderImage(
									model.getCurrentEntries(),
									model.isEntryDragDirectionVertical(),
									model.getContentInsets(),
									mousePressed,
									resultOffset);

							view.setImage(image);
							view.setOffset(resultOffset.getValue().x, resultOffset.getValue().y);
							view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

							String text = dragAndDropEntry.getText();

							dragAndDropEntry = null;

							model.setCurrEntryImage(image);
							calendar.setCurrEntryImage(this, image);

							setEnabledToolTip(false);

							window.exportAsDrag(canvas, new DragAndDropObject<XMLNode>(dragXMLNode, text), e, DnDConstants.ACTION_COPY, mousePressed, view);

						}

					}

					dragAndDropEntry = null;
					mousePressed = null;

				}

			} else {

				// Without an export drag, the in-canvas drag follows the pointer and the canvas
				// redraws it.
				if (dragObject != null) {

					Point mousePos = MouseEventUtil.getMousePosition(canvas, e);

					dragObject.updatePoint(mousePos);

					canvas.updateDragObject();

				}

			}

		}

	}

	// DragAndDropController
	public void exportDone(DragAndDroppable source, DragAndDropObject<?> data, int action) {

	}

	public void dragEnd(DragAndDroppable source, DragAndDropObject<?> data) {
		setEnabledToolTip(true);
	}

	/**
	 * Nodes named "list" are always accepted; entry payloads are accepted only when this model
	 * holds a current entry image, which also becomes the drag image. A wrong payload type or a
	 * missing child throws, which yields false.
	 */
	public boolean canImport(DragAndDroppable source, DragAndDropObject<?> data, DataFlavor[] flavor, Point point, DragAndDropImageView dragView) {

		try {

			if (!model.isEditable()) {
				return false;
			}

			XMLNode node = (XMLNode) data.getObject();

			if("list".equals(node.getName())) {
				return true;
			}

			if(!"entry".equals(node.getChild(0).getName())) {
				return false;
			}

			Image image = model.getCurrEntryImage();

			if(image != null) {
				dragView.setImage(image);
			}

			return image != null;

		} catch (Exception e) {
			// Ignore, probably wrong format
		}

		return false;

	}

	/**
	 * A list drop sends a drop event with the list id and a copy of its first child. An entry
	 * dropped on its own table becomes a plain mouse_up at the drop point. An entry from another
	 * table sends a drop event carrying the source table id and its original press point.
	 */
	public boolean importData(DragAndDroppable source, DragAndDropObject<?> data, Transferable transferable, Point point, int action) {

		boolean done = false;

		try {

			if(!model.isEditable()) {
				return false;
			}

			boolean copiedEntry = action == DnDConstants.ACTION_COPY;

			TimeEditModifier modifier = null;

			// Only copy drops carry a modifier, built with its first flag set.
			if(copiedEntry) {
				modifier = new TimeEditModifier(true, false, false, false, false);
			}

			XMLNode payload = (XMLNode) data.getObject();

			if("list".equals(payload.getName())) {

				XMLNode node = new XMLNode("drag");

				XMLNode xList = node.addChild("list");

				xList.addAttribute("id", payload.getAttribute("id"));
				xList.addChild(payload.getChild(0).copy());

				doDragAndDropEvent("drop", point, modifier, node);

				requestFocusInWindow();

				return true;

			}

			if(!"entry".equals(payload.getChild(0).getName())) {
				return false;
			}

			String from = payload.getAttribute("area");

			if (id.equals(from)) {

				doMouseClickEvent("mouse", point, "mouse_up", null, null, modifier);

				done = true;

			} else {

				XMLNode olPoint = payload.getChild(0).findChild("point");

				Point origPoint = new Point(olPoint.getIntAttribute("x"), olPoint.getIntAttribute("y"));

				XMLNode node = new XMLNode("drag");

				XMLNode xTable = node.addChild("table");

				xTable.addAttribute("id", from);

				XMLNode nPointNode = xTable.addChild("point");

				nPointNode.addAttribute("x", origPoint.x);
				nPointNode.addAttribute("y", origPoint.y);

				doDragAndDropEvent("drop", point, modifier, node);

				done = true;

			}

			if (done) {
				requestFocusInWindow();
			}

		} catch(Exception e) {
			// Ignore, probably wrong format
			return false;
		}

		return done;

	}

	/**
	 * The two constants are distinct bits, so the sum equals their bitwise OR, 1 + 2 = 3.
	 */
	public int getSourceActions(DragAndDroppable source) {
		return DnDConstants.ACTION_COPY + DnDConstants.ACTION_MOVE;
	}

	// Local
	private CalendarTableGridLine dragTopHeader(Point point) {

		// Matches only the exact pixel row where a top header ends; for example, a header with
		// begin 0 and size 20 matches y == 20. When several headers match, the last one wins.
		Insets contentInsets = model.getContentInsets();

		ArrayList<CalendarTableHeader> topHeaders = model.getTopHeaders();

		int canvasWidth = model.getCanvasWidth();

		CalendarTableGridLine line = null;

		if ((point.x >= contentInsets.left) && (point.x < (canvasWidth - contentInsets.left - contentInsets.right))) {

			for (CalendarTableHeader header : topHeaders) {

				int pos = header.getBegin() + header.getSize();

				if (point.y == pos) {
					line = new CalendarTableGridLine(false, header.getTopLineColor(), contentInsets.left, pos, true);
				}

			}

		}

		return line;

	}

	private CalendarTableGridLine dragLeftHeader(Point point) {

		// Same exact-pixel rule as dragTopHeader, applied to left headers along the x axis.
		Insets contentInsets = model.getContentInsets();

		ArrayList<CalendarTableHeader> leftHeaders = model.getLeftHeaders();

		int canvasHeight = model.getCanvasHeight();

		CalendarTableGridLine line = null;

		if ((point.y >= contentInsets.top) && (point.y < (canvasHeight - contentInsets.top - contentInsets.bottom))) {

			for (CalendarTableHeader header : leftHeaders) {

				int pos = header.getBegin() + header.getSize();

				if (point.x == pos) {
					line = new CalendarTableGridLine(true, header.getTopLineColor(), pos, contentInsets.top, true);
				}

			}

		}

		return line;

	}

	/**
	 * Grid lines are hit-tested with bounds built with 2 passed to getBounds. Lines whose bounds
	 * start at the content origin on both axes are skipped. Horizontal lines are tested before
	 * vertical ones, and the first hit is returned.
	 */
	private CalendarTableGridLine dragGrid(Point point) {

		Insets contentInsets = model.getContentInsets();

		List<CalendarTableGridLine> gridTop = model.getGridTop();

		Rectangle bounds;

		for (CalendarTableGridLine line : gridTop) {

			bounds = line.getBounds(contentInsets.left, contentInsets.top, 2);

			if (bounds.x > contentInsets.left || bounds.y > contentInsets.top) {

				if (bounds.contains(point)) {
					return line;
				}

			}

		}

		List<CalendarTableGridLine> gridLeft = model.getGridLeft();

		for (CalendarTableGridLine line : gridLeft) {

			bounds = line.getBounds(contentInsets.left, contentInsets.top, 2);

			if (bounds.x > contentInsets.left || bounds.y > contentInsets.top) {

				if (bounds.contains(point)) {
					return line;
				}

			}

		}

		return null;

	}

   /* newEntry returns 1 if the point is on a background entry, 0 if it is on no entry,
    * and -1 if it is on a foreground entry or outside the content area.
    */
	private int newEntry(Point point) {

		if(point != null) {

			Insets contentInsets = model.getContentInsets();

			Point copy = new Point(point);

			// The extra pixel shifts the origin inward; for example, with insets left 50 and top
			// 30, the point (51,31) becomes (0,0), while (50,31) gives x = -1 and therefore -1.
			copy.x = copy.x - contentInsets.left - 1;
			copy.y = copy.y - contentInsets.top - 1;

			if (copy.x >= 0 && copy.y >= 0) {

				ArrayList<CalendarTableEntry> entries = model.getEntries();

				// The first entry containing the point decides, even if a later one overlaps it.
				for (CalendarTableEntry entry : entries) {

					if (entry.getBounds().contains(copy)) {

						if (entry.isForeground()) {
							return -1;
						}

						return 1;

					}

				}

				return 0;

			}

		}

		return -1;

	}

	/**
	 * The range is inclusive in either order; for example, between(5, 7, 3) is true.
	 */
	private boolean between(int x, int p1, int p2) {

		if (p1 <= p2) {
			return x >= p1 && x <= p2;
		}

		return x <= p1 && x >= p2;

	}

   /* dragEntry returns the drag direction for a point (0 for move, 1 for drag north, etc.).
    * If the drag position is invalid (== no entry or drag operation not allowed), -1 is returned.
    *
    * @param point The canvas point
    *
    * @return -1 if no accessible drag operation, else the drag direction (see above).
    */
	private int dragEntry(Point point, OutputParameter<CalendarTableCurrEntry> resultEntry) {

		if(resultEntry != null) {
			resultEntry.setValue(null);
		}

		int dragDirection = -1;
		// Edges are 3-pixel bands. For example, bounds with y 40 and height 20 give a top band of
		// 40 to 42 and a bottom band of 57 to 59. Only the first entry can resize from the top or
		// left, only the last from the bottom or right, and the edges are tested top, bottom,
		// left, right, then move.
		int dirMargin = 3;

		// Indexes 0 to 4 mean move, north, west, south and east, matching the cursors chosen in
		// mouseMoved.
		boolean[] allowedDragDirection = model.getAllowedEntryDrags();

		if(point != null) {

			Insets contentInsets = model.getContentInsets();

			Point copy = new Point(point);

			copy.x -= contentInsets.left;
			copy.y -= contentInsets.top;

			CalendarTableCurrEntry currEntry = model.getCurrentEntryForPoint(copy);

			if(currEntry != null) {

				if(resultEntry != null) {
					resultEntry.setValue(currEntry);
				}

				Rectangle bounds = currEntry.getBounds();

				if(currEntry.isFirst() && allowedDragDirection[1] && between(copy.y, bounds.y, bounds.y + dirMargin - 1)) {
					dragDirection = 1;
				} else
				if(currEntry.isLast() && allowedDragDirection[3] && between(copy.y, bounds.y + bounds.height - dirMargin, bounds.y + bounds.height - 1)) {
					dragDirection = 3;
				} else
				if(currEntry.isFirst() && allowedDragDirection[2] && between(copy.x, bounds.x, bounds.x + dirMargin - 1)) {
					dragDirection = 2;
				} else
				if(currEntry.isLast() && allowedDragDirection[4] && between(copy.x, bounds.x + bounds.width - dirMargin, bounds.x + bounds.width - 1)) {
					dragDirection = 4;
				} else
				if(currEntry.isMoveable() && allowedDragDirection[0]) {
					dragDirection = 0;
				}

			}

		}

		return dragDirection;

	}

	public void setEnabledToolTip(boolean enabled) {
		toolTip.setEnabled(enabled);
	}

	/**
	 * Chooses the cursor with the same precedence that mousePressed uses to choose a drag, then
	 * finds the tool-tip target under the pointer.
	 */
	public void mouseMoved(MouseEvent e) {

		MouseEventUtil.updateMousePosition(e);

		if (e.getSource() == canvas && model.isEditable()) {

			Cursor cursor = null;

			Point point = MouseEventUtil.getMousePosition(canvas, e);

			if (point == null) {
				// If the tracked position is unavailable, the event point is converted from view
				// coordinates to canvas coordinates instead.
				point = SwingUtilities.convertPoint(view, e.getPoint(), canvas);
			}

			if (point != null) {

				if (model.isBookable()) {

					switch (dragEntry(point, null)) {

						case 0:
							cursor = handCursor;
							break;

						case 1:
							cursor = nResizeCursor;
							break;

						case 2:
							cursor = wResizeCursor;
							break;

						case 3:
							cursor = sResizeCursor;
							break;

						case 4:
							cursor = eResizeCursor;
							break;

						default:
							break;

					}

				}

				if (cursor == null) {

					CalendarTableGridLine horizontal = dragTopHeader(point);

					if (horizontal != null) {
						cursor = sResizeCursor;
					}

				}

				if (cursor == null) {

					CalendarTableGridLine vertical = dragLeftHeader(point);

					if (vertical != null) {
						cursor = eResizeCursor;
					}

				}

				if (cursor == null) {

					CalendarTableGridLine line = dragGrid(point);

					if (line != null) {

						if (line.isVertical()) {
							cursor = eResizeCursor;
						} else {
							cursor = sResizeCursor;
						}

					}

				}

			}

			if (cursor == null) {
				canvas.setCursor(Cursor.getDefaultCursor());
			} else {
				canvas.setCursor(cursor);
			}

			// Tool tips

			Point mp = new Point(e.getPoint());

			Insets contentInsets = model.getContentInsets();

			Object toolTip = null;

			// Regions: the content area is searched for entries, the area left of the content and
			// below the top inset for left header cells, and the area above the content for top
			// header cells. The top-left corner searches nothing, and the last match in each loop
			// wins.
			if (mp.x >= contentInsets.left && mp.y >= contentInsets.top) {

				mp.x -= contentInsets.left;
				mp.y -= contentInsets.top;

				ArrayList<CalendarTableEntry> entries = model.getEntries();

				for (CalendarTableEntry entry : entries) {

					if (entry.hasToolTip()) {

						Rectangle bounds = entry.getBounds();

						if (bounds.contains(mp)) {
							toolTip = entry;
						}

					}

				}

			} else
	 		if (mp.x < contentInsets.left && mp.y >= contentInsets.top) {

	 			mp.y -= contentInsets.top;

	 			ArrayList<CalendarTableHeader> leftHeaders = model.getLeftHeaders();

	 			for (CalendarTableHeader header : leftHeaders) {

	 				ArrayList<CalendarTableHeaderCell> cells = header.getCells();

	 				for (CalendarTableHeaderCell cell : cells) {

	 					if (cell.hasToolTip()) {

	 						Rectangle bounds = cell.getBounds();

	 						if (bounds.contains(mp)) {
	 							toolTip = cell;
	 						}

	 					}

	 				}

	 			}

	 		} else
			if (mp.x >= contentInsets.left && mp.y < contentInsets.top) {

				mp.x -= contentInsets.left;

				ArrayList<CalendarTableHeader> topHeaders = model.getTopHeaders();

				for (CalendarTableHeader header : topHeaders) {

					ArrayList<CalendarTableHeaderCell> cells = header.getCells();

					for (CalendarTableHeaderCell cell : cells) {

						if (cell.hasToolTip()) {

							Rectangle bounds = cell.getBounds();

							if (bounds.contains(mp)) {
								toolTip = cell;
							}

						}

					}

				}

			}

			// The tool tip receives null when nothing with a tool tip is under the pointer.
			this.toolTip.mouseMoved(toolTip, e.getX(), e.getY());

		}

	}

	@Override
	public String getImmediateToolTip(Object toolTipObject) {

		String toolTip = null;

		// Only entries and header cells have text; any other object gives null.
		if(toolTipObject instanceof CalendarTableEntry) {

			CalendarTableEntry entry = (CalendarTableEntry) toolTipObject;

			toolTip = entry.getToolTipText();

		} else
		if(toolTipObject instanceof CalendarTableHeaderCell) {

			CalendarTableHeaderCell cell = (CalendarTableHeaderCell) toolTipObject;

			toolTip = cell.getToolTipText();

		}

		return toolTip;

	}

	@Override
	public void invokeDelayedToolTip(Object toolTipObject) {

		// Only entries trigger a server request. Header cells rely on the immediate text alone.
		if(toolTipObject instanceof CalendarTableEntry) {
			doToolTipEvent((CalendarTableEntry) toolTipObject);
		}

	}

	private void doToolTipEvent(CalendarTableEntry entry) {

		// The request uses the same "e" node with a "v" id that updateNoRedraw accepts in reply.
		XMLNode xTable = new XMLNode("table");

		xTable.addAttribute("id", id);
		xTable.addAttribute("event", "tool_tip");

		XMLNode xtNode = xTable.addChild("e");

		xtNode.addAttribute("v", entry.getId());

		if(window != null) {
			window.getOutputMessage().addCalendarEvent(xTable);
			window.sendOutputMessage(false);
		}

	}

	// Provide events
	private void doMouseClickEvent(String event, Point mouseDownPoint, String mouseDownEventId, Point mouseUpPoint, String mouseUpEventId, TimeEditModifier modifier) {

		// Nothing is queued or sent without a press point, and the up point is added only together
		// with one.
		XMLNode eventNode = new XMLNode("table");

		eventNode.addAttribute("id", id);
		eventNode.addAttribute("event", event);

		if ((modifier != null) && modifier.hasModifier()) {
			eventNode.addAttribute("modifier", modifier.getAttributeValue());
		}

		XMLNode areaNode = eventNode.addChild("area");

		if (mouseDownPoint != null) {

			XMLNode pointNode = areaNode.addChild("point");

			pointNode.addAttribute("event", mouseDownEventId);

			pointNode.addAttribute("x", mouseDownPoint.x);
			pointNode.addAttribute("y", mouseDownPoint.y);

			if (mouseUpPoint != null) {

				pointNode = areaNode.addChild("point");

				pointNode.addAttribute("event", mouseUpEventId);

				pointNode.addAttribute("x", mouseUpPoint.x);
				pointNode.addAttribute("y", mouseUpPoint.y);

			}

			window.getOutputMessage().addCalendarEvent(eventNode);

			window.sendOutputMessage(true);

		}

	}

	/**
	 * The id parameter becomes the event name, while this table's own id stays in the id
	 * attribute.
	 */
	public void doScrollbarEvent(String id, String eventId, XMLNode node) {

		requestFocusInWindow();

		XMLNode eventNode = new XMLNode("table");

		eventNode.addAttribute("id", this.id);
		eventNode.addAttribute("event", id);

		eventNode.addChild(node);

		window.getOutputMessage().addCalendarEvent(eventNode);
		window.sendOutputMessage(true);

	}

	private void doCurrEntryTextEvent(String id) {

		XMLNode eventNode = new XMLNode("table");

		eventNode.addAttribute("id", CalendarTable.this.id);
		eventNode.addAttribute("event", id);

		window.getOutputMessage().addCalendarEvent(eventNode);
		window.sendOutputMessage(true);

	}

	/**
	 * The point carries the event name as its own event attribute, and the optional payload is
	 * appended after it inside the area node.
	 */
	private void doDragAndDropEvent(String event, Point point, TimeEditModifier modifier, XMLNode payload) {

		XMLNode eventNode = new XMLNode("table");

		eventNode.addAttribute("id", id);
		eventNode.addAttribute("event", event);

		if ((modifier != null) && modifier.hasModifier()) {
			eventNode.addAttribute("modifier", modifier.getAttributeValue());
		}

		XMLNode areaNode = eventNode.addChild("area");

		XMLNode pointNode = areaNode.addChild("point");

		pointNode.addAttribute("event", event);

		pointNode.addAttribute("x", point.x);
		pointNode.addAttribute("y", point.y);

		if(payload != null) {
			areaNode.addChild(payload);
		}

		window.getOutputMessage().addCalendarEvent(eventNode);
		window.sendOutputMessage(true);

	}

}
