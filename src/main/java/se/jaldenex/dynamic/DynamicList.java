/*
 * A Swing table that shows a sparse, lazily filled list. Cells live in a row-keyed map inside the
 * inner model, and each getValueAt made while painting calls requestUpdate. After a one-shot timer
 * delay, requestUpdate fills the visible range with blank placeholders and asks the registered
 * DynamicListListeners to supply rows [start, end). Callers push data back through addValue,
 * addRowId, setRowColor or the bulk updateModel, and the model fires row or data events that
 * repaint. A single label renderer picks fonts, alternate, selection, disabled and per-row fade
 * colors, and draws null-valued cells as separators. When there are no rows and an info message is
 * set, the table reports one row whose first cell spans every column, and myUpdateUI installs a UI
 * that paints that cell.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDroppable;

/**
 * Implements ActionListener only to receive the request timer's tick; the constructor registers
 * the list itself as the timer's listener.
 */
public class DynamicList extends JTable implements DragAndDroppable, ActionListener {
	private static final long serialVersionUID = -3411636414821762582L;
	/**
	 * These counts size the fade tables built in the constructor: NUMBER_OF_BACKGROUND_COLORS
	 * leading, NUMBER_OF_FADE_COLORS graded and NUMBER_OF_HIGHLIGHT_COLORS trailing entries, 31 in
	 * all, indexed by a row's color index.
	 */
	public static final int NUMBER_OF_HIGHLIGHT_COLORS = 10;
	public static final int NUMBER_OF_FADE_COLORS = 20;
	public static final int NUMBER_OF_BACKGROUND_COLORS = 1;
	
	// alignment types
	public static final int LEFT = 2;
	/**
	 * These values equal the SwingConstants codes of the same names, since getAlign's result goes
	 * straight to JLabel.setHorizontalAlignment in the renderer.
	 */
	public static final int CENTER = 0;
	public static final int RIGHT = 4;
	public static final int DEFAULT_ALIGN = LEFT;
	/**
	 * Left and right empty-border width, in pixels, of every rendered cell.
	 */
	public static final int HORIZONTAL_INSETS = 2;
	
	private DragAndDropController dndController;
	private LookAndFeelInformer lafInformer;

	/**
	 * One-shot timer that delays update requests; paints of rows inside the pending range do not
	 * restart it, so a burst of paints over the same view ends in one listener call.
	 */
	private Timer requestTimer;

	private final boolean selectable;// specifies row selection allowed
	private final boolean multipleSelection;
	/**
	 * Not final: requestUpdate raises it to the size of the computed view range when that range is
	 * larger, and the new count is reported to listeners once through VisibleRows.
	 */
	private int visibleRows;// specifies the preferred number of rows to display without a scroll bar
	/**
	 * Consumed by the renderer: the first render schedules one scroll to this row and sets it to
	 * -1, so later renders do not scroll again.
	 */
	private int visibleRow;// specifies the row to scroll to when the list is first rendered
	private boolean hasHeaders;// specifies if the column headers are to be
															// showed

	private final int fontSize;
	private String toolTip;
	/**
	 * Never null; setInfoMessage maps null to an empty string, which turns the message off.
	 */
	private String infoMessage = ""; // Message to show when the model is empty

	private DynamicListModel dynamicListModel;
	private DynamicListCellRenderer dynamicListCellRenderer;
	/**
	 * Non-null only when the constructor was asked for its own selection model; the selection
	 * wrappers test it to choose between its methods and JTable's selection API.
	 */
	private DynamicListSelectionModel dynamicListSelectionModel;
	/**
	 * updateListeners is a snapshot of listeners taken in requestUpdate, and actionPerformed
	 * notifies that snapshot, so listeners added or removed while a request waits do not change
	 * who receives it.
	 */
	private final ArrayList<DynamicListListener> listeners;
	private final ArrayList<DynamicListListener> updateListeners;
	/**
	 * Per-column alignment indexed by column, grown only by appending in addColumn.
	 */
	private final ArrayList<ColumnProperties> columnProperties;
	
	/**
	 * Both derived once in the constructor from the table's colors at that time; later color
	 * changes are not reflected.
	 */
	private final Color disabledForeground;
	private final Color lightForeground;
	/**
	 * Shared between requestUpdate, which stores the pending range, and actionPerformed, which
	 * reads it when the timer fires.
	 */
	private final VisibleRows visibleFirstLastRow;
	/**
	 * Own copy of the enabled flag, read directly by the renderer.
	 */
	private boolean enabled;

	/**
	 * Fade tables indexed by a row's color index; the Light variants are used for cells marked
	 * light.
	 */
	private Color[] fadeBackgroundColors;
	private Color[] fadeForegroudColors;
	private Color[] fadeBackgroundLightColors;
	private Color[] fadeForegroudLightColors;

	/**
	 * defaultUI is the look-and-feel UI captured at construction; myUpdateUI switches between it
	 * and infoMessageUI.
	 */
	private final TableUI defaultUI;
	private final TableUI infoMessageUI;

