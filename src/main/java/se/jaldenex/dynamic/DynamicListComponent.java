/*
 * Builds a list view from an XML node, turns the view's callbacks into dynamic events on the root
 * component, and writes the list's state back out as XML. The constructor reads the columns, rows,
 * footer and selection from the node into a new DynamicListView, and updateComponent later
 * reapplies the same kinds of settings to that view. The click, scroll and drop callbacks store
 * their data in fields before they raise an event. getEventXML then reads those fields to build
 * the event XML, so each field must be written before its event is raised. getComponentXML reports
 * the selection as a space-separated string of rows and ranges.
 */
package se.jaldenex.dynamic;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * The view's constructor receives this object twice, so the view calls back into it both for list
 * events and for drag handling.
 */
public class DynamicListComponent extends DynamicAbstractComponent implements DynamicListViewListener, DynamicListViewDragInitializer, DynamicGroupModificationListener {
    private static final String TAG_NAME = "list";
    private static final String ROW_TAG_NAME = "row";
    private static final String COLUMNS_TAG_NAME = "cols";
    private static final String FOOTER_TAG_NAME = "footer";
    private static final String FOOTER_ITEM_TAG_NAME = "item";
    
    /**
     * Set to null by free(), so no other method may be used after free().
     */
    private DynamicListView list;
    /**
     * Result of registering the node's groups with the root component. When true, listAllowEvent
     * returns true, and a click that raises no submit event reports a modification instead.
     */
    private final boolean sendModificationEvent;
    /**
     * May be null. When it is null, no click event or footer event is raised, and neither is a
     * scroll or drop event.
     */
    private final DynamicSubmit submit;
    /**
     * Decides whether focusComponent asks for focus. clearFocus clears it, and updateComponent
     * reads it again from each node.
     */
    private boolean focus;
    private final boolean dragable;
    /**
     * Transfer-data strings that this list accepts on a drop. A null or empty array disables
     * dropping.
     */
    private final String[] dropables;
    /**
     * Gates both the scroll-range event in listUpdateRows and the drop event in listRowDropped.
     */
    private final boolean sendUpdateRows;
    private final boolean sendSingleClick;
    private final boolean sendDoubleClick;
    private final boolean sendRightClick;
    /**
     * When set, it also forces click fade off in the constructor.
     */
    private final boolean listAutoSelect;
    private final boolean listAutoDoubleSelect;
    private final boolean listAutoRightSelect;
    private final boolean listAutoDeselect;


    
    /**
     * When old is non-null, only its visible rectangle is carried into the new view; the rows,
     * columns and selection are all rebuilt from node.
     */
    private DynamicListComponent(DynamicComponent parent, Object event, XMLNode node, DynamicListComponent old) {
        super(parent, event, node);
        this.sendModificationEvent = this.getDynamicRootComponent().addToGroups(node, this);
        
        this.submit = this.getDynamicRootComponent().getSubmit(node, this, null);
        this.focus = DynamicUtilities.getFocus(node);
        
        this.minMaxRow = new MinMaxRow();
        
        final boolean enabled = this.getDynamicRootComponent().getEnabled(node, this);

        final XMLNode columnHeaderTag = node.findChild(DynamicListComponent.COLUMNS_TAG_NAME);
        
        // The row count is clamped to at least 0 and the column count to at least 1, so a cols
        // value of 0 still builds one column. visibleRow is clamped to at least -1, where -1 means
        // no row is requested. visibleRows passes through unclamped.
        final int rows = Math.max(0, DynamicUtilities.getRows(node, 0));
        final int cols = Math.max(1, DynamicUtilities.getCols(node, 0));
        final int visibleRows = DynamicUtilities.getVisibleRows(node, -1);
        final int visibleRow = Math.max(-1, DynamicUtilities.getVisibleRow(node, -1));
        this.dragable = DynamicUtilities.getIsDragable(node, false);
        this.dropables = DynamicUtilities.getDropables(node);
        final int fontSize = DynamicUtilities.getFontSize(node);
        final boolean selectable = DynamicUtilities.getIsSelectable(node, true);
        final boolean multiple = DynamicUtilities.getIsMultiple(node, false);
        this.sendUpdateRows = DynamicUtilities.getIsSubmitUpdateRows(node, true);
        this.sendSingleClick = DynamicUtilities.getIsSubmitSingleClick(node, true);
        this.sendDoubleClick = DynamicUtilities.getIsSubmitDoubleClick(node, true);
        this.sendRightClick = DynamicUtilities.getIsSubmitRightClick(node, true);
        this.listAutoSelect = DynamicUtilities.getIsAutoSelect(node, true);
        this.listAutoDoubleSelect = DynamicUtilities.getIsAutoDoubleSelect(node, true);
        this.listAutoRightSelect = DynamicUtilities.getIsAutoRightSelect(node, true);
        this.listAutoDeselect = DynamicUtilities.getIsAutoDeselect(node, true);
        final boolean delay = DynamicUtilities.getIsClickDelay(node, true);
        
        final boolean transparent;
        // Click fade is read from the node only when auto-select is off; with auto-select on it is
        // always false.
        if (this.listAutoSelect) {
            transparent = false;
        } else {
            transparent = DynamicUtilities.getIsClickFade(node, false);
        }
        
        final boolean alternate;
        if (this.listAutoSelect) {
            alternate = false;
        } else {
            alternate = false;
        }
        
        final Color altBackground;
        if (alternate) {
            altBackground = this.getDynamicRootComponent().getListAltBackgroundColor();
        } else {
            altBackground = null;
        }
        
        final Rectangle oldRect;
        if (old != null) {
            oldRect = old.list.getViewRect();
        } else {
            oldRect = null;
        }
        
        final int vScroll = DynamicUtilities.getVScroll(node, 0, 2, 1, 0);
        final int hScroll = DynamicUtilities.getHScroll(node, 0, 2, 1, 0);
        
        list = new DynamicListView(this.getDynamicRootComponent(), this, this,
                this.getDynamicRootComponent().getBorderLineColor(), altBackground,
                vScroll, hScroll,
                rows, cols, visibleRows, visibleRow,
                fontSize, selectable, multiple, transparent, delay,
                oldRect);
        
        // Each column takes its settings from the child of the cols tag at the same position. If
        // that child is missing, the width is 0 and the width string is null. A nonzero numeric
        // width wins. The width string is used only when the width is 0 and the string is
        // non-empty. For example, width 120 with any string gives the int overload, while width 0
        // with a non-empty string gives the string overload.
        for (int i = 0; i < cols; i++) {
            XMLNode child = null;

            if (columnHeaderTag != null) {
                child = columnHeaderTag.getChild(i);
            }

            int width = 0;
            String percentage = null;
            
            if (child != null) {
                width = DynamicUtilities.getWidth(child, 0);
                percentage = DynamicUtilities.getWidthString(child);
            }

            int alignment = DynamicUtilities.getAlign(child, 2, 0, 4, 2);
            
            if (width != 0 || percentage == null || percentage.equals("")) {
                // The boolean marks the last column, where i equals cols - 1.
                list.addColumn(i, (i == cols - 1), width, alignment);
            } else {
                list.addColumn(i, (i == cols - 1), percentage, alignment);
            }

            XMLNode headerNode = null;

            if (child != null) {
                headerNode = child.getFirstChild();
            }

            // A header is added only when the column child has a first child. A null title there
            // becomes an empty header, while a column with no first child gets no header at all.
            String header = null;
            
            if (headerNode != null) {
                header = DynamicUtilities.getTitle(headerNode);
                
                if (header == null) {
                    header = "";
                }
            }

            if (header != null) {
                list.addHeader(i, header);
            }
        }
        
        DynamicUtilities.setToolTip(list, node);
        
        // Counts the row children in document order, skipping cols and footer. A row without an
        // explicit index takes this count. For example, a first row with index 5 followed by a row
        // with no index gives the second row index 1, not 6.
        int row = 0;
        
        for (XMLNode rowNode : node.getChildren()) {
            if (DynamicListComponent.COLUMNS_TAG_NAME.equals(rowNode.getName()) || 
                    DynamicListComponent.FOOTER_TAG_NAME.equals(rowNode.getName())) {
                continue;
            }
            
            int index = DynamicUtilities.getIndex(rowNode, -1);
            
            if (index == -1) {
                index = row;
            }
            
            String id = DynamicUtilities.getId(rowNode);

            // An empty id falls back to the index as text, so index 3 gets the id "3".
            if (id.equals("")) {
                id = Integer.toString(index);
            }

            boolean enableRow = DynamicUtilities.getIsEnabled(rowNode, true);
            
            list.addRowId(index, id, enableRow);
            
            // Cells beyond the column count are ignored, and a row with fewer cells leaves the
            // remaining columns unset.
            int colsInThisRow = Math.min(cols, rowNode.getNumberOfChildren());
            
            for (int col = 0; col < colsInThisRow; col++) {
                XMLNode child = rowNode.getChild(col);
                
                list.addValue(index, col, DynamicUtilities.getTitle(child),
                        DynamicUtilities.getToolTip(child), DynamicUtilities.getIsBold(child), DynamicUtilities.getIsItalic(child), DynamicUtilities.getIsLight(child),
                        DynamicUtilities.getIsDragable(child, true), DynamicUtilities.getColorFromString(DynamicUtilities.getBackgroundColor(child), null),
                        DynamicUtilities.getColorFromString(DynamicUtilities.getForegroundColor(child), null));
            }
            
            row++;
        }
        
        // The selection below is applied only after every row and value has gone into the model.
        list.updateModel();
        
        // Tokens are separated by single spaces, and each token is either one row or an "a-b"
        // range. For example, "2 5-7" selects row 2 and rows 5 to 7. A token that fails to parse,
        // including the empty token left by a double space, is silently skipped. A token with more
        // than one dash, such as "5--7", splits into three parts and is ignored.
        String selectedList = DynamicUtilities.getSelectedRows(node);
        
        if (selectedList != null && !selectedList.equals("")) {
            String[] rows2 = selectedList.split(" ");

            if (rows2 != null) {
                for (int i = 0; i < rows2.length; i++) {
                    if (rows2[i] != null) {
                        String[] interval = rows2[i].split("-");

                        try {
                            if (interval.length == 1) {
                                list.addVisibleSelectionRow(Integer.parseInt(interval[0]));
                            } else if (interval.length == 2) {
                                list.addVisibleSelectionInterval(Integer.parseInt(interval[0]), Integer.parseInt(interval[1]));
                            }
                        } catch (Exception e) {}
                    }
                }
            }
        }
        
        // Only the first child of the footer tag is used.
        final XMLNode belowRow = node.findChild(DynamicListComponent.FOOTER_TAG_NAME);

        if (belowRow != null) {
            XMLNode belowRowCol = belowRow.getFirstChild();
            
            if (belowRowCol != null) {
                list.setFooter(DynamicUtilities.getTitle(belowRowCol), DynamicUtilities.getIsBold(belowRowCol), DynamicUtilities.getIsItalic(belowRowCol),
                        DynamicUtilities.getIsLight(belowRowCol), DynamicUtilities.getIsEnabled(belowRowCol, true),
                        DynamicUtilities.getColorFromString(DynamicUtilities.getForegroundColor(belowRowCol), null), DynamicUtilities.getColorFromString(DynamicUtilities.getBackgroundColor(belowRowCol), null));
            }
        }
        
        final String infomsg = DynamicUtilities.getInfoMessage(node);
        list.setInfoMessage(infomsg);
        
        this.setComponent(list);

        this.list.setEnabled(enabled);
        this.list.myUpdateUI();
        // Update sending is turned on only after the view is fully built and enabled;
        // updateComponent likewise turns it off and back on around its own changes.
        this.list.setSendUpdate(true);
    }
    
