/*
 * Builds a search field component from a "searchfield" XML node and turns its activity back into
 * XML and dynamic events. The constructor configures the field, its text filter and an optional
 * popup menu read from a "popupmenu" child, and update later reapplies the same settings. Each
 * menu item is mapped to an XML path of nested "item" nodes carrying ids. getEventXML uses that
 * map for a clicked item, and getComponentXML uses it to report the value, the text selection and
 * the checked menu items. Field events and menu clicks reach the root component through
 * dynamicEventOccurred.
 */
package se.jaldenex.dynamic;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.jaldenex.general.OperatingSystem;
import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.xml.XMLNode;

public class DynamicSearchFieldComponent
extends DynamicAbstractComponent
implements ActionListener,
DynamicSearchFieldListener,
DynamicGroupModificationListener {
    private static final String TAG_NAME = "searchfield";
    private static final String POPUP_MENU_TAG_NAME = "popupmenu";
    private static final String POPUP_MENU_ITEM_TAG_NAME = "item";
    private static final int AUTO_SEARCH_DEFAULT_TIMEOUT = 1000;
    private static final boolean USE_PLATFORM_SEARCHFIELD = true;
    private JPopupMenu popupMenu;
    private DynamicSearchField searchField;
    /**
     * Holds, for each menu item, a "popupmenu" root with one nested "item" per menu level. For a
     * leaf B inside submenu A this is popupmenu > item(A) > item(B).
     */
    private final HashMap<JMenuItem,XMLNode> popupMenuItems = new HashMap();
    /**
     * Rebuilt from scratch whenever createMenu starts at the root menu.
     */
    private final LinkedList<DynamicSearchFieldButtonGroup> buttonGroups = new LinkedList();
    /**
     * Zero disables splitting long submenus. It is always zero when the overflow title is empty.
     */
    private final int maximumPopupMenuItems;
    private final String maximumPopupMenuItemsTitle;
    private DynamicSubmit submit;
    private DynamicSubmit submitPopup;
    private boolean focus;
    private boolean enabled;

    private DynamicSearchFieldComponent(DynamicComponent parent, Object event, XMLNode node) {
        super(parent, event, node);
        this.getDynamicRootComponent().addToGroups(node, this);
        this.submit = this.getDynamicRootComponent().getSubmit(node, (DynamicComponent)this, null);
        this.enabled = this.getDynamicRootComponent().getEnabled(node, this);
        this.focus = DynamicUtilities.getFocus(node);
        this.maximumPopupMenuItemsTitle = DynamicUtilities.getMaximumPopupMenuItemsTitle(node);
        if (this.maximumPopupMenuItemsTitle.equals("")) {
            this.maximumPopupMenuItems = 0;
        } else {
            this.maximumPopupMenuItems = DynamicUtilities.getMaximumPopupMenuItems(node);
        }
        
        boolean showIcon = true;
        int fontSize = DynamicUtilities.getFontSize(node);
        boolean isAutoSearch = DynamicUtilities.getIsAutoSearch(node, true);
        int val;
        int autoSearchStartMinChars = DynamicUtilities.getAutoSearchMinChars(node, 1);
        // val is the auto-search timeout passed to the field: 0 when auto search is off, and 1000
        // when the configured value is not positive.
        if (isAutoSearch) {
            val = DynamicUtilities.getAutoSearchTimeout(node, 0);
            if (val <= 0) {
                val = 1000;
            }
        } else {
            val = 0;
        }
        
        Image iconImage = this.getDynamicRootComponent().getSearchFieldImage(0).getImage();
        Image leftImage = this.getDynamicRootComponent().getSearchFieldImage(1).getImage();
        Image rightImage = this.getDynamicRootComponent().getSearchFieldImage(3).getImage();
        Image arrowImage = this.getDynamicRootComponent().getSearchFieldImage(2).getImage();
        
        boolean hasDelayedPopupMenu = DynamicUtilities.getHasDelayedPopupMenu( node, false);
        boolean hasPopupMenu = DynamicUtilities.getHasPopupMenu( node, false);
        this.searchField = new DynamicSearchFieldDefault(this.getDynamicRootComponent(), fontSize, this.getDynamicRootComponent().getBackgroundColor(), this.getDynamicRootComponent().getSearchFieldSideBackgroundColor(), this.getDynamicRootComponent().getSearchFieldBorderColor(), showIcon, val, autoSearchStartMinChars, leftImage, rightImage, iconImage, arrowImage, hasPopupMenu, hasDelayedPopupMenu);
        
        // The value is set before the selection is read, because getSelection is given the current
        // value length.
        String value = DynamicUtilities.getValue(node, null);
        if (value != null) {
            this.searchField.setValue(value);
        }
        String title = DynamicUtilities.getTitle(node);
        if (title != null) {
            this.searchField.setTitle(title);
        }
        int[] selected = DynamicUtilities.getSelection(node, this.searchField.getValue().length());
        // Exceptions from the caret calls are swallowed, so a selection the field rejects leaves
        // the caret where it is.
        try {
            if (selected != null) {
                this.searchField.setCaretPosition(selected[0]);
                if (selected.length != 1) {
                    this.searchField.moveCaretPosition(selected[1]);
                }
            }
        }
        catch (Exception exception) {}
        this.searchField.resizeComponent();
        DynamicUtilities.addAttributes(node, this.getSearchFieldAsJComponent());
        XMLNode menuNode = node.findChild("popupmenu");
        if (menuNode != null) {
            this.popupMenu = new JPopupMenu();
            // The popup's submit is derived from the menu node, with the field's own submit passed
            // in as the last argument.
            this.submitPopup = this.getDynamicRootComponent().getSubmit(menuNode, (DynamicComponent)this, null, this.submit);
            this.createMenu(this.popupMenu, null, menuNode, new XMLNode("popupmenu"));
            DynamicUtilities.resizeComponent(DynamicUtilities.getFontSize(menuNode), this.getDynamicRootComponent(), this.popupMenu);
            this.searchField.setPopupMenu(this.popupMenu);
        } else {
            this.popupMenu = null;
            this.submitPopup = null;
        }
        this.searchField.setEnabled(this.enabled);
        if (!DynamicUtilities.getIsEditable(node, true)) {
            this.searchField.setEditable(false);
        }
        // The listener is registered only when a submit exists, and
        // actionPerformed(DynamicSearchField, int) checks for one again.
        if (this.submit != null) {
            this.searchField.addDynamicSearchFieldListener((DynamicSearchFieldListener)this);
        }
        this.setComponent(this.getSearchFieldAsJComponent());
        
        TimeEditDefaultTextFilter filter = this.searchField.getFilter();
        // Lengths are measured in UTF-8 and negative limits are clamped to 0. The default valid
        // pattern accepts any text without tabs or newlines.
        filter.setLength("UTF-8", Math.max(0, DynamicUtilities.getMin(node, 0)), Math.max(0, DynamicUtilities.getMax(node, 0)));
        filter.setValidPattern(DynamicUtilities.getValid(node, "[^\\t\\n]*"));
        filter.setReplacePattern(DynamicUtilities.getPattern(node, null), DynamicUtilities.getReplace(node, null));
    }

    @Override
    public void free() {
        super.free();
        this.popupMenu = null;
        this.searchField.free();
        if (this.submit != null) {
            this.submit.free();
            this.submit = null;
        }
        DynamicUtilities.free(this.popupMenuItems);
    }

    /**
     * Fills rootMenu, or subMenu when recursing, from node's children. xml2 is the XML path of the
     * enclosing menu. A call with a null subMenu starts a rebuild, so the item map and button
     * groups are cleared first.
     */
    private void createMenu(JPopupMenu rootMenu, JMenu subMenu, XMLNode node, XMLNode xml2) {
        if (subMenu == null) {
            this.popupMenuItems.clear();
            DynamicSearchFieldButtonGroup.clear(this.buttonGroups);
        }
        int n = 0;
        int m = node.getNumberOfChildren();
        for (XMLNode child : node.getChildren()) {
            ++n;
            // Splitting applies only inside submenus, and the last child never starts a new
            // overflow menu. With a limit of 3 and 4 children, children 1 and 2 go directly into
            // the submenu, child 3 opens an italic overflow menu, and child 4 joins it.
            if (subMenu != null && this.maximumPopupMenuItems != 0 && n >= this.maximumPopupMenuItems && n < m) {
                SpecialMenu menu2 = new SpecialMenu(this.maximumPopupMenuItemsTitle);
                subMenu.add((JMenuItem)menu2);
                subMenu = menu2;
                n = 1;
            }
            String title = DynamicUtilities.getTitle(child);
            // A child without a title becomes a separator. It gets no map entry.
            if (title == null) {
                if (subMenu != null) {
                    subMenu.addSeparator();
                    continue;
                }
                rootMenu.addSeparator();
                continue;
            }
            String id = DynamicUtilities.getId(child);
            boolean hasChildren = child.hasChildren();
            boolean isEnabled = DynamicUtilities.getIsEnabled(child, true);
            Boolean isSelectedNull = DynamicUtilities.getIsSelectedNull(child);
            JMenuItem item;
            // A child with children becomes a submenu, one without a selected attribute a plain
            // item, and any other a checkbox, which is added to a button group when it names one.
            if (hasChildren) {
                item = new JMenu(title);
            } else if (isSelectedNull == null) {
                item = new JMenuItem(title);
            } else {
                item = new JCheckBoxMenuItem(title, isSelectedNull.booleanValue());
                String buttonGroup = DynamicUtilities.getButtonGroup(child);
                if (buttonGroup != null) {
                    DynamicSearchFieldButtonGroup.addButtonGroup(this.buttonGroups, buttonGroup, (JCheckBoxMenuItem)item, OperatingSystem.getInstance().isMacintosh());
                }
            }
            item.setEnabled(isEnabled);
            if (subMenu != null) {
                subMenu.add(item);
            } else {
                rootMenu.add(item);
            }
            // Copies the parent path and appends an "item" node with this child's id at its
            // deepest point, so the copy describes the full route to this item.
            XMLNode xml3 = xml2.copy();
            XMLNode xml4 = xml3;
            while (xml4.hasChildren()) {
                xml4 = xml4.getFirstChild();
            }
            DynamicUtilities.addId(xml4.addChild("item"), id);
            this.popupMenuItems.put(item, xml3);
            if (hasChildren) {
                this.createMenu(rootMenu, (JMenu)item, child, xml3);
                continue;
            }
            // Only enabled leaf items get a listener. Submenus are filled by the recursion
            // instead.
            if (!isEnabled) continue;
            item.addActionListener(this);
        }
    }

    private JComponent getSearchFieldAsJComponent() {
        return (JComponent)this.searchField;
    }

    @Override
    public void modificationOccurred(DynamicComponent parent, Object event) {
        this.enabled = true;
        this.searchField.setEnabled(this.enabled);
    }

    @Override
    public boolean focusComponent() {
        if (this.focus) {
            return this.searchField.focusComponent();
        }
        return false;
    }

    @Override
    public void clearFocus() {
        this.focus = false;
    }

    @Override
    public boolean drawTopSeparator(Object event, DynamicComponent requestComponent) {
        return false;
    }

    @Override
    public boolean isSubmitParent(Object event) {
        return false;
    }

    @Override
    public XMLNode getEventXML(Object event, DynamicEvent type) {
        XMLNode eventNode = this.createNewXML();
        // A click on a menu item sends a copy of that item's stored path. Any other event sends
        // the bare component node.
        if (event instanceof JMenuItem) {
            XMLNode node = this.popupMenuItems.get((JMenuItem)event);
            if (node != null) {
                eventNode.addChild(node.copy());
            }
        }
        return eventNode;
    }

    /**
     * Appends to list the XML for checked checkboxes at or below menuItem. Plain items add
     * nothing. A normal submenu with checked descendants adds its own item node with the
     * descendants' nodes nested under it.
     */
    private void getSelectedPopupMenuItemXML(JMenuItem menuItem, List<XMLNode> list) {
        XMLNode copy;
        XMLNode result;
        if (menuItem instanceof JMenu) {
            JMenu menu = (JMenu)menuItem;
            List<XMLNode> list2 = new LinkedList<XMLNode>();
            for (int n2 = 0; n2 < menu.getItemCount(); ++n2) {
                this.getSelectedPopupMenuItemXML(menu.getItem(n2), list2);
            }
            // Overflow menus do not appear in the XML: their results are passed up flat, as if
            // their items sat in the parent menu.
            if (menu instanceof SpecialMenu) {
                for (XMLNode copy2 : list2) {
                    list.add(copy2);
                }
            } else if (list2.size() != 0) {
                XMLNode node3 = this.popupMenuItems.get(menuItem);
                while (node3.hasChildren()) {
                    node3 = node3.getFirstChild();
                }
                copy = node3.copyNode(false);
                for (XMLNode node4 : list2) {
                    copy.addChild(node4);
                }
                list.add(copy);
            }
        } else if (menuItem instanceof JCheckBoxMenuItem && menuItem.isSelected()) {
            result = this.popupMenuItems.get(menuItem);
            while (result.hasChildren()) {
                result = result.getFirstChild();
            }
            list.add(result.copyNode(false));
        }
    }

    private XMLNode getSelectedPopupMenuXML() {
        try {
            if (this.popupMenu == null) {
                return null;
            }
            XMLNode result = new XMLNode("popupmenu");
            // Separators are among the components and are skipped by the instanceof check.
            Component[] components = this.popupMenu.getComponents();
            for (int n = 0; n < components.length; ++n) {
                if (!(components[n] instanceof JMenuItem)) continue;
                LinkedList<XMLNode> list = new LinkedList<XMLNode>();
                this.getSelectedPopupMenuItemXML((JMenuItem)components[n], list);
                if (list.size() == 0) continue;
                // Overflow menus exist only inside submenus, so a top-level item adds at most one
                // node and list.get(0) is all of it.
                result.addChild(list.get(0));
            }
            return result;
        }
        catch (Exception exception) {
            return null;
        }
    }

    @Override
    public XMLNode getComponentXML(DynamicSubmit submit, boolean ignoreEnabledState) {
        XMLNode node;
        if (submit.isMember(ignoreEnabledState, this)) {
            node = this.createNewXML();
            String value = this.searchField.getValue();
            if (value == null) {
                value = "";
            }
            node.addAttribute("value", value);
            int n = this.searchField.getSelectionStart();
            int m = this.searchField.getSelectionEnd();
            // An out-of-range selection is replaced by a caret at the end
            if (!(0 <= n && n <= m && m <= value.length())) {
                m = n = value.length();
            }
            // A collapsed caret adds no attribute. A selection reaching the end is sent as its
            // start only, otherwise as "start end". For "hello", 1..5 gives "1" and 1..3 gives "1
            // 3".
            if (n != m) {
                if (m == value.length()) {
                    node.addAttribute("selection", n);
                } else {
                    node.addAttribute("selection", n + " " + m);
                }
            }
            XMLNode selectedPopupMenuXML = this.getSelectedPopupMenuXML();
            if (selectedPopupMenuXML != null) {
                node.addChild(selectedPopupMenuXML);
            }
        } else {
            node = null;
        }
        return node;
    }

    @Override
    public XMLNode getParentXML(Object event, XMLNode parentNode) {
        return null;
    }

    @Override
    public boolean isEqualToNode(XMLNode node) {
        return false;
    }

    @Override
    public boolean update(XMLNode envelope) {
        // Changes are applied only when the envelope addresses this component.
        if (this.isEqualTo(envelope)) {
            return this.updateComponent(envelope);
        }
        return false;
    }

    private boolean updateComponent(XMLNode node) {
        // Enabled and editable fall back to the current state when the node does not set them.
        // focus is read again on every update.
        this.enabled = this.getDynamicRootComponent().getEnabled(node, this, this.enabled);
        this.focus = DynamicUtilities.getFocus(node);
        String title = DynamicUtilities.getTitle(node);
        if (title != null) {
            this.searchField.setTitle(title);
        }
        String value = DynamicUtilities.getValue(node, null);
        if (value != null) {
            this.searchField.setValue(value);
        }
        int[] selected = DynamicUtilities.getSelection(node, this.searchField.getValue().length());
        if (selected != null) {
            try {
                this.searchField.setCaretPosition(selected[0]);
                if (selected.length != 1) {
                    this.searchField.moveCaretPosition(selected[1]);
                }
            } catch (Exception exception) {}
        }
        
        TimeEditDefaultTextFilter filter = this.searchField.getFilter();
        filter.setLength("UTF-8", Math.max(0, DynamicUtilities.getMin(node, 0)), Math.max(0, DynamicUtilities.getMax(node, 0)));
        filter.setValidPattern(DynamicUtilities.getValid(node, "[^\\t\\n]*"));
        filter.setReplacePattern(DynamicUtilities.getPattern(node, null), DynamicUtilities.getReplace(node, null));
        
        XMLNode menuNode = node.findChild("popupmenu");
        // A popupmenu child rebuilds the menu and its submit.
        if (menuNode != null) {
            this.searchField.setPopupMenu(true);
            this.popupMenu = new JPopupMenu();
            this.submitPopup = this.getDynamicRootComponent().getSubmit(menuNode, (DynamicComponent)this, null, this.submit);
            this.createMenu(this.popupMenu, null, menuNode, new XMLNode("popupmenu"));
            DynamicUtilities.resizeComponent(DynamicUtilities.getFontSize(menuNode), this.getDynamicRootComponent(), this.popupMenu);
        } else {
            // Without a menu node, an explicit popup-modified flag detaches the current menu
            // first. The hasPopupMenu flag is then applied, and the menu and its submit are
            // dropped.
            if (DynamicUtilities.getIsPopupModified(node, false)) {
                popupMenu = null;
                searchField.setPopupMenu(null);
            }
            boolean hasPopupMenu = DynamicUtilities.getHasPopupMenu(node, false);
            this.searchField.setPopupMenu(hasPopupMenu);
            this.popupMenu = null;
            this.submitPopup = null;
        }
        // Installs the rebuilt menu, or null when none was given.
        this.searchField.setPopupMenu(this.popupMenu);
        this.searchField.setEnabled(this.enabled);
        this.searchField.setEditable(DynamicUtilities.getIsEditable(node, this.searchField.isEditable()));
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() instanceof JMenuItem) {
            // Button group rules are applied before the selection is dispatched. Without a popup
            // submit, menu clicks change only the checkboxes.
            DynamicSearchFieldButtonGroup.handleAction(this.buttonGroups, actionEvent);
            if (this.submitPopup != null) {
                this.getDynamicRootComponent().dynamicEventOccurred(this, (JMenuItem)actionEvent.getSource(), DynamicEvent.SELECT, this.submitPopup, new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), actionEvent));
            }
        }
    }

    @Override
    public void actionPerformed(DynamicSearchField searchField, int type) {
        int dynamicEvent;
        if (this.submit != null) {
            // A clear-button click maps to CLICK, return or focus loss to SUBMIT, a popup fetch to
            // FETCH, and every other type, such as auto submit, to AUTO_SUBMIT.
            if (3 == type) {
                dynamicEvent = DynamicEvent.CLICK;
            } else if (0 == type || 1 == type) {
                dynamicEvent = DynamicEvent.SUBMIT;
            } else if (4 == type) {
                dynamicEvent = DynamicEvent.FETCH;
            } else {
                dynamicEvent = DynamicEvent.AUTO_SUBMIT;
            }
            this.getDynamicRootComponent().dynamicEventOccurred(this, null, dynamicEvent, this.submit);
        }
    }

    public static DynamicComponent getDynamicComponent(DynamicComponent parent, Object event, DynamicComponent listener, XMLNode node) {
        // Returns null for any tag other than "searchfield".
        if (!DynamicSearchFieldComponent.isEqualToTag("searchfield", node)) {
            return null;
        }
        return new DynamicSearchFieldComponent(parent, event, node);
    }

    /**
     * Marks overflow submenus so that getSelectedPopupMenuItemXML flattens them. The title is
     * wrapped in HTML so it is shown in italics.
     */
    private static class SpecialMenu
    extends JMenu {
        private static final long serialVersionUID = -7673744775301644358L;

        public SpecialMenu(String text) {
            super("<html><i>" + text + "</i></html>");
        }
    }

}