	/**
	 * numberOfRows is the row count the model reports before any data arrives, requestDelay is the
	 * timer delay in milliseconds, and a non-null altBackground colors odd rows.
	 */
	public DynamicList(
		DragAndDropController dndController,
		LookAndFeelInformer lafInformer,
		int fontSize,
		boolean selectable,// specifies row selection allowed
		boolean multipleSelection,
		int numberOfCols,
		int numberOfRows,
		int visibleRows,// specifies the preferred number of rows to display
																		// without a scroll bar
		int visibleRow,
		int requestDelay,
		Color altBackground,
		boolean hasOwnSelectionModel
	) {
		this.dndController = dndController;
		this.lafInformer = lafInformer;

		this.fontSize = fontSize;
		this.selectable = selectable;
		this.multipleSelection = multipleSelection;
		this.visibleRows = visibleRows;
		this.visibleRow = visibleRow;

		hasHeaders = false;
		toolTip = null;
		dynamicListModel = new DynamicListModel(this, numberOfCols, numberOfRows);
		dynamicListCellRenderer = new DynamicListCellRenderer(this, altBackground, HORIZONTAL_INSETS);

		// From here on getColumnCount and getRealRowCount answer from this model rather than from
		// JTable.
		setModel(dynamicListModel);

		// With its own model the instance is kept for the selection wrappers; otherwise a model is
		// installed but not kept, so those wrappers fall back to JTable's row selection calls.
		if (hasOwnSelectionModel) {
			dynamicListSelectionModel = new DynamicListSelectionModel(this, false);
			setSelectionModel(dynamicListSelectionModel);
		} else {
			dynamicListSelectionModel = null;
			setSelectionModel(new DynamicListSelectionModel(this, true));
		}

		requestTimer = new Timer(requestDelay, this);
		// Non-repeating: one tick per request, started again by requestUpdate when a new range
		// needs data.
		requestTimer.setRepeats(false);

		this.listeners = new ArrayList<DynamicListListener>(1);
		this.updateListeners = new ArrayList<DynamicListListener>(1);
		this.columnProperties = new ArrayList<ColumnProperties>(numberOfCols);
		visibleFirstLastRow = new VisibleRows(this.visibleRows);
		
		// Calculate the Disabled color
		Color background = getBackground();
		Color foreground = getForeground();
		
		// Average of the foreground and background
		int newRed = (background.getRed() + foreground.getRed()) / 2;
		int newGreen = (background.getGreen() + foreground.getGreen()) / 2;
		int newBlue = (background.getBlue() + foreground.getBlue()) / 2;
		int newAlpha = (background.getAlpha() + foreground.getAlpha()) / 2;
		// With a white background and black foreground each channel becomes (255 + 0) / 2 = 127, a
		// mid gray.
		this.disabledForeground = new Color(newRed, newGreen, newBlue, newAlpha);
		
		// Weighted average of the foreground and background
		int newLightRed = (background.getRed() + (foreground.getRed() * 2)) / 3;
		int newLightGreen = (background.getGreen() + (foreground.getGreen() * 2)) / 3;
		int newLightBlue = (background.getBlue() + (foreground.getBlue() * 2)) / 3;
		int newLightAlpha = (background.getAlpha() + (foreground.getAlpha() * 2)) / 3;
		// With the same colors each channel becomes (255 + 0 * 2) / 3 = 85, a gray closer to the
		// foreground than the disabled color.
		this.lightForeground = new Color(newLightRed, newLightGreen, newLightBlue, newLightAlpha);
		
		this.enabled = true;

		// The list never takes keyboard focus.
		setFocusable(false);
		setFocusTraversalKeysEnabled(false);

		// Create color tables
		this.fadeBackgroundColors =
			generateColors(getBackground(), getSelectionBackground(), NUMBER_OF_BACKGROUND_COLORS, NUMBER_OF_FADE_COLORS, NUMBER_OF_HIGHLIGHT_COLORS);
		// Each table runs from the list color at index 0, through 20 graded steps, to the
		// selection color at indices 21 to 30; the light foreground table starts from the light
		// foreground instead.
		this.fadeForegroudColors =
			generateColors(getForeground(), getSelectionForeground(), NUMBER_OF_BACKGROUND_COLORS, NUMBER_OF_FADE_COLORS, NUMBER_OF_HIGHLIGHT_COLORS);
		this.fadeBackgroundLightColors =
			generateColors(getBackground(), getSelectionBackground(), NUMBER_OF_BACKGROUND_COLORS, NUMBER_OF_FADE_COLORS, NUMBER_OF_HIGHLIGHT_COLORS);
		this.fadeForegroudLightColors =
			generateColors(getLightForeground(), getSelectionForeground(), NUMBER_OF_BACKGROUND_COLORS, NUMBER_OF_FADE_COLORS, NUMBER_OF_HIGHLIGHT_COLORS);

		// The table does not scroll itself while the mouse drags outside it.
		setAutoscrolls(false);

		// Redefine the UI when the info message should be shown
		this.defaultUI = getUI();
		this.infoMessageUI = new DynamicTableUI();
	}

	/**
	 * Releases the model, renderer, owned selection model, listener and column lists. Afterwards
	 * getColumnCount and getRealRowCount fall back to JTable, isRowEnabled answers true and
	 * hasFadeColors is false, while methods that use the model directly, such as addValue or
	 * getRowId, need it and must not be called.
	 */
	public void free() {
		this.requestTimer = null;
		this.dndController = null;
		this.lafInformer = null;
		
		this.dynamicListModel.free();
		this.dynamicListModel = null;
		this.dynamicListCellRenderer.free();
		this.dynamicListCellRenderer = null;

		if (this.dynamicListSelectionModel != null) {
			this.dynamicListSelectionModel.free();
			this.dynamicListSelectionModel = null;
		}

		DynamicUtilities.free(this.listeners);
		DynamicUtilities.free(this.columnProperties);

		this.fadeBackgroundColors = null;
		this.fadeForegroudColors = null;
	}

	/**
	 * True until free releases the background fade table.
	 */
	public boolean hasFadeColors() {
		return (this.fadeBackgroundColors != null);
	}
	
	/**
	 * Rows without stored data, and every row after free, count as enabled.
	 */
	public boolean isRowEnabled(int row) {
		if (this.dynamicListModel != null) {
			return this.dynamicListModel.isRowEnabled(row);
		}
		return true;
	}
	
	/**
	 * 31 entries with the current constants, or 0 after free.
	 */
	public int getNumberOfFadeColors() {
		if (this.fadeBackgroundColors != null) {
			return this.fadeBackgroundColors.length;
		}
		return 0;
	}

	/**
	 * Out-of-range indices, negative ones included, and a freed table give null, which the
	 * renderer treats as keeping the color it already chose.
	 */
	public Color getFadeBackgroundColor(int index) {
		if (this.fadeBackgroundColors != null && index >= 0 && index < this.fadeBackgroundColors.length) {
			return this.fadeBackgroundColors[index];
		}
		return null;
	}

	public Color getFadeBackgroundLightColor(int index) {
		if (this.fadeBackgroundLightColors != null && index >= 0 && index < this.fadeBackgroundLightColors.length) {
			return this.fadeBackgroundLightColors[index];
		}
		return null;
	}

	public Color getFadeForegroundColor(int index) {
		if (this.fadeForegroudColors != null && index >= 0 && index < this.fadeForegroudColors.length) {
			return this.fadeForegroudColors[index];
		}
		return null;
	}

	public Color getFadeForegroundLightColor(int index) {
		if (this.fadeForegroudLightColors != null && index >= 0 && index < this.fadeForegroudLightColors.length) {
			return this.fadeForegroudLightColors[index];
		}
		return null;
	}
	