    @Override
    public void free() {
        // Releases the base component first, then the view, then the submit target if there is
        // one.
        super.free();
        this.list.free();
        list = null;
        
        if (this.submit != null) {
            this.submit.free();
        }
    }
    
    @Override
    public boolean listAllowEvent() {
        return (this.submit != null || this.sendModificationEvent);
    }

    @Override
    public boolean listAutoSelect() {
        return this.listAutoSelect;
    }
    
    @Override
    public boolean listAutoDoubleSelect() {
        return this.listAutoDoubleSelect;
    }
    
    @Override
    public boolean listAutoRightSelect() {
        return this.listAutoRightSelect;
    }
    
    @Override
    public boolean listAutoDeselect() {
        return this.listAutoDeselect;
    }

    /**
     * The row of the last click that raised a SELECT event; getEventXML reads it.
     */
    private int selectedRow;
    
    @Override
    public void listRowClicked(DynamicListView listView, TimeEditModifier mod, int row) {
        final boolean submitEvent;
        
        if (this.submit != null) {
            if (this.sendSingleClick && mod.isSingleLeftClick() ||
                this.sendDoubleClick && mod.isDoubleClick() ||
                this.sendRightClick && mod.isRightClick()) {
                submitEvent = true;
            } else {
                submitEvent = false;
            }
        } else {
            submitEvent = false;
        }
        
        if (submitEvent) {
            this.selectedRow = row;
            this.getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.SELECT, this.submit, mod);
        } else if (this.sendModificationEvent) {
            this.getDynamicRootComponent().modificationOccurred(this);
        }
    }
    
    @Override
    public void listBelowPaneRowClicked(DynamicListView listView, TimeEditModifier mod) {
        if (this.submit != null) {
            this.getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.LIST_FOOTER, this.submit, mod);
        }
    }
    
    /**
     * Holds the last reported scroll range. set and get are synchronized, so a reader on another
     * thread gets all three values from a single set call. get returns a new list holding minRow,
     * maxRow and visibleRows, in that order.
     */
    private static class MinMaxRow {
        private int minRow = 0;
        private int maxRow = 0;
        private int visibleRows = 0;
        
        public MinMaxRow() {
        }
        
        public synchronized void set(final int minRow, final int maxRow, final int visibleRows) {
            this.minRow = minRow;
            this.maxRow = maxRow;
            this.visibleRows = visibleRows;
        }
        
        public synchronized List<Integer> get() {
            final List<Integer> rows = new LinkedList<Integer>();
            rows.add(minRow);
            rows.add(maxRow);
            rows.add(visibleRows);
            
            return rows;
        }
    }
    
    private final MinMaxRow minMaxRow;
    
    @Override
    public void listUpdateRows(DynamicListView listView, final int minRow, final int maxRow, final int numberOfVisibleRows) {
        if (this.submit != null && this.sendUpdateRows) {
            this.minMaxRow.set(minRow, maxRow, numberOfVisibleRows);
            this.getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.LIST_UPDATE, this.getDynamicRootComponent().getSubmitNoValue());
        }
    }
    
    private XMLNode dragSrc;
    private int dstRow;
    
    @Override
    public void listRowDropped(DynamicListView listView, TimeEditModifier mod, final XMLNode dragSrc, final int dstRow) {
        if (this.submit != null && this.sendUpdateRows) {
            this.dragSrc = dragSrc;
            this.dstRow = dstRow;
            this.getDynamicRootComponent().dynamicEventOccurred(this, null, DynamicEvent.DROP, this.getDynamicRootComponent().getSubmitNoValue());
        }
    }
    
    @Override
    public boolean listAllowDrag() {
        return this.dragable;
    }

    @Override
    public boolean listAllowDrop() {
        // True when at least one drop type is configured; the overload below checks one specific
        // type.
        return (this.dropables != null && this.dropables.length != 0);
    }

    @Override
    public boolean listAllowDrop(String transferData) {

        if (this.dropables != null && transferData != null) {
            for (int i = 0; i < this.dropables.length; i++) {
                if (transferData.equals(this.dropables[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean listSetAsDragAndDroppable(DragAndDroppable dragable) {
        return this.getDynamicRootComponent().setAsDragAndDroppable(dragable);
    }

    @Override
    public boolean listExportAsDrag(DragAndDroppable source,
                                         DragAndDropObject<XMLNode> dragAndDropObject,
                                         InputEvent event, final int listPressedRow,
                                         Point mouseXY,
                                         DragAndDropDefaultImageView defaultImage)
    {
        if (this.dragable) {
            return this.getDynamicRootComponent().exportAsDrag(source, dragAndDropObject, event, listPressedRow, mouseXY, defaultImage);
        } else {
            return false;
        }
    }

    @Override
    public XMLNode listGetDragXML(final int dragRow) {
        final XMLNode xmlDrag = this.createNewXML();
        if (dragRow != -1) {
            XMLNode rowNode = xmlDrag.addChild(DynamicListComponent.ROW_TAG_NAME);
            DynamicUtilities.addIndex(rowNode, dragRow);
            DynamicUtilities.addId(rowNode, (String)this.list.getRowId(dragRow));
        }        
        return xmlDrag;
    }
    
    @Override
    public Color listGetListDragBackgroundColor() {
        return this.getDynamicRootComponent().getListDragBackgroundColor();
    }
    
    @Override
    public Color listGetListDragForegroundColor() {
        return this.getDynamicRootComponent().getListDragForegroundColor();
    }
    
    @Override
    public Color listGetListDragBorderColor() {
        return this.getDynamicRootComponent().getListDragBorderColor();
    }
    
    @Override
    public void modificationOccurred(DynamicComponent component, Object event) {
        this.list.setEnabled(true);
    }
    
    @Override
    public boolean focusComponent() {
        if (this.focus) {
            return this.list.requestFocusInWindow();
        } else {
            return false;
        }
    }
    
    @Override
    public void clearFocus() {
        this.focus = false;
    }
    
    @Override
    public boolean drawTopSeparator(Object s, DynamicComponent param) {
        return true;
    }
    
    @Override
    public boolean isSubmitParent(Object event) {
        return false;
    }
    
    /**
     * The shared base for event XML and component XML. It always records the first visible row,
     * but records the visible-row count only when that count is positive.
     */
    private XMLNode createNewXMLWithAttributes() {
        final XMLNode node = this.createNewXML();
        DynamicUtilities.addFirstVisibleRow(node, this.list.getFirstVisibleRow());
        final int v = this.list.getNumberOfVisibleRows();
        if (v > 0) {
            DynamicUtilities.addVisibleRows(node, v);
        }
        return node;
    }
    
    @Override
    public XMLNode getEventXML(Object event, DynamicEvent ev) {
        if (ev.getEvent() == DynamicEvent.SELECT) {
            if (this.selectedRow != -1) {
                XMLNode node = this.createNewXMLWithAttributes();
                DynamicUtilities.addRow(node, this.selectedRow);
                return node;
            }
        } else if (ev.getEvent() == DynamicEvent.LIST_FOOTER) {
            XMLNode node = this.createNewXMLWithAttributes();
            node.addChild(DynamicListComponent.FOOTER_TAG_NAME).addChild(DynamicListComponent.FOOTER_ITEM_TAG_NAME);
            return node;
        } else if (ev.getEvent() == DynamicEvent.LIST_UPDATE) {
            XMLNode node = this.createNewXMLWithAttributes();
            List<Integer> result = this.minMaxRow.get();
            final int minRow = result.get(0);
            final int maxRow = result.get(1);
            final int visibleRows = result.get(2);
            final int vmaxRow;
            
            // A maxRow below minRow is raised to minRow, so min 10 with max 4 is reported as min
            // 10, max 10. A visibleRows value of 0 is left out.
            if (maxRow < minRow) {
                vmaxRow = minRow;
            } else {
                vmaxRow = maxRow;
            }
            
            DynamicUtilities.addMinRow(node, minRow);
            DynamicUtilities.addMaxRow(node, vmaxRow);
            
            if (visibleRows != 0) {
                DynamicUtilities.addVisibleRows(node, visibleRows);
            }
            
            return node;
        } else if (ev.getEvent() == DynamicEvent.DROP) {
            // dstRow and dragSrc are whatever listRowDropped stored last.
            XMLNode node = this.createNewXMLWithAttributes();
            DynamicUtilities.addDstRow(node, this.dstRow);
            DynamicUtilities.addDragSrc(node, this.dragSrc);
            
            return node;
        }
        
        return null;
    }

    @Override
    public XMLNode getComponentXML(DynamicSubmit event, boolean mustExists) {
        if (event.isMember(mustExists, this)) {
            XMLNode node = this.createNewXMLWithAttributes();
            
            ArrayList<Integer> start = new ArrayList<Integer>();
            ArrayList<Integer> end = new ArrayList<Integer>();
            
            this.list.getSelectedIntervals(start, end);
            
            StringBuilder sb = new StringBuilder();
            
            if (start.size() != 0) {
                if (start.size() == 1 && start.get(0).equals(end.get(0))) {
                    sb.append(start.get(0));
                } else {
                    final int anchorIndex = this.list.getAnchorSelectionIndex();
                    final int leadIndex = this.list.getLeadSelectionIndex();

                    Iterator<Integer> it1 = start.iterator();
                    Iterator<Integer> it2 = end.iterator();
                    
                    boolean isFirst = true;
                    
                    while (it1.hasNext()) {
                        int s = it1.next();
                        int e = it2.next();
                        
                        if (!isFirst) {
                            sb.append(" ");
                        } else {
                            isFirst = false;
                        }
                        
                        if (s == e) {
                            sb.append(s);
                        } else {
                            sb.append(s);
                            sb.append("-");
                            sb.append(e);
                        }
                    }
                    
                    //Always write the current selection
                    int lead, anchor;
                    
                    // An anchor or lead that is not currently selected is dropped to -1. When the
                    // two differ and lead is set, "anchor-lead" is written, or just lead if the
                    // anchor was dropped. Otherwise only the anchor is written.
                    if (leadIndex != -1 && !this.list.isSelectedIndex(leadIndex)) {
                        lead = -1;
                    } else {
                        lead = leadIndex;
                    }
                    
                    if (anchorIndex != -1 && !this.list.isSelectedIndex(anchorIndex)) {
                        anchor = -1;
                    } else {
                        anchor = anchorIndex;
                    }
                    
                    if (anchor != -1 || lead != -1) {
                        sb.append(" ");

                        if (anchor != lead && lead != -1) {
                            if (anchor == -1) {
                                sb.append(lead);
                            } else { 
                                sb.append(anchor);
                                sb.append("-");
                                sb.append(lead);
                            }
                        } else {
                            sb.append(anchor);
                        }
                    }
                }
            }
            
            node.addAttribute("selected", sb.toString());
            
            return node;
        }
        
        return null;
    }
    
    @Override
    public XMLNode getParentXML(Object event, XMLNode parent) {
        return null;
    }
    
    @Override
    public boolean isEqualToNode(XMLNode node) {
        return this.isEqualTo(node);
    }
    
    @Override
    public boolean update(XMLNode node) {
        if (this.isEqualTo(node)) {
            return this.updateComponent(node);
        } else {
            return false;
        }
    }
    
    private boolean updateComponent(XMLNode node) {
        // Update sending is off while the view changes. Enabled defaults to the view's current
        // state when the node does not set it.
        this.list.setSendUpdate(false);
        
        boolean enabled = this.getDynamicRootComponent().getEnabled(node, this, this.list.isEnabled());
        focus = DynamicUtilities.getFocus(node);
        this.list.setEnabled(enabled);
        
        // Columns are not rebuilt here. The count comes from the existing view, only the header
        // titles change, and extra column children are ignored. Unlike in the constructor, a null
        // title is passed through as it is.
        final int columns = this.list.getColumnCount();
        final int visibleRow = Math.max(-1, DynamicUtilities.getVisibleRow(node, -1));

        final XMLNode columnHeaderTag = node.findChild(DynamicListComponent.COLUMNS_TAG_NAME);
        
        if (columnHeaderTag != null) {
            for (int i = 0; i < columns; i++) {
                XMLNode child = columnHeaderTag.getChild(i);
                
                if (child != null) {
                    XMLNode headerNode = child.getFirstChild();
                    
                    if (headerNode != null) {
                        this.list.setHeaderTitle(i, DynamicUtilities.getTitle(headerNode));
                    }
                }
            }
        }

        final XMLNode belowRow = node.findChild(DynamicListComponent.FOOTER_TAG_NAME);

        if (belowRow != null) {
            XMLNode belowRowCol = belowRow.getFirstChild();
            
            if (belowRowCol != null) {
                this.list.setFooterTitle(DynamicUtilities.getTitle(belowRowCol), DynamicUtilities.getIsBold(belowRowCol), DynamicUtilities.getIsItalic(belowRowCol),
                        DynamicUtilities.getIsLight(belowRowCol), DynamicUtilities.getIsEnabled(belowRowCol, true), DynamicUtilities.getColorFromString(DynamicUtilities.getForegroundColor(belowRowCol), null), 
                        DynamicUtilities.getColorFromString(DynamicUtilities.getBackgroundColor(belowRowCol), null));
            }
        }

        // Rows are replaced only when the node carries a row count, and without one the current
        // rows stay. A negative count is clamped to 0. Rows and cells are collected with the same
        // index and id rules as in the constructor, then handed over in a single model update.
        Integer rows = DynamicUtilities.getRowsNull(node);

        if (rows != null) {
            int row = 0;
            
            ArrayList<DynamicListRow> rowList = new ArrayList<DynamicListRow>();
            ArrayList<DynamicListElement> elementList = new ArrayList<DynamicListElement>();
            
            for (XMLNode rowNode : node.getChildren()) {
                if (DynamicListComponent.COLUMNS_TAG_NAME.equals(rowNode.getName()) || 
                        DynamicListComponent.FOOTER_TAG_NAME.equals(rowNode.getName())) {
                    continue;
                }
                
                int index = DynamicUtilities.getIndex(rowNode, -1);

                if (index == -1) {
                    index = row;
                }

                String id = DynamicUtilities.getId(rowNode);

                if (id.equals("")) {
                    id = Integer.toString(index);
                }

                boolean enableRow = DynamicUtilities.getIsEnabled(rowNode, true);

                rowList.add(new DynamicListRow(index, id, enableRow));

                int colsInThisRow = Math.min(columns, rowNode.getNumberOfChildren());

                for (int col = 0; col < colsInThisRow; col++) {
                    XMLNode child = rowNode.getChild(col);

                    elementList.add(new DynamicListElement(index, col, DynamicUtilities.getTitle(child),
                          DynamicUtilities.getToolTip(child), DynamicUtilities.getIsBold(child), DynamicUtilities.getIsItalic(child), DynamicUtilities.getIsLight(child),
                          DynamicUtilities.getIsDragable(child, true), DynamicUtilities.getColorFromString(DynamicUtilities.getBackgroundColor(child), null),
                          DynamicUtilities.getColorFromString(DynamicUtilities.getForegroundColor(child), null)));
                }

                row++;
            }
            
            this.list.updateModel(Math.max(0, rows), rowList, elementList);
            
            rowList.clear();
            elementList.clear();
        }

        String selectedList = DynamicUtilities.getSelectedRows(node);

        // A missing selection attribute keeps the current selection. A present one clears it
        // first, so an empty string deselects everything.
        if (selectedList != null) {
            this.list.clearVisibleSelection();
            
            if (!selectedList.equals("")) {
                String[] rows2 = selectedList.split(" ");

                if (rows2 != null) {
                    for (int i = 0; i < rows2.length; i++) {
                        if (rows2[i] != null) {
                            String[] interval = rows2[i].split("-");

                            try {
                                if (interval.length == 1) {
                                    this.list.addVisibleSelectionRow(Integer.parseInt(interval[0]));
                                } else if (interval.length == 2) {
                                    this.list.addVisibleSelectionInterval(Integer.parseInt(interval[0]), Integer.parseInt(interval[1]));
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        // Scrolls only when the node names a row.
        if (visibleRow != -1) {
            list.scrollToRow(visibleRow);
        }

        final String infomsg = DynamicUtilities.getInfoMessage(node);
        list.setInfoMessage(infomsg);

        this.list.myUpdateUI();
        this.list.setSendUpdate(true);

        return true;
    }
    
    /**
     * Returns null for any node not tagged "list". old is kept, for its view rectangle only, when
     * it matches node, and otherwise it is dropped. The cast requires that any old component
     * matching the node is a DynamicListComponent.
     */
    public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object event, DynamicComponent old, XMLNode node) {
        if (DynamicListComponent.isEqualToTag(DynamicListComponent.TAG_NAME, node)) {
            if (old != null && !old.isEqualToNode(node)) {
                old = null;
            } 
            
            return new DynamicListComponent(parent, event, node, (DynamicListComponent)old);
        } else {
            return null;
        }
    }
}
