/*
 * Shows XML-defined rows split between a drop-down and a list: choosing an unselected row in the
 * drop-down moves it into the list, and the remove button moves the selected list row back. Each
 * row's selected flag and sort order on PopupListRow are the shared state, and regenerate rebuilds
 * both widgets from them after every change. List positions map to rows through getListItems,
 * which must keep the same order addListItems used. When sorting is on, rows can be reordered by
 * dragging within this list. Changes fire submit events whose XML is taken from the recorded
 * selectedRow.
 */
package se.jaldenex.dynamic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * Acts as its own list listener, drag initializer, group modification listener, and action
 * listener for the popup and remove button.
 */
public class DynamicPopupListComponent extends DynamicAbstractComponent implements DynamicListViewListener,
        DynamicListViewDragInitializer, DynamicGroupModificationListener, ActionListener {

    private static final String TAG_NAME = "popuplist";
    private static final String ROW_TAG_NAME = "row";
    private static final String COLUMNS_TAG_NAME = "cols";
    private static final String DEFAULT_COLUMN_SEPARATOR = ": ";

    private DynamicListView list;
    private DynamicPopup popup;
    private JButton remove;
    private DynamicSubmit submit;
    private JPanel main;

    /**
     * Every parsed row in document order, so a row's index is also its position here;
     * actionPerformed and the remove handler rely on this to look rows up with rows.get(id).
     */
    private final ArrayList<PopupListRow> rows;
    /**
     * Row recorded by the submit helpers just before they fire an event; getEventXML reports it
     * and a drop re-selects it after rebuilding.
     */
    private PopupListRow selectedRow;

    private final String columnSeparator;
    private String title;
    private final int numberOfColumns;

    private boolean enabled;
    private final boolean isSorted;

    /**
     * Result of registering in the XML-named groups; only when true does handleModified notify the
     * root of changes.
     */
    private final boolean sendModificationEvent;
    private final boolean submitMarked;
    private final boolean submitModified;
    private final boolean submitReordered;

    /**
     * Parses rows and settings from the node, builds the popup, list and remove button, and lays
     * them out as a top bar above the list; the listener and widget setup order matters because
     * regenerate and setEnabledRemoveButton need popup, list and remove to exist.
     */
    private DynamicPopupListComponent(DynamicComponent parentComponent, Object submitParent, XMLNode node,
            DynamicPopupListComponent oldComponent) {
        super(parentComponent, submitParent, node);

        this.selectedRow = null;

        this.sendModificationEvent = getDynamicRootComponent().addToGroups(node, this);

        this.submit = getDynamicRootComponent().getSubmit(node, this, null);

        this.enabled = getDynamicRootComponent().getEnabled(node, this);

        this.columnSeparator = DynamicUtilities.getColumnSeparator(node, DEFAULT_COLUMN_SEPARATOR);

        this.submitMarked = DynamicUtilities.submitMarked(node, true);
        this.submitModified = DynamicUtilities.submitModified(node, true);
        this.submitReordered = DynamicUtilities.submitReordered(node, false);

        this.isSorted = DynamicUtilities.isSorted(node, false);

        // Spacing values are clamped so a negative attribute cannot give the spacer panels a
        // negative size.
        final int verticalSpace = Math.max(0, DynamicUtilities.getVerticalSpacing(node, 3));
        final int horizontalSpace = Math.max(0, DynamicUtilities.getHorizontalSpacing(node, 3));

        this.title = DynamicUtilities.getTitle(node, "");
        final int visibleWhenExpanded = DynamicUtilities.getVisibleRows(node, -1);

        final int fontSize = DynamicUtilities.getFontSize(node);

        // At least one column is always created, even when the attribute is missing or zero.
        this.numberOfColumns = Math.max(1, DynamicUtilities.getCols(node, 0));

        final XMLNode colsNode = node.findChild(COLUMNS_TAG_NAME);

        // Rows.
        this.rows = new ArrayList<PopupListRow>();
        int index = 0;
        // Children other than the cols element become rows; the counter only advances for rows, so
        // the cols element leaves no gap in the indices.
        for (final XMLNode rowNode : node.getChildren()) {
            if (!COLUMNS_TAG_NAME.equals(rowNode.getName())) {
                this.rows.add(new PopupListRow(index, rowNode));
                index++;
            }
        }

        // Passed to the popup as a row count and separate from the rows field; the local name
        // hides the field within the rest of the constructor.
        final int rows = DynamicUtilities.getRows(node, 0);

        final ArrayList<PopupListRow> listRowsToShow1 = new ArrayList<PopupListRow>();
        final ArrayList<PopupListRow> listRowsSelected = new ArrayList<PopupListRow>();
        getItems(listRowsToShow1, listRowsSelected);

        // Only unselected rows go into the popup; selected rows go to the list below.
        this.popup = new DynamicPopup(getPopupItems(listRowsToShow1), rows, false);
        DynamicUtilities.resizeComponent(fontSize, getDynamicRootComponent(), this.popup);
        setEnabledPopup();

        // A width of 1 lets the grid bag layout decide the width through horizontal fill, while
        // the height stays at the popup's preferred height.
        final Dimension popupSize = new Dimension(1, this.popup.getPreferredSize().height);
        this.popup.setMinimumSize(popupSize);
        this.popup.setPreferredSize(popupSize);
        this.popup.setMaximumSize(popupSize);

        this.popup.addActionListener(this);

        // List.
        this.list = new DynamicListView(getDynamicRootComponent(), this, this, getDynamicRootComponent()
                .getBorderLineColor(), null, 1,
                0, listRowsSelected.size(), this.numberOfColumns,
                visibleWhenExpanded, 0, fontSize, true, false, false, false, null);

        // Each column takes its width from the matching child of the cols element, or 0 when there
        // is none; the last column is flagged so the list can treat it differently.
        for (int c = 0; c < this.numberOfColumns; c++) {
            XMLNode colNode = null;
            if (colsNode != null) {
                colNode = colsNode.getChild(c);
            }

            final int width = (colNode != null) ? DynamicUtilities.getWidth(colNode, 0) : 0;
            final int align = DynamicUtilities.getAlign(colNode, 2, 0, 4, 2);
            this.list.addColumn(c, c == this.numberOfColumns - 1, width, align);
        }

        // The model is updated after all columns are added and before the rows are filled in.
        this.list.updateModel();
        addListItems(listRowsSelected);

        // Remove.
        final ImageIcon imageSource = getDynamicRootComponent().getButtonImage(1);
        final ImageIcon imageDisabledSource = getDynamicRootComponent().getButtonDisabledImage(1);
        // Uses the root's button image when one is configured, otherwise a plain text button.
        if (imageSource != null) {
            this.remove = new DynamicElementImageButton(imageSource, imageDisabledSource);
        } else {
            this.remove = new DynamicElementButton(" - ", false);
        }
        this.remove.addActionListener(this);

        // An index attribute names a row to select at start; regenerate rebuilds the widgets and
        // highlights that row if it is in the list.
        final int startSelectId = DynamicUtilities.getIndex(node, -1);
        if (startSelectId != -1) {
            regenerate(startSelectId);
        }
        setEnabledRemoveButton();

        // Main.
        final Color bg = getDynamicRootComponent().getBackgroundColor();

        final JPanel sub = new JPanel();
        sub.setOpaque(bg != null);
        if (bg != null) {
            sub.setBackground(bg);
        }

        final GridBagLayout gbl = new GridBagLayout();
        final GridBagConstraints gbc = new GridBagConstraints();
        sub.setLayout(gbl);

        // The popup takes all extra width (weightx 1); the spacer and remove button keep their
        // natural size.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(this.popup, gbc);
        sub.add(this.popup);

        // Spacing panel for horizontal space.
        final JPanel spacing1 = new JPanel();
        spacing1.setOpaque(bg != null);
        if (bg != null) {
            spacing1.setBackground(bg);
        }

        final Dimension hSize = new Dimension(horizontalSpace, 1);
        spacing1.setMinimumSize(hSize);
        spacing1.setPreferredSize(hSize);
        spacing1.setMaximumSize(hSize);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(spacing1, gbc);
        sub.add(spacing1);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(this.remove, gbc);
        sub.add(this.remove);

        // Spacing panel for vertical space.
        final JPanel spacing2 = new JPanel();
        spacing2.setOpaque(bg != null);
        if (bg != null) {
            spacing2.setBackground(bg);
        }
        final Dimension vSize = new Dimension(1, verticalSpace);
        spacing2.setMinimumSize(vSize);
        spacing2.setPreferredSize(vSize);
        spacing2.setMaximumSize(vSize);

        final JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(bg != null);
        if (bg != null) {
            top.setBackground(bg);
        }

        top.add(sub, BorderLayout.CENTER);
        top.add(spacing2, BorderLayout.SOUTH);

        // The top bar goes north and the list takes the remaining center space.
        this.main = new JPanel(new BorderLayout());
        this.main.setOpaque(bg != null);
        if (bg != null) {
            this.main.setBackground(bg);
        }
        this.main.add(top, BorderLayout.NORTH);
        this.main.add(this.list, BorderLayout.CENTER);

        setComponent(this.main);
        setEnabledList();
        // Update sending is switched on only after the rows, columns and enabled state have been
        // set up.
        this.list.setSendUpdate(true);
    }

    @Override
    public void free() {
        super.free();
    }

    /**
     * Builds the popup entries: a title entry with no id first, then a separator when any rows are
     * available, then one entry per row whose id is the row index. Example: two unselected rows
     * give four entries.
     */
    private ArrayList<DynamicPopupItem> getPopupItems(ArrayList<PopupListRow> listItems) {
        final ArrayList<DynamicPopupItem> popupListItems = new ArrayList<DynamicPopupItem>(listItems.size());

        popupListItems.add(new DynamicPopupDefaultItem(null, this.title, true));
        if (listItems.size() != 0) {
            popupListItems.add(new DynamicPopupDefaultItem());
        }
        for (final PopupListRow row : listItems) {
            popupListItems
                    .add(new DynamicPopupDefaultItem(Integer.valueOf(row.getIndex()), row.getTitle(this.columnSeparator), false));
        }

        return popupListItems;
    }

    /**
     * Fills list rows in order, tagging each with its row index as id so the remove handler can
     * map a list row back to rows; non-removable rows are passed with the opposite flag.
     */
    private void addListItems(ArrayList<PopupListRow> listItems) {
        int rowIndex = 0;
        for (final PopupListRow row : listItems) {
            this.list.addRowId(rowIndex, row.getIndex(), true);

            final boolean removable = row.isRemovable();
            for (int i = 0; i < this.numberOfColumns; i++) {
                this.list.addValue(rowIndex, i, row.getTitle(i), null, false, !removable, false, true, null, null);
            }
            rowIndex++;
        }
    }

    /**
     * Splits rows by selected flag; popup rows stay in document order and only the list rows are
     * sorted, by sort order and then index.
     */
    private void getItems(ArrayList<PopupListRow> listRowsToShow, ArrayList<PopupListRow> listRowsSelected) {
        for (final PopupListRow row : this.rows) {
            if (row.isSelected()) {
                listRowsSelected.add(row);
            } else {
                listRowsToShow.add(row);
            }
        }

        // Sort list rows.
        Collections.sort(listRowsSelected);
    }

    /**
     * Returns the selected rows in the same order addListItems used, so position i here matches
     * list row i.
     */
    private void getListItems(ArrayList<PopupListRow> listItems) {
        for (final PopupListRow row : this.rows) {
            if (row.isSelected()) {
                listItems.add(row);
            }
        }

        Collections.sort(listItems);
    }

    /**
     * Rebuilds the popup and list from the current row state, then highlights the list row whose
     * row index equals selectedIndex; pass -1 to skip highlighting.
     */
    private void regenerate(int selectedIndex) {
        final ArrayList<PopupListRow> listRowsToShow1 = new ArrayList<PopupListRow>();
        final ArrayList<PopupListRow> listRowsSelected = new ArrayList<PopupListRow>();
        getItems(listRowsToShow1, listRowsSelected);

        this.popup.removeAllPopupItems();
        this.popup.addPopupItems(getPopupItems(listRowsToShow1));
        setEnabledPopup();

        this.list.clearRows(listRowsSelected.size());
        addListItems(listRowsSelected);

        // Set selected index.
        if (selectedIndex >= 0) {
            // Finds the list position of the wanted row; if it is not in the list, listIndex ends
            // at the list size and the range check below skips it. Example: list indices [4, 1, 7]
            // with selectedIndex 7 give listIndex 2.
            int listIndex = 0;
            for (final PopupListRow row : listRowsSelected) {
                if (row.getIndex() == selectedIndex) {
                    break;
                }
                listIndex++;
            }

            if (listIndex < this.list.getRowCount()) {
                this.list.addVisibleSelectionRow(listIndex);
                this.list.scrollToRow(listIndex);
            }
        }
    }

    /**
     * Renumbers the selected rows 0, 1, 2, … in their current sorted order to close gaps; does
     * nothing when sorting is off. Example: orders 0, 1, MAX_VALUE after an add become 0, 1, 2.
     */
    private void updateSortOrder() {
        if (this.isSorted) {
            final ArrayList<PopupListRow> selectedRows = new ArrayList<PopupListRow>();
            for (final PopupListRow row : this.rows) {
                if (row.isSelected()) {
                    selectedRows.add(row);
                }
            }
            Collections.sort(selectedRows);

            int sortOrder = 0;
            for (final PopupListRow row : selectedRows) {
                row.setSortOrder(sortOrder++);
            }
        }
    }

    /**
     * The remove button is enabled only when the component is enabled, a list row is selected, and
     * the matching row is removable.
     */
    private void setEnabledRemoveButton() {
        boolean enable = false;
        final int selectedRow = this.list.getSelectedRow();
        if (this.enabled && selectedRow != -1) {
            final ArrayList<PopupListRow> listItems = new ArrayList<PopupListRow>();
            getListItems(listItems);
            if (selectedRow >= 0 && selectedRow < listItems.size()) {
                final PopupListRow listItem = listItems.get(selectedRow);
                if (listItem != null && listItem.isRemovable()) {
                    enable = true;
                }
            }
        }
        this.remove.setEnabled(enable);
    }

    /**
     * More than two entries means at least one row besides the title and separator. Example: one
     * available row gives three entries and enables it; none gives just the title and disables it.
     */
    private void setEnabledPopup() {
        this.popup.setEnabled(this.enabled && this.popup.getPopupItemCount() > 2);
    }

    private void setEnabledList() {
        this.list.setEnabled(this.enabled);
    }

    /**
     * Notifies the root only when group registration asked for modification events.
     */
    private void handleModified() {
        if (this.sendModificationEvent) {
            getDynamicRootComponent().modificationOccurred(this);
        }
    }

    /**
     * The submit helpers record the row for getEventXML before firing, and return false when no
     * submit is configured or its flag is off, so callers can fall back to another event.
     */
    private boolean submitMarkedEvent(PopupListRow selectedRow) {
        if (this.submit != null && this.submitMarked) {
            this.selectedRow = selectedRow;
            if (this.selectedRow != null) {
                getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.SELECT, this.submit, null);
            } else {
                getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.UNSELECT, this.submit, null);
            }
            return true;
        }
        return false;
    }

    private boolean submitModifiedEvent(boolean add, PopupListRow selectedRow) {
        if (this.submit != null && this.submitModified) {
            this.selectedRow = selectedRow;
            getDynamicRootComponent().dynamicEventOccurred(this, null,
                    add ? DynamicEvent.ADD : DynamicEvent.REMOVE, this.submit, null);
            return true;
        }
        return false;
    }

    private boolean submitReorderEvent(PopupListRow selectedRow) {
        if (this.submit != null && this.submitReordered) {
            this.selectedRow = selectedRow;
            getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.REORDER, this.submit, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean listAllowEvent() {
        return true;
    }

    @Override
    public boolean listAutoSelect() {
        return true;
    }

    @Override
    public boolean listAutoDoubleSelect() {
        return true;
    }

    @Override
    public boolean listAutoRightSelect() {
        return true;
    }

    @Override
    public boolean listAutoDeselect() {
        return false;
    }

    /**
     * The clicked list position is mapped to a row through getListItems, which keeps the same
     * order as the list.
     */
    @Override
    public void listRowClicked(DynamicListView sourceList, TimeEditModifier modifiers, int selectedRow) {
        setEnabledRemoveButton();

        final ArrayList<PopupListRow> selectedRows = new ArrayList<PopupListRow>();
        getListItems(selectedRows);
        final PopupListRow selected = selectedRows.get(selectedRow);
        submitMarkedEvent(selected);
    }

    @Override
    public void listBelowPaneRowClicked(DynamicListView sourceList, TimeEditModifier modifiers) {
    }

    @Override
    public void listUpdateRows(DynamicListView sourceList, int fromRow, int toRow, int direction) {
    }

    /**
     * Moves a dragged row by swapping the sort orders of source and destination, then renumbers
     * and rebuilds. Example: orders A0, B1, C2 with A dropped on C give C, B, A. Any parse or
     * index error drops the event silently.
     */
    @Override
    public void listRowDropped(DynamicListView sourceList, TimeEditModifier modifiers, XMLNode dropXML, int dropIndex) {
        try {
            // The source position is read back from the drag XML built by listGetDragXML.
            final int sourceIndex = Integer.parseInt(dropXML.getFirstChild().getAttribute("index"));
            final ArrayList<PopupListRow> listItems = new ArrayList<PopupListRow>();
            getListItems(listItems);
            final PopupListRow sourceRow = listItems.get(sourceIndex);
            final PopupListRow destinationRow = listItems.get(dropIndex);
            final int tmpSortOrder = sourceRow.getSortOrder();
            sourceRow.setSortOrder(destinationRow.getSortOrder());
            destinationRow.setSortOrder(tmpSortOrder);
            updateSortOrder();
            // Re-highlights the row recorded by the last event, if any, after the rebuild.
            if (this.selectedRow != null) {
                regenerate(this.selectedRow.getIndex());
            } else {
                regenerate(-1);
            }
            setEnabledRemoveButton();

            handleModified();
            submitReorderEvent(destinationRow);
        } catch (final Exception e) {
            // Do nothing.
        }
    }

    /**
     * Any modification in a group this component joined enables it, then refreshes the popup,
     * remove button and list states.
     */
    @Override
    public void modificationOccurred(DynamicComponent component, Object submitParent) {
        this.enabled = true;
        setEnabledPopup();
        setEnabledRemoveButton();
        setEnabledList();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Popup choice: move the chosen row into the list. Remove button: move the selected list
        // row back to the popup.
        if (e.getSource() == this.popup) {
            final DynamicPopupDefaultItem item = (DynamicPopupDefaultItem) this.popup.getSelectedPopupItem();
            Integer index = null;
            if (item != null) {
                // Only row entries carry an id; the title entry has none, so choosing it leaves
                // index null.
                index = (Integer) item.getId();
            }
            if (index != null) {
                final int selectedIndex = index.intValue();
                final PopupListRow row = this.rows.get(selectedIndex);
                // With sorting on, MAX_VALUE puts the new row last, and updateSortOrder then gives
                // it the next free number; without sorting it gets order 0.
                if (this.isSorted) {
                    row.setSelected(true, Integer.MAX_VALUE);
                    updateSortOrder();
                } else {
                    row.setSelected(true);
                }

                regenerate(selectedIndex);

                // Resets the popup to its first entry, the title, so it shows the title again
                // after a choice.
                if (this.popup.getPopupItemCount() != 0) {
                    this.popup.setSelectedIndex(0);
                }

                setEnabledRemoveButton();

                handleModified();
                // Sends ADD when modification events are configured, otherwise falls back to a
                // SELECT of the added row.
                if (!submitModifiedEvent(true, row)) {
                    final int selected = selectedIndex;
                    submitMarkedEvent(this.rows.get(selected));
                }
            } else {
                if (this.popup.getPopupItemCount() != 0) {
                    this.popup.setSelectedIndex(0);
                }

                setEnabledRemoveButton();
            }
        } else if (e.getSource() == this.remove) {
            final int selectedRowIndex = this.list.getSelectedRow();
            if (selectedRowIndex != -1) {
                // The list row id is the row index set by addListItems.
                final Object rowId = this.list.getRowId(selectedRowIndex);
                if (rowId != null) {
                    final int id = ((Integer) rowId).intValue();
                    final PopupListRow row = this.rows.get(id);
                    row.setSelected(false);
                    updateSortOrder();

                    // Get next selected row index.
                    int selectedIndex = -1;
                    try {
                        selectedIndex = ((Integer) this.list.getRowId(selectedRowIndex + 1)).intValue();
                    } catch (final Exception ex) {
                        // Do nothing.
                    }

                    regenerate(selectedIndex);

                    setEnabledRemoveButton();

                    handleModified();
                    // Sends REMOVE when configured; otherwise selects the next row, or sends
                    // UNSELECT when there was none.
                    if (!submitModifiedEvent(false, row)) {
                        final int selected = selectedIndex;
                        if (selected != -1) {
                            submitMarkedEvent(this.rows.get(selected));
                        } else {
                            submitMarkedEvent(null);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean focusComponent() {
        return false;
    }

    @Override
    public void clearFocus() {
    }

    @Override
    public boolean drawTopSeparator(Object submitParent, DynamicComponent childComponent) {
        return true;
    }

    @Override
    public boolean isSubmitParent(Object submitParent) {
        return false;
    }

    /**
     * The event XML holds one row element with the recorded row's index, or an empty row element
     * when none is recorded.
     */
    @Override
    public XMLNode getEventXML(Object submitParent, DynamicEvent event) {
        final XMLNode eventXML = createNewXML();
        if (this.selectedRow != null) {
            eventXML.addChild(this.selectedRow.toXML());
        } else {
            eventXML.addChild(new XMLNode(ROW_TAG_NAME));
        }
        return eventXML;
    }

    /**
     * Returns null unless this component belongs to the filter submit; otherwise gives the
     * selected list row's index plus one row element per list row, in list order.
     */
    @Override
    public XMLNode getComponentXML(DynamicSubmit filterSubmit, boolean isEventSubmitTarget) {
        if (filterSubmit.isMember(isEventSubmitTarget, this)) {
            final XMLNode xml = createNewXML();
            final int selectedRowIndex = this.list.getSelectedRow();
            if (selectedRowIndex != -1) {
                final ArrayList<PopupListRow> listItems = new ArrayList<PopupListRow>();
                getListItems(listItems);
                if (selectedRowIndex < listItems.size()) {
                    final PopupListRow row = listItems.get(selectedRowIndex);
                    DynamicUtilities.addIndex(xml, row.getIndex());
                }
            }

            final ArrayList<PopupListRow> listItems = new ArrayList<PopupListRow>();
            getListItems(listItems);
            for (final PopupListRow row : listItems) {
                xml.addChild(row.toXML());
            }
            return xml;
        }
        return null;
    }

    @Override
    public XMLNode getParentXML(Object submitParent, XMLNode filterNode) {
        return null;
    }

    @Override
    public boolean isEqualToNode(XMLNode node) {
        return isEqualTo(node);
    }

    /**
     * Applies new XML only when it matches this component, as decided by isEqualTo.
     */
    @Override
    public boolean update(XMLNode xml) {
        if (isEqualTo(xml)) {
            return updateComponent(xml);
        }
        return false;
    }

    /**
     * Rebuilds rows, popup and list from the new XML; the enabled state falls back to its current
     * value and the title is kept when the XML has none. Columns and the other constructor
     * settings are not re-read.
     */
    private boolean updateComponent(XMLNode xml) {
        this.enabled = getDynamicRootComponent().getEnabled(xml, this, this.enabled);

        final String title2 = DynamicUtilities.getTitle(xml, null);
        if (title2 != null) {
            this.title = title2;
        }

        // Rows.
        this.rows.clear();
        int index = 0;
        for (final XMLNode rowNode : xml.getChildren()) {
            if (!COLUMNS_TAG_NAME.equals(rowNode.getName())) {
                this.rows.add(new PopupListRow(index, rowNode));
                index++;
            }
        }

        final ArrayList<PopupListRow> listRowsToShow1 = new ArrayList<PopupListRow>();
        final ArrayList<PopupListRow> listRowsSelected = new ArrayList<PopupListRow>();
        getItems(listRowsToShow1, listRowsSelected);

        this.popup.removeAllPopupItems();
        this.popup.addPopupItems(getPopupItems(listRowsToShow1));

        this.list.clearRows(listRowsSelected.size());
        // Clears any old highlight before the new rows go in; a new index attribute re-highlights
        // below.
        this.list.clearVisibleSelection();
        addListItems(listRowsSelected);

        final int startSelectId = DynamicUtilities.getIndex(xml, -1);
        if (startSelectId != -1) {
            regenerate(startSelectId);
        }

        setEnabledPopup();
        setEnabledRemoveButton();
        setEnabledList();

        return true;
    }

    /**
     * Factory: returns null unless the node's tag is popuplist; the old component is passed on
     * only when it matches the node.
     */
    public static DynamicComponent getDynamicComponent(DynamicComponent parentComponent, Object submitParent,
            DynamicComponent oldComponent, XMLNode node) {

        if (!isEqualToTag(TAG_NAME, node)) {
            return null;
        }
        if (oldComponent == null || !oldComponent.isEqualToNode(node)) {
            oldComponent = null;
        }

        return new DynamicPopupListComponent(parentComponent, submitParent, node,
                (DynamicPopupListComponent) oldComponent);
    }

    @Override
    public boolean listAllowDrag() {
        return this.isSorted;
    }

    @Override
    public boolean listAllowDrop() {
        return this.isSorted;
    }

    /**
     * Drops are accepted only from a list with this component's id, and only when sorting is on.
     */
    @Override
    public boolean listAllowDrop(String listId) {
        if (getId().equals(listId)) {
            return this.isSorted;
        }
        return false;
    }

    @Override
    public boolean listExportAsDrag(DragAndDroppable dragAndDroppable,
            DragAndDropObject<XMLNode> dragAndDropObject, InputEvent event, int dragIndex, Point originPoint,
            DragAndDropDefaultImageView dragAndDropImageView) {
        return getDynamicRootComponent().exportAsDrag(dragAndDroppable, dragAndDropObject, event, dragIndex,
                originPoint, dragAndDropImageView);
    }

    /**
     * The drag XML is this component's element with one row child carrying the dragged list
     * position; listRowDropped reads it back.
     */
    @Override
    public XMLNode listGetDragXML(int dragIndex) {
        final XMLNode dragXML = createNewXML();
        if (dragIndex != -1) {
            DynamicUtilities.addIndex(dragXML.addChild(ROW_TAG_NAME), dragIndex);
        }
        return dragXML;
    }

    @Override
    public Color listGetListDragBackgroundColor() {
        return getDynamicRootComponent().getListDragBackgroundColor();
    }

    @Override
    public Color listGetListDragBorderColor() {
        return getDynamicRootComponent().getListDragBorderColor();
    }

    @Override
    public Color listGetListDragForegroundColor() {
        return getDynamicRootComponent().getListDragForegroundColor();
    }

    @Override
    public boolean listSetAsDragAndDroppable(DragAndDroppable dragAndDroppable) {
        return getDynamicRootComponent().setAsDragAndDroppable(dragAndDroppable);
    }

    // *****************************************************************************************************************
    // Sub classes.

    private class PopupListItem {

        private final String title;

        public PopupListItem(XMLNode node) {
            final String title = DynamicUtilities.getTitle(node);
            if (title != null) {
                this.title = title;
            } else {
                this.title = "";
            }
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * A row's selected state and sort order decide whether it shows in the popup or the list and
     * where; index is its fixed position in rows.
     */
    private class PopupListRow implements Comparable<PopupListRow> {

        private final int index;
        private ArrayList<PopupListItem> items;
        private boolean isSelected;
        private int sortOrder;
        private boolean isRemovable;

        public PopupListRow(int index, XMLNode node) {
            this.index = index;
            this.items = new ArrayList<PopupListItem>(1);

            // A sort order of -1, the default when the attribute is missing, marks the row as
            // unselected; any other value marks it selected.
            this.sortOrder = DynamicUtilities.getSelectedOrder(node, -1);
            this.isSelected = (this.sortOrder != -1);
            this.isRemovable = DynamicUtilities.getIsRemovable(node, true);

            for (final XMLNode itemNode : node.getChildren()) {
                this.items.add(new PopupListItem(itemNode));
            }
        }

        public int getIndex() {
            return this.index;
        }

        public boolean isSelected() {
            return this.isSelected;
        }

        public boolean isRemovable() {
            return this.isRemovable;
        }

        public int getSortOrder() {
            return this.sortOrder;
        }

        /**
         * Ignored for unselected rows, so their order stays -1.
         */
        public void setSortOrder(int order) {
            if (this.isSelected) {
                this.sortOrder = order;
            }
        }

        /**
         * Selecting sets order 0 and clearing sets -1.
         */
        public void setSelected(boolean selected) {
            this.isSelected = selected;
            if (!this.isSelected) {
                this.sortOrder = -1;
            } else {
                this.sortOrder = 0;
            }
        }

        public void setSelected(boolean selected, int order) {
            this.isSelected = selected;
            if (!this.isSelected) {
                this.sortOrder = -1;
            } else {
                this.sortOrder = order;
            }
        }

        /**
         * Joins all cell titles with the separator. Example: cells "Room" and "A1" with ": " give
         * "Room: A1".
         */
        public String getTitle(String columnSeparator) {
            String title = "";
            int c = 0;
            for (final PopupListItem item : this.items) {
                if (c != 0) {
                    title += columnSeparator;
                }
                title += item.getTitle();
                c++;
            }
            return title;
        }

        /**
         * Columns past the row's cell count show as empty strings.
         */
        public String getTitle(int column) {
            if (column < this.items.size()) {
                return this.items.get(column).getTitle();
            }

            return "";
        }

        /**
         * Only the row index is written, which is all event and component XML report per row.
         */
        public XMLNode toXML() {
            final XMLNode xml = new XMLNode(ROW_TAG_NAME);
            DynamicUtilities.addIndex(xml, this.index);
            return xml;
        }

        /**
         * Two selected rows compare by sort order and then by index; otherwise only by index. A
         * null argument compares as equal.
         */
        @Override
        public int compareTo(PopupListRow row) {
            if (row == null) {
                return 0;
            }

            if (this.isSelected && row.isSelected) {
                if (this.sortOrder < row.sortOrder) {
                    return -1;
                } else if (this.sortOrder > row.sortOrder) {
                    return 1;
                }
            }

            if (this.index < row.index) {
                return -1;
            } else if (this.index > row.index) {
                return 1;
            }

            return 0;
        }
    }
}