	/**
	 * The copy in enabled is what the renderer tests to switch all rows to the disabled
	 * foreground.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		super.setEnabled(enabled);
	}
	
	/**
	 * Negative rows are ignored, and any exception from computing or scrolling to the cell
	 * rectangle is swallowed, so a failed scroll has no effect.
	 */
	public void scrollToRow(int row) {
		if (row >= 0) {
			try {
				scrollRectToVisible(getCellRect(row, 0, true));
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	public boolean isEnabled() {
		return super.isEnabled();
	}

	public Color getDisabledForeground() {
		return this.disabledForeground;
	}
	
	public Color getLightForeground() {
		return this.lightForeground;
	}
	
	/**
	 * The list-wide tooltip is also kept in toolTip, which the renderer falls back to for cells
	 * without their own tooltip whose text fits.
	 */
	public void setToolTipText(String toolTip) {
		this.toolTip = toolTip;
		super.setToolTipText(toolTip);
	}

	/**
	 * Adding a listener that is already present, by equals, has no effect.
	 */
	public void addDynamicListListener(DynamicListListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeDynamicListListener(DynamicListListener listener) {
		listeners.remove(listener);
	}

	public DragAndDropController getDragAndDropController() {
		return this.dndController;
	}

	/**
	 * Applies the fixed table look and the selection rules. Call it after columns and headers are
	 * set up: the header is dropped when no addHeader came first, and the preferred viewport width
	 * is the column widths' total at this moment. Height is rowHeight times visibleRows, e.g. 16 *
	 * 10 = 160 pixels.
	 */
	public void updateModel() {
		Dimension intercellSpacing = getIntercellSpacing();
		// Horizontal gaps between cells are removed while the row gap is kept.
		setIntercellSpacing(new Dimension(0, intercellSpacing.height));
		setShowGrid(false);
		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		getTableHeader().setResizingAllowed(false);
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setSelectionMode(this.multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		setRowSelectionAllowed(this.selectable);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		if (!hasHeaders) {
			setTableHeader(null);
		}
		setPreferredScrollableViewportSize(new Dimension(getColumnModel().getTotalColumnWidth(), getRowHeight() * visibleRows));
	}

	/**
	 * Answers from the model's fixed column count while the model exists, and from JTable after
	 * free.
	 */
	public int getColumnCount() {
		if (this.dynamicListModel != null) {
			return this.dynamicListModel.getColumnCount();
		}
		return super.getColumnCount();
	}

	/**
	 * In info-message mode the table reports one row to hold the message; getRealRowCount still
	 * gives the model's count.
	 */
	public int getRowCount() {
		if (hasInfoMessage()) {
			return 1;
		}
		return getRealRowCount();
	}

	public int getRealRowCount() {
		if (this.dynamicListModel != null) {
			return this.dynamicListModel.getRowCount();
		}
		return super.getRowCount();
	}

	/**
	 * Current rendered width of the column, not its preferred width.
	 */
	public int getColumnWidth(int column) {
		TableColumn tableColumn = getColumnModel().getColumn(column);
		if (tableColumn != null) {
			return tableColumn.getWidth();
		} else {
			return 0;
		}
	}

	/**
	 * Measures the width as the renderer's preferred size for value rendered as a prototype in
	 * that column, then sizes the column like the int overload; a null component or size leaves
	 * width 0, which skips sizing.
	 */
	public void addColumn(int column, boolean resizable, String value, int align) {
		int width = 0;
		Component component = this.dynamicListCellRenderer.getPrototypeValue(value, column);
		if (component != null) {
			Dimension dimension = component.getPreferredSize();
			if (dimension != null) {
				width = dimension.width;
			}
		}
		addColumn(column, resizable, width, align);
	}

	/**
	 * Column properties are appended when column is at or past the end, so columns must be added
	 * in index order: with two stored entries, addColumn(5, ...) stores its alignment at index 2,
	 * and getAlign(5) still returns the default.
	 */
	public void addColumn(int column, boolean resizable, int width, int align) {
		TableColumn tableColumn = getColumnModel().getColumn(column);
		ColumnProperties properties = null;

		// Add a column to the end if new, always add sequentially
		if (column < this.columnProperties.size()) {
			properties = this.columnProperties.get(column);
		} else {
			properties = new ColumnProperties();
			this.columnProperties.add(properties);
		}

		if (tableColumn == null) {
			tableColumn = new TableColumn(column);
			addColumn(tableColumn);
		}

		properties.setAlign(align);

		// A positive width fixes a non-resizable column at that width (min = max = width); a
		// resizable column starts at width but may shrink to 0 or grow freely. Width 0 changes
		// only the alignment.
		if (width > 0) {
			tableColumn.setMinWidth(resizable ? 0 : width);
			tableColumn.setWidth(width);
			tableColumn.setPreferredWidth(width);
			tableColumn.setMaxWidth(resizable ? Integer.MAX_VALUE : width);
		}
	}

	/**
	 * Columns with no stored properties use DEFAULT_ALIGN.
	 */
	public int getAlign(int column) {
		ColumnProperties properties = null;
		if (column < this.columnProperties.size()) {
			properties = this.columnProperties.get(column);
		}
		if (properties != null) {
			return properties.getAlign();
		}
		return DEFAULT_ALIGN;
	}

	/**
	 * Marks the list as having headers, which updateModel reads to decide whether to keep the
	 * table header.
	 */
	public void addHeader(int column, String header) {
		hasHeaders = true;
		getColumnModel().getColumn(column).setHeaderValue(header);
	}

	/**
	 * Ignored unless addHeader was called first, so it never touches a header that updateModel
	 * removed.
	 */
	public void setHeaderTitle(int column, String title) {
		if (hasHeaders) {
			getColumnModel().getColumn(column).setHeaderValue(title);
			getTableHeader().resizeAndRepaint();
		}
	}

	/**
	 * Info-message mode means a non-empty message and no real rows. Every override that reshapes
	 * the table checks this on each call, so the mode follows the row count without extra state.
	 */
	private boolean hasInfoMessage() {
		return (!this.infoMessage.equals("") && getRealRowCount() == 0);
	}

	private String getInfoMessage() {
		return this.infoMessage;
	}
	
	/**
	 * Only stores the text; call myUpdateUI afterwards so the spanning-cell UI is installed or
	 * removed.
	 */
	public void setInfoMessage(String infoMessage) {
		if (infoMessage != null) {
			this.infoMessage = infoMessage;
		} else {
			this.infoMessage = "".intern();
		}
	}

	/*
	 * Make sure the correct UI is shown
	 */
	public void myUpdateUI() {
		// Compares by identity, so setUI runs only when the mode changes; both UIs are created
		// once and reused.
		TableUI newUI = null;
		if (hasInfoMessage()) {
			newUI = this.infoMessageUI;
		} else {
			newUI = this.defaultUI;
		}
		if (newUI != getUI()) {
			setUI(newUI);
		}
	}

	/**
	 * Stores the row's id and enabled flag without firing a model event.
	 */
	public void addRowId(int row, Object id, boolean enabled) {
		this.dynamicListModel.addRowId(row, id, enabled);
	}
	
	/**
	 * The color index selects entries in the fade tables. 0 means no fade, and an index outside
	 * the tables leaves the colors unchanged; the row repaints through rowsUpdated.
	 */
	public void setRowColor(int row, int color) {
		this.dynamicListModel.addRowColor(row, color);
	}

	/**
	 * Clears the visible selection, then drops all stored rows and sets the new row count; if
	 * listeners are registered, the rows are requested again when painted.
	 */
	public void clearRows(int numberOfRows) {
		clearVisibleSelection();
		this.dynamicListModel.clearRows(numberOfRows);
	}

	/**
	 * A null value stores a separator cell; the row repaints after each call.
	 */
	public void addValue(
		int row,
		int column,
		String value,
		String toolTip,
		boolean bold,
		boolean italic,
		boolean light,
		boolean dragable,
		Color background,
		Color foreground
	) {
		this.dynamicListModel.addValue(row, column, value, toolTip, bold, italic, light, dragable, background, foreground);
	}

	/**
	 * Bulk alternative to addValue: replaces all stored data in one pass and fires a single
	 * data-changed event.
	 */
	public void updateModel(int numberOfRows, ArrayList<DynamicListRow> rows, ArrayList<DynamicListElement> elements) {
		this.dynamicListModel.set(numberOfRows, rows, elements);
	}

	public Object getRowId(int row) {
		return this.dynamicListModel.getRowId(row);
	}

	public int getNumberOfSelectedRows() {
		int[] rows = getSelectedRows();
		if (rows != null) {
			return rows.length;
		} else {
			return 0;
		}
	}

	/**
	 * Copies getSelectedRows into a list, which is empty when nothing is selected.
	 */
	public ArrayList<Integer> getSelectedRowIndices() {
		ArrayList<Integer> selectedRowIndices = new ArrayList<Integer>();
		int[] rows = getSelectedRows();
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				selectedRowIndices.add(rows[i]);
			}
		}
		return selectedRowIndices;
	}

	/**
	 * First entry of getSelectedRows, or -1 when nothing is selected.
	 */
	public int getSelectedRow() {
		int[] rows = getSelectedRows();
		if (rows != null && rows.length != 0) {
			return rows[0];
		} else {
			return -1;
		}
	}

	/**
	 * Appends the selection as inclusive runs of consecutive rows. Selected rows 7, 2, 3 and 5
	 * sort to 2, 3, 5, 7 and give starts 2, 5, 7 and ends 3, 5, 7. Lists passed in non-empty are
	 * extended, and a first row right after the last existing end joins that run.
	 */
	public void getSelectedIntervals(ArrayList<Integer> starts, ArrayList<Integer> ends) {
		int[] rows = getSelectedRows();
		if (rows != null) {
			Arrays.sort(rows);
			for (int i = 0; i < rows.length; i++) {
				if (ends.size() == 0) {
					starts.add(rows[i]);
					ends.add(rows[i]);
				} else if (ends.get(ends.size() - 1) + 1 == rows[i]) {
					ends.set(ends.size() - 1, rows[i]);
				} else {
					starts.add(rows[i]);
					ends.add(rows[i]);
				}
			}
		}
	}

	public int getMinSelectionIndex() {
		if (this.dynamicListSelectionModel != null) {
			return this.dynamicListSelectionModel.getMinSelectionIndex();
		}
		return getSelectionModel().getMinSelectionIndex();
	}

	public int getMaxSelectionIndex() {
		if (this.dynamicListSelectionModel != null) {
			return this.dynamicListSelectionModel.getMaxSelectionIndex();
		}
		return getSelectionModel().getMaxSelectionIndex();
	}

	public boolean isSelectedIndex(int index) {
		if (this.dynamicListSelectionModel != null) {
			return this.dynamicListSelectionModel.isSelectedIndex(index);
		}
		return getSelectionModel().isSelectedIndex(index);
	}

	/**
	 * Returns -1 whenever nothing is selected, even if the selection model still holds an anchor.
	 */
	public int getAnchorSelectionIndex() {
		if (getNumberOfSelectedRows() == 0) {
			return -1;
		} else {
			if (this.dynamicListSelectionModel != null) {
				return this.dynamicListSelectionModel.getAnchorSelectionIndex();
			}
			return getSelectionModel().getAnchorSelectionIndex();
		}
	}

	public int getLeadSelectionIndex() {
		if (getNumberOfSelectedRows() == 0) {
			return -1;
		} else {
			if (this.dynamicListSelectionModel != null) {
				return this.dynamicListSelectionModel.getLeadSelectionIndex();
			}
			return getSelectionModel().getLeadSelectionIndex();
		}
	}

	/**
	 * Every cell shares the single renderer, which reconfigures itself on each call.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {
		return this.dynamicListCellRenderer;
	}

	/**
	 * In info-message mode with several columns, column 0 stretches from its own left edge to the
	 * last column's right edge, e.g. widths 50, 60 and 70 give one cell 180 wide at x 0. The other
	 * columns have no rectangle and get null.
	 */
	public Rectangle getCellRect(int row, int column, boolean includeSpacers) {
		if (hasInfoMessage()) {
			if (getColumnCount() <= 1) {
				return super.getCellRect(row, column, includeSpacers);
			} else if (column == 0) {
				Rectangle rectangle0 = super.getCellRect(row, 0, includeSpacers);
				Rectangle rectangle1 = super.getCellRect(row, getColumnCount() - 1, includeSpacers);
				return new Rectangle(rectangle0.x, rectangle0.y, rectangle1.x + rectangle1.width - rectangle0.x, rectangle0.height);
			} else {
				return null;
			}
		} else {
			return super.getCellRect(row, column, includeSpacers);
		}
	}

	/**
	 * In info-message mode every point maps to column 0, the spanning message cell.
	 */
	public int columnAtPoint(Point point) {
		if (hasInfoMessage()) {
			return 0;
		} else {
			return super.columnAtPoint(point);
		}
	}

	/**
	 * With its own selection model the model's visible-selection call is used; otherwise plain
	 * JTable selection.
	 */
	public void clearVisibleSelection() {
		if (this.dynamicListSelectionModel != null) {
			this.dynamicListSelectionModel.clearVisibleSelection();
		} else {
			clearSelection();
		}
	}

	public void addVisibleSelectionInterval(int index0, int index1) {
		if (this.dynamicListSelectionModel != null) {
			this.dynamicListSelectionModel.addVisibleSelectionInterval(index0, index1);
		} else {
			addRowSelectionInterval(index0, index1);
		}
	}

	public void removeVisibleSelectionInterval(int index0, int index1) {
		if (this.dynamicListSelectionModel != null) {
			this.dynamicListSelectionModel.removeVisibleSelectionInterval(index0, index1);
		} else {
			removeRowSelectionInterval(index0, index1);
		}
	}

	/**
	 * Lead row while it is still selected; after the lead row has been deselected, the highest
	 * selected row instead.
	 */
	public int getLastSelectedRow() {
		if (getNumberOfSelectedRows() == 0) {
			return -1;
		} else {
			if (this.dynamicListSelectionModel != null) {
				int index = this.dynamicListSelectionModel.getLeadSelectionIndex();
				if (index != -1 && !this.dynamicListSelectionModel.isSelectedIndex(index)) {
					index = this.dynamicListSelectionModel.getMaxSelectionIndex();
				}
				return index;
			} else {
				int index = getSelectionModel().getLeadSelectionIndex();
				if (index != -1 && !getSelectionModel().isSelectedIndex(index)) {
					index = getSelectionModel().getMaxSelectionIndex();
				}
				return index;
			}
		}
	}

	// Request updates when needed
	private void requestUpdate(int row, int column) {
		// Called from the model's getValueAt on every cell read. A row inside the pending range
		// needs nothing more, while a row outside it cancels the pending tick so the range is
		// recomputed around this row.
		if (this.requestTimer.isRunning()) {
			List<Integer> firstLastVisibleRow = this.visibleFirstLastRow.peek();
			if (firstLastVisibleRow.get(0) <= row && row < firstLastVisibleRow.get(1)) {
				return;
			} else {
				this.requestTimer.stop();
			}
		}

		boolean hasListeners = false;
		// The snapshot taken here is what actionPerformed notifies.
		this.updateListeners.clear();
		if (this.listeners.size() != 0) {
			this.updateListeners.addAll(this.listeners);
			hasListeners = true;
		}

		if (hasListeners) {
			// Without a viewport the range is the whole model; inside one it is the rows the view
			// shows around this cell.
			Container container = getParent();
			int startRow = 0;
			int endRow = this.dynamicListModel.getRowCount();
			if (container instanceof JViewport) {
				Rectangle viewRect = ((JViewport) container).getViewRect();
				Rectangle cellRect = getCellRect(row, column, false);
				int margin = getRowMargin();
				startRow = row;
				// Counts the rows between the view top and this cell, rounding up so a partly
				// shown row is included. Example: view y 32, height 80, rows 16 high, margin 0,
				// row 4 at y 64: count = 32 / 16 = 2, so startRow = 2.
				if (viewRect.y < cellRect.y - margin) {
					int count = (cellRect.y - viewRect.y - margin) / (cellRect.height + margin);
					if ((cellRect.y - viewRect.y - margin) % (cellRect.height + margin) != 0) {
						count++;
					}
					startRow = Math.max(0, row - count);
				}
				endRow = row + 1;
				// Same count below the cell: in the example 112 - 80 = 32 gives 2 more rows, so
				// endRow = min(rowCount, 7), an exclusive bound covering rows 2 to 6.
				if (viewRect.y + viewRect.height > cellRect.y + cellRect.height + margin) {
					int count = (viewRect.y + viewRect.height - cellRect.y - cellRect.height - margin) / (cellRect.height + margin);
					if ((viewRect.y + viewRect.height - cellRect.y - cellRect.height - margin) % (cellRect.height + margin) != 0) {
						count++;
					}
					endRow = Math.min(this.dynamicListModel.getRowCount(), row + count + 1);
				}
			}

			// A view showing more rows than the preferred count raises visibleRows, which
			// VisibleRows passes to listeners once.
			if (visibleRows > 0 && endRow - startRow > visibleRows) {
				visibleRows = endRow - startRow;
			}

			// Only column 0 is checked. One row lacking it starts the timer for the whole range,
			// while rows already filled or holding placeholders start nothing, so the repaint
			// after each fill does not request again.
			for (int currentRow = startRow; currentRow < endRow; currentRow++) {
				if (this.dynamicListModel.getItemAt(currentRow, 0) == null) {
					this.visibleFirstLastRow.set(startRow, endRow, visibleRows);
					this.requestTimer.start();
					break;
				}
			}
		}
	}

	/**
	 * Ignores events from any source but requestTimer. get clears the changed visible-row count,
	 * so later ticks report 0 until it changes again.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.requestTimer) {
			List<Integer> firstLastVisibleRow = this.visibleFirstLastRow.get();
			int startRow = firstLastVisibleRow.get(0);
			int endRow = firstLastVisibleRow.get(1);
			int visibleRows = firstLastVisibleRow.get(2);

			// Fill the requested cells with empty values so they are not requested again
			int numberOfColumns = this.dynamicListModel.getColumnCount();
			// Each empty cell in the range gets a blank item before the listeners run. Repaints
			// caused by these fills find data and do not restart the timer, and the cells render
			// blank until real data arrives through addValue or updateModel.
			for (int currentRow = startRow; currentRow < endRow; currentRow++) {
				for (int currentColumn = 0; currentColumn < numberOfColumns; currentColumn++) {
					this.dynamicListModel.addEmptyValue(currentRow, currentColumn);
				}
			}

			for (DynamicListListener listener : this.updateListeners) {
				listener.listUpdateRequest(startRow, endRow, visibleRows);
			}
		}
	}
	
	/**
	 * Used by the info-message UI: the message cell at row 0, column 0 spans every column, and all
	 * other cells span one.
	 */
	private int span(int row, int column) {
		if (hasInfoMessage() && row == 0 && column == 0) {
			return getColumnCount();
		}
		return 1;
	}

	/**
	 * In info-message mode every column of row 0 paints as column 0, so paintRow always starts
	 * with the spanning message cell.
	 */
	private int visibleCell(int row, int column) {
		if (hasInfoMessage() && row == 0 && column != 0) {
			return 0;
		}
		return column;
	}
	
	/**
	 * Builds startColors copies of fg, fadeColors steps from near fg toward bg, then endColors
	 * copies of bg, alpha included. Step i lies (fadeColors - i) / (fadeColors + 1) of the way
	 * from bg to fg, truncated: for a channel going from 255 to 0 with 20 steps, step 0 is 255 *
	 * 20 / 21 = 242 and step 19 is 255 / 21 = 12. Equal colors give an array filled with bg.
	 */
	public static Color[] generateColors(Color fg, Color bg, int startColors, int fadeColors, int endColors) {
		int endRed = bg.getRed();
		int endGreen = bg.getGreen();
		int endBlue = bg.getBlue();
		int endAlpha = bg.getAlpha();
		int beginRed = fg.getRed();
		int beginGreen = fg.getGreen();
		int beginBlue = fg.getBlue();
		int beginAlpha = fg.getAlpha();

		Color[] rowColor = new Color[startColors + fadeColors + endColors];

		if (fg.equals(bg)) {
			for (int i = 0; i < rowColor.length; i++) {
				rowColor[i] = bg;
			}
		} else {
			for (int i = 0; i < startColors; i++) {
				rowColor[i] = fg;
			}

			for (int i = 0; i < fadeColors; i++) {
				int r = endRed + (beginRed - endRed) * (fadeColors-i) / (fadeColors+1);
				int g = endGreen + (beginGreen - endGreen) * (fadeColors-i) / (fadeColors+1);
				int b = endBlue + (beginBlue - endBlue) * (fadeColors-i) / (fadeColors+1);
				int a = endAlpha + (beginAlpha - endAlpha) * (fadeColors-i) / (fadeColors+1);
				rowColor[startColors + i] = new Color(r, g, b, a);
			}

			for (int i = 0; i < endColors; i++) {
				rowColor[startColors + fadeColors + i] = bg;
			}
		}

		return rowColor;
	}

	/**
	 * Installed by myUpdateUI only in info-message mode. It paints the rows the clip touches and
	 * asks DynamicList for each cell's visible column and span, so the message cell is drawn once
	 * across all columns; an unmatched bottom point means the clip reaches past the last row.
	 */
	private class DynamicTableUI extends BasicTableUI {
		public void paint(Graphics g, JComponent c) {
			Rectangle clip = g.getClipBounds();
			Point upperLeft = new Point(0, clip.y);
			Point bottomRight = new Point(0, clip.y + clip.height);
			int firstIndex = this.table.rowAtPoint(upperLeft);
			int lastIndex = this.table.rowAtPoint(bottomRight);
				
			if (lastIndex < 0) {
				lastIndex = this.table.getRowCount() - 1;
			}
		
			for (int i = firstIndex; i <= lastIndex; i++) {
				paintRow(i, g);
			}
		}
		
		private void paintRow(int row, Graphics g) {
			Rectangle clip = g.getClipBounds();
		    
			// After a painted cell, j skips the columns its span covers: with three columns the
			// message cell at j 0 spans 3, j becomes 2, and the loop ends.
			for (int j = 0; j < this.table.getColumnCount(); j++) {
				Rectangle rect = this.table.getCellRect(row, j, true);
					
				if (rect.intersects(clip)) {
					int col = ((DynamicList) this.table).visibleCell(row, j);
					paintCell(row, col, g, rect);
					j += ((DynamicList) this.table).span(row, col) - 1;
				}

				// Overdraws the cell's bottom edge in the table background, using rect as
				// paintCell left it.
				g.setColor(this.table.getBackground());
				g.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
			}
		}

		/**
		 * Draws a grid-colored outline around the full cell, then shrinks rect by half the row and
		 * column margins on each side before placing the editor or painting the renderer into it;
		 * the caller's rect is changed.
		 */
		private void paintCell(int row, int column, Graphics g, Rectangle rect) {
			int spacingHeight = this.table.getRowMargin();
			int spacingWidth = this.table.getColumnModel().getColumnMargin();
	        
			Color c = g.getColor();
			g.setColor(this.table.getGridColor());
			g.drawRect(rect.x, rect.y, rect.width-1, rect.height-1);
			g.setColor(c);
	        
			rect.setBounds(rect.x + spacingWidth/2, rect.y + spacingHeight/2, rect.width - spacingWidth,
					rect.height - spacingHeight);
	        
			if (this.table.isEditing() && this.table.getEditingRow() == row &&
					this.table.getEditingColumn() == column) {
				Component component = this.table.getEditorComponent();
				component.setBounds(rect);
				component.validate();
			} else {
				TableCellRenderer renderer = this.table.getCellRenderer(row, column);
				Component component = this.table.prepareRenderer(renderer, row, column);
				
				// The renderer is attached to rendererPane once, and later cells reuse it.
				if (component.getParent() == null) {
					this.rendererPane.add(component);
				}

				this.rendererPane.paintComponent(g, component, this.table, rect.x, rect.y, rect.width, rect.height, true);
			}
		}
	}

	/**
	 * Holds one column's alignment, LEFT until set.
	 */
	protected class ColumnProperties {
		private int align;

		public ColumnProperties() {
			this.align = LEFT;
		}

		public void setAlign(int align) {
			this.align = align;
		}

		public int getAlign() {
			return this.align;
		}
	}

	/**
	 * Row count and stored data are independent: numberOfRows is what the table shows, while items
	 * holds only rows that got an id, color or value, so most rows can stay empty until loaded.
	 */
	protected class DynamicListModel extends AbstractTableModel {
		private static final long serialVersionUID = 6248608238166200008L;
		private DynamicList parent;
		private final DynamicListMap items;
		private final int numberOfCols;
		private int numberOfRows;
		
		public DynamicListModel(DynamicList parent, int columnCount, int rowCount) {
			this.parent = parent;
			this.numberOfCols = columnCount;
			this.numberOfRows = rowCount;
			this.items = new DynamicListMap(this.numberOfCols);
		}
		
		public void free() {
			this.parent = null;
			this.items.free();
		}

		public void addRowId(int row, Object id, boolean enabled) {
			this.items.putId(row, id, enabled);
		}
		
		public void addRowColor(int row, int colorIndex) {
			this.items.putColor(row, colorIndex);
			
			fireTableRowsUpdated(row, row);
		}
		
		public Object getRowId(int row) {
			return this.items.getId(row);
		}
		
		public int getColorIndex(int row) {
			return this.items.getColorIndex(row);
		}

		/**
		 * Stores a blank item only where none exists, so real data is never overwritten by a late
		 * timer tick.
		 */
		public void addEmptyValue(int row, int col) {
			if (this.items.getValue(row, col) == null) {
				DynamicListItem value = new DynamicListItem();
				this.items.putValue(row, col, value);
				
				fireTableRowsUpdated(row, row);
			}
		}
		
		/**
		 * Reuses any item already in the cell, a blank placeholder included, and overwrites every
		 * attribute; a null value turns the cell into a separator with no tooltip.
		 */
		public void addValue(
			int row,
			int col,
			String value,
			String toolTip,
			boolean isBold,
			boolean isItalic,
			boolean isLight,
			boolean isDragable,
			Color background,
			Color foreground
		) {
			DynamicListItem newValue = this.items.getValue(row, col);
			if (newValue == null) {
				newValue = new DynamicListItem();
				this.items.putValue(row, col, newValue);
			}
			if (value != null) {
				newValue.setValue(value);
				newValue.setIsSeparator(false);
				newValue.setToolTip(toolTip);
			} else {
				newValue.setValue(null);
				newValue.setIsSeparator(true);
				newValue.setToolTip(null);
			}
			newValue.setIsBold(isBold);
			newValue.setIsItalic(isItalic);
			newValue.setIsLightForeground(isLight);
			newValue.setIsDragable(isDragable);
			newValue.setBackground(background);
			newValue.setForeground(foreground);
			
			fireTableRowsUpdated(row, row);
		}

		/**
		 * Clears everything first, so rows and cells missing from the lists become empty and are
		 * requested again when painted. Ids are applied before elements, and both create row
		 * records on demand.
		 */
		public void set(int numberOfRows, ArrayList<DynamicListRow> rows, ArrayList<DynamicListElement> elements) {
			this.items.clear();
			this.numberOfRows = numberOfRows;

			for (DynamicListRow row : rows) {
				this.items.putId(row.row, row.id, row.enabled);
			}
			
			for (DynamicListElement element : elements) {
				DynamicListItem value = this.items.getValue(element.row, element.col);
				if (value == null) {
					value = new DynamicListItem();
					this.items.putValue(element.row, element.col, value);
				}
				
				if (element.value != null) {
					value.setValue(element.value);
					value.setIsSeparator(false);
					value.setToolTip(element.toolTip);
				} else {
					value.setValue(null);
					value.setIsSeparator(true);
					value.setToolTip(null);
				}
				value.setIsBold(element.bold);
				value.setIsItalic(element.italic);
				value.setIsLightForeground(element.light);
				value.setIsDragable(element.dragable);
				value.setBackground(element.background);
				value.setForeground(element.foreground);
			}

			fireTableDataChanged();
		}

		public int getRowCount() {
			return this.numberOfRows;
		}

		public int getColumnCount() {
			return this.numberOfCols;
		}

		/**
		 * Every read by the table also asks the list to request missing data; getItemAt reads
		 * without that side effect and is what requestUpdate uses.
		 */
		public Object getValueAt(int row, int column) {
			DynamicListItem value = getItemAt(row, column);
			this.parent.requestUpdate(row, column);
			return value;
		}

		public DynamicListItem getItemAt(int row, int column) {
			return this.items.getValue(row, column);
		}

		/**
		 * Unlike set, this stores nothing new: all rows become empty.
		 */
		public void clearRows(int numberOfRows) {
			this.items.clear();
			this.numberOfRows = numberOfRows;
			fireTableDataChanged();
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}
		
		/**
		 * Rows without a record count as enabled.
		 */
		public boolean isRowEnabled(int row) {
			return this.items.isEnaled(row);
		}
	}
	
	/**
	 * Record for one row: id, enabled flag (true by default), color index (0 by default), and one
	 * item slot per column, null until filled.
	 */
	protected class DynamicListMapValue {
		private Object id;
		private boolean enabled;
		private int colorIndex;
		private DynamicListItem[] values;
		
		public DynamicListMapValue(int cols) {
			this.id = null;
			this.enabled = true;
			this.colorIndex = 0;
			this.values = new DynamicListItem[cols];
		}
		
		/**
		 * After free, values is null, so the record must not be read again.
		 */
		public void free() {
			for (int col = 0; col < this.values.length; col++) {
				if (this.values[col] != null) {
					this.values[col].free();
					this.values[col] = null;
				}
			}
			
			this.values = null;
		}

		public Object getId() {
			return this.id;
		}
		
		public void setId(Object id) {
			this.id = id;
		}
		
		public boolean isEnabled() {
			return this.enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public int getColorIndex() {
			return this.colorIndex;
		}
		
		public void setColorIndex(int colorIndex) {
			this.colorIndex = colorIndex;
		}
		
		public DynamicListItem getValue(int col) {
			return this.values[col];
		}
		
		public void setValue(int col, DynamicListItem value) {
			this.values[col] = value;
		}
		
		/**
		 * Lists the id, then X for each filled column and a space for each empty one.
		 */
		public String toString() {
			String str = "ID:" + this.id;
			for (int i = 0; i < this.values.length; i++) {
				str += "," + i + ":" + (this.values[i] != null ? "X" : " ");
			}
			return str;
		}
	}
	
	/**
	 * Sparse row storage keyed by row index. The put methods create a row on its first write, and
	 * the getters return defaults (null id, enabled, color 0, null item) for rows never written.
	 */
	protected class DynamicListMap {
		private AtomicInteger maxRows;
		private final int cols;
		private final HashMap<Integer, DynamicListMapValue> map;
		
		public DynamicListMap(int cols) {
			this.cols = cols;
			this.map = new HashMap<Integer, DynamicListMapValue>();
		}
		
		/**
		 * Frees every row record before handing the map to DynamicUtilities.free.
		 */
		public void free() {
			for (DynamicListMapValue value : this.map.values()) {
				value.free();
			}
			DynamicUtilities.free(this.map);
		}
		
		public void updateMaxRows(int maxRow) {
			if (this.maxRows.get() != 0 && maxRow != 0 && maxRow > this.maxRows.get()) {
				this.maxRows.set(maxRow);
			}
		}
		
		public int getMaxRows() {
			return this.maxRows.get();
		}
		
		private DynamicListMapValue add(int row) {
			DynamicListMapValue value = new DynamicListMapValue(this.cols);
			this.map.put(row, value);
			return value;
		}

		public Object getId(int row) {
			DynamicListMapValue value = this.map.get(row);
			if (value != null) {
				return value.getId();
			}
			return null;
		}
		
		public boolean isEnaled(int row) {
			DynamicListMapValue value = this.map.get(row);
			if (value != null) {
				return value.isEnabled();
			}
			return true;
		}

		public void putId(int row, Object id, boolean enabled) {
			DynamicListMapValue value = this.map.get(row);
			if (value == null) {
				value = add(row);
			}
			value.setId(id);
			value.setEnabled(enabled);
		}
		
		public int getColorIndex(int row) {
			DynamicListMapValue value = this.map.get(row);
			if (value != null) {
				return value.getColorIndex();
			}
			return 0;
		}
		
		public void putColor(int row, int colorIndex) {
			DynamicListMapValue value = this.map.get(row);
			if (value == null) {
				value = add(row);
			}
			value.setColorIndex(colorIndex);
		}

		public DynamicListItem getValue(int row, int col) {
			DynamicListMapValue value = this.map.get(row);
			if (value != null) {
				return value.getValue(col);
			}
			return null;
		}

		public void putValue(int row, int col, DynamicListItem newValue) {
			DynamicListMapValue value = this.map.get(row);
			if (value == null) {
				value = add(row);
			}
			value.setValue(col, newValue);
		}

		/**
		 * Drops the row records without freeing their items.
		 */
		public void clear() {
			this.map.clear();
		}
	}

	/**
	 * One opaque label reused for every cell. Each call sets background, foreground, alignment,
	 * font and text again, but the tooltip is left as it was for cells with no text.
	 */
	protected class DynamicListCellRenderer extends JLabel implements TableCellRenderer {
		private static final long serialVersionUID = -5811826358817597939L;
		private DynamicList parent;
		private final Color altBackground;
		private final Font plainFont;
		private final Font boldFont;
		private final Font italicFont;
		private final Font boldItalicFont;
		private DynamicListSeparator dynamicListSeparator;

		public DynamicListCellRenderer(DynamicList parent, Color altBackground, int insets) {
			this.parent = parent;
			this.altBackground = altBackground;
			setOpaque(true);

			// The fonts below derive from the label's font as it stands after this call.
			DynamicUtilities.resizeComponent(fontSize, this.parent.lafInformer, this, this.parent);

			// Create the fonts
			this.plainFont = getFont();
			this.boldFont = this.plainFont.deriveFont(Font.BOLD);
			this.italicFont = this.plainFont.deriveFont(Font.ITALIC);
			this.boldItalicFont = this.plainFont.deriveFont(Font.BOLD | Font.ITALIC);
			setBorder(BorderFactory.createEmptyBorder(0, insets, 0, insets));

			// Create the separator
			Color background = this.parent.getBackground();
			// JSeparator's default foreground is the line color, replaced by the list foreground
			// when it is missing or equal to the background, where the line would not show.
			Color foreground = new JSeparator().getForeground();
			if (foreground == null || foreground.equals(background)) {
				foreground = this.parent.getForeground();
			}
			// The separator line is 1 pixel high.
			this.dynamicListSeparator = new DynamicListSeparator(background, this.altBackground, this.parent.selectionBackground, foreground, 1);
		}
		
		public void free() {
			this.parent = null;
			this.dynamicListSeparator.free();
			this.dynamicListSeparator = null;
		}
		
		/**
		 * Sets visibleRow to -1 for the duration so rendering the prototype does not use up the
		 * pending initial scroll, then restores it. The result is the shared renderer or
		 * separator, so read its size before the next render.
		 */
		public Component getPrototypeValue(Object value, int column) {
			int visibleRow = this.parent.visibleRow;
			this.parent.visibleRow = -1;
			Component component = getTableCellRendererComponent(this.parent, new DynamicListItem(value != null ? value.toString() : ""), false, false, 0, column);
			this.parent.visibleRow = visibleRow;
			return component;
		}

		// Create a selected color that does not change the color of the text
		private Color createSelectedBackground(Color selectionBackground, Color backgroundColor, Color selectionForeground) {
			// A colored cell background keeps its hue and takes saturation and brightness from the
			// selection background; a gray one (saturation 0) has its brightness inverted, e.g.
			// white 1.0 becomes 0.0.
			float[] backgroundHSB = Color.RGBtoHSB(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), null);
			float hue = 0;
			float saturation = 0;
			float brightness = 0;
			if (backgroundHSB[1] > 0.0) {
				// For black the hue changes if the saturation is increased
				float[] selectionHSB = Color.RGBtoHSB(selectionBackground.getRed(), selectionBackground.getGreen(),
						selectionBackground.getBlue(), null);
				hue = backgroundHSB[0];
				saturation = selectionHSB[1];
				brightness = selectionHSB[2];
			} else {
				hue = backgroundHSB[0];
				saturation = backgroundHSB[1];
				brightness = 1.0f - backgroundHSB[2];
			}
			
			float[] foregroundHSB = Color.RGBtoHSB(selectionForeground.getRed(), selectionForeground.getGreen(),
					selectionForeground.getBlue(), null);
			// Brightness is then kept away from the text: a bright foreground caps it at 0.6 times
			// the text brightness (white 1.0 caps at 0.6), and a dark one raises it to at least
			// text brightness / 0.6 (0.3 gives 0.5). The result is opaque.
			if (foregroundHSB[2] >= 0.5) {
				float newBrightness = foregroundHSB[2] * 0.6f;
				if (brightness > newBrightness) {
					brightness = newBrightness;
				}
			} else {
				float newBrightness = foregroundHSB[2] / 0.6f;
				if (brightness < newBrightness) {
					brightness = newBrightness;
				}
			}
			
			return new Color(Color.HSBtoRGB(hue, saturation, brightness));
		}
		
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
		) {
			// Only the first render with a pending row schedules the scroll; resetting visibleRow
			// to -1 at once keeps later cells from scheduling more.
			if (parent.visibleRow != -1) {
				// Scroll after the data has been drawn
				final int visibleRow = parent.visibleRow;
				parent.visibleRow = -1;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						parent.scrollToRow(visibleRow);
					}
				});
			}
			
			// The message cell uses the list background, light italic text and no tooltip.
			if (parent.hasInfoMessage() && row == 0 && column == 0) {
				setBackground(parent.getBackground());
				setForeground(parent.getLightForeground());
				setFont(this.italicFont);
				setText(parent.getInfoMessage());
				setToolTipText(null);
				return this;
			}

			DynamicListItem dynamicListItem = null;
			if (value instanceof DynamicListItem) {
				dynamicListItem = (DynamicListItem) value;
			}

			if (dynamicListItem != null && dynamicListItem.isSeparator()) {
				// Odd rows use the alternate color when one was given, as normal cells do.
				boolean selectedRowColor = (this.altBackground != null && row % 2 == 1);
				this.dynamicListSeparator.update(selectedRowColor, isSelected, 0, 0);
				return this.dynamicListSeparator;
			}

			// A selected cell with its own background gets a derived selection color that keeps
			// the cell's hue; other selected cells use the plain selection background.
			if (isSelected) {
				Color selectionForeground = parent.selectionForeground;
				setForeground(selectionForeground);
				if (dynamicListItem != null && dynamicListItem.getBackground() != null) {
					Color backgroundColor = dynamicListItem.getBackground();
					Color color = createSelectedBackground(parent.selectionBackground, backgroundColor, selectionForeground);
					setBackground(color);
				} else {
					setBackground(parent.selectionBackground);
				}
			} else {
				// Unselected cells use the alternate color on odd rows ahead of the cell's own
				// background. Foreground priority is the light flag, then the cell's foreground,
				// then the list's, and a disabled list or row overrides all three with the
				// disabled color.
				if (this.altBackground != null && row % 2 == 1) {
					setBackground(this.altBackground);
				} else if (dynamicListItem != null && dynamicListItem.getBackground() != null) {
					setBackground(dynamicListItem.getBackground());
				} else {
					setBackground(parent.getBackground());
				}
				boolean isRowEnabled = parent.isRowEnabled(row);
				if (parent.enabled && isRowEnabled) {
					if (dynamicListItem != null && dynamicListItem.isLightForeground()) {
						setForeground(parent.getLightForeground());
					} else if (dynamicListItem != null && dynamicListItem.getForeground() != null) {
						setForeground(dynamicListItem.getForeground());
					} else {
						setForeground(parent.getForeground());
					}
				} else {
					setForeground(parent.getDisabledForeground());
				}
			}
			setHorizontalAlignment(parent.getAlign(column));

			if (dynamicListItem != null && dynamicListItem.getValue() != null) {
				// A non-zero row color index replaces background and foreground with fade-table
				// entries, for selected cells too. Light cells use the light tables, and an index
				// the tables do not hold leaves the colors chosen above.
				int colorIndex = parent.dynamicListModel.getColorIndex(row);
				if (colorIndex != 0) {
                                    Color newBackground = null;
                                    if (dynamicListItem.isLightForeground()) {
                                            newBackground = parent.getFadeBackgroundLightColor(colorIndex);
                                    } else {
                                            newBackground = parent.getFadeBackgroundColor(colorIndex);
                                    }
                                    if (newBackground != null) {
                                            setBackground(newBackground);
                                    }

                                    Color newForeground = null;
                                    if (dynamicListItem.isLightForeground()) {
                                            newForeground = parent.getFadeForegroundLightColor(colorIndex);
                                    } else {
                                            newForeground = parent.getFadeForegroundColor(colorIndex);
                                    }
                                    if (newForeground != null) {
                                            setForeground(newForeground);
                                    }
                                }

				if (dynamicListItem.isBold() && dynamicListItem.isItalic()) {
					setFont(this.boldItalicFont);
				} else if (dynamicListItem.isBold()) {
					setFont(this.boldFont);
				} else if (dynamicListItem.isItalic()) {
					setFont(this.italicFont);
				} else {
					setFont(this.plainFont);
				}

				setText(dynamicListItem.getValue());

				// Tooltip priority: the cell's own tooltip, then the full text when it is wider
				// than the cell, then the list tooltip.
				try {
					int textSize = getPreferredSize().width;
					int cellSize = parent.getCellRect(row, column, false).width;
					if (dynamicListItem.getToolTip() != null) {
						setToolTipText(dynamicListItem.getToolTip());
					} else if (textSize > cellSize) {
						setToolTipText(dynamicListItem.getValue().toString());
					} else {
						setToolTipText(parent.toolTip);
					}
				} catch(Exception e) {
					// The cell rectangle can be null
				}
			} else {
				// Cells with no item, or only a blank placeholder, render as empty text in the
				// plain font.
				setFont(this.plainFont);
				setText("");
			}
			
			return this;
		}
	}
	
	/**
	 * Label that paints a horizontal bar, height pixels high, centered vertically and inset by
	 * left and right, over its background.
	 */
	protected class DynamicListSeparator extends JLabel {
		private static final long serialVersionUID = 1322760286650962183L;
		private final Color background;
		private final Color altBackground;
		private final Color selectedBackground;
		private final Color foreground;
		private final int height;
		private int left;
		private int right;
		
		public DynamicListSeparator(Color background, Color altBackground, Color selectedBackground, Color separator, int height) {
			this.background = background;
			this.altBackground = altBackground;
			this.selectedBackground = selectedBackground;
			this.foreground = separator;
			this.height = height;

			this.left = 0;
			this.right = 0;
			
			setOpaque(true);
		}
		
		public void free() {
			// Do nothing
		}

		/**
		 * Background priority is selected, then the alternate row color, then normal; negative
		 * insets count as 0.
		 */
		public void update(boolean selectedRowColor, boolean selected, int left, int right) {
			if (selected) {
				setBackground(this.selectedBackground);
			} else if (selectedRowColor) {
				setBackground(this.altBackground);
			} else {
				setBackground(this.background);
			}

			this.left = Math.max(0, left);
			this.right = Math.max(0, right);
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			Dimension dim = getSize();
			g.setColor(this.foreground);
			// For a 20-pixel-high cell and height 1, the bar is drawn at y (20 - 1) / 2 = 9.
			g.fillRect(this.left, (dim.height - this.height) / 2, dim.width - this.left - this.right, this.height);
		}
	}
	
	/**
	 * Synchronized holder for the pending range [firstVisibleRow, lastVisibleRow) and a changed
	 * visible-row count. visibleRows is non-zero only after a count that differs from the last one
	 * reported, and get clears it, so listeners see each change once. Example: built with 10, set
	 * with 12 stores 12 and makes it the new default; the next get returns 12, and a later set
	 * with 12 stores 0. A default of 0 always stores 0.
	 */
	private static class VisibleRows {
		private int firstVisibleRow = -2;
		private int lastVisibleRow = -2;
		private int defaultVisibleRows;
		private int visibleRows;
		
		public VisibleRows(int defaultVisibleRows) {
			this.defaultVisibleRows = defaultVisibleRows;
			this.visibleRows = 0;
		}
		
		public synchronized void set(int firstVisibleRow, int lastVisibleRow, int visibleRows) {
			this.firstVisibleRow = firstVisibleRow;
			this.lastVisibleRow = lastVisibleRow;
			if (this.defaultVisibleRows == 0 || visibleRows == this.defaultVisibleRows) {
				this.visibleRows = 0;
			} else {
				this.defaultVisibleRows = visibleRows;
				this.visibleRows = visibleRows;
			}
		}
		
		public synchronized List<Integer> get() {
			LinkedList<Integer> list = new LinkedList<Integer>();
			list.add(this.firstVisibleRow);
			list.add(this.lastVisibleRow);
			list.add(this.visibleRows);
			if (this.visibleRows != 0) {
				this.visibleRows = 0;
			}
			return list;
		}
		
		/**
		 * Reads the range without clearing the count; requestUpdate uses it to test whether a row
		 * is already pending.
		 */
		private synchronized List<Integer> peek() {
			return Arrays.asList(this.firstVisibleRow, this.lastVisibleRow, this.visibleRows);
		}
	}
}
