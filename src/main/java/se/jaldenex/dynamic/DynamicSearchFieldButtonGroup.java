/*
 * Makes groups of checkbox menu items follow radio-button-like rules. Each group is set up by a
 * spec string "name;multi;unselectable", where "1" turns a flag on. The static helpers work on a
 * whole collection: addButtonGroup puts an item into the first group whose spec matches or else
 * creates a new group, handleAction passes an event to the first group that owns its source, and
 * clear empties everything.
 */
package se.jaldenex.dynamic;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class DynamicSearchFieldButtonGroup {
    private final String name;
    private final boolean isMultiSelectable;
    private final boolean isUnselectable;
    /**
     * Chooses the modifier that marks a multi-select click: ActionEvent.META_MASK (4) when true,
     * CTRL_MASK (2) otherwise.
     */
    private final boolean isMacintosh;
    /**
     * Membership is by identity, and addMember skips an item that is already present, so an item
     * appears at most once per group.
     */
    private final LinkedList<JCheckBoxMenuItem> members;

    public DynamicSearchFieldButtonGroup(String name, boolean isMultiSelectable, boolean isUnselectable, boolean isMacintosh) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
        this.isMultiSelectable = isMultiSelectable;
        this.isUnselectable = isUnselectable;
        this.isMacintosh = isMacintosh;
        this.members = new LinkedList<JCheckBoxMenuItem>();
    }

    public void addMember(JCheckBoxMenuItem member) {
        if (!isMember((Object)member)) {
            members.add(member);
        }
    }

    public void clear() {
        this.members.clear();
    }

    private boolean isMember(Object obj) {
        for (JMenuItem item : members) {
            if (item == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swing has already toggled the clicked checkbox when this runs. Returns false without
     * touching anything when the source is not a member. Without the modifier, or in a
     * single-select group, every other item is deselected.
     */
    public boolean handleAction(ActionEvent actionEvent) {
        if (isMember(actionEvent.getSource())) {
            JCheckBoxMenuItem source = (JCheckBoxMenuItem)actionEvent.getSource();
            boolean flag1 = (actionEvent.getModifiers() & ((isMacintosh) ? 4 : 2)) != 0;
            if (isMultiSelectable && flag1) {
                if (!isUnselectable) {
                    int count = 0;
                    for (JCheckBoxMenuItem item : members) {
                        if (item.isSelected()) {
                            ++count;
                        }
                    }
                    // In a multi-select group that may not be left empty, a modified click that
                    // turned off the last selected item turns it back on.
                    if (!(count != 0)) {
                        source.setSelected(true);
                    }
                }
            } else {
                int count = 0;
                for (JCheckBoxMenuItem item : members) {
                    if (item != source) {
                        if (item.isSelected()) {
                            ++count;
                        }
                        item.setSelected(false);
                    }
                }
                // The source is forced on unless the group allows an empty state and no other item
                // was selected. For example, clicking the only selected item leaves it off in an
                // unselectable group, but turns it back on in any other group.
                if (count != 0 || !isUnselectable) {
                    source.setSelected(true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Parses the spec the same way as addButtonGroup and compares all three parts. "sort;1" gives
     * name sort, multi-select on and unselectable off, so it matches a group built from "sort;1;0"
     * but not one built from "sort;1;1". The platform flag is not compared.
     */
    public boolean matches(String str) {
        String name = "";
        boolean isMultiSelectable = false;
        boolean isUnselectable = false;
        String[] argument = str.split(";");
        if (argument != null) {
            if (argument.length > 0) {
                name = argument[0];
            }
            if (argument.length > 1) {
                isMultiSelectable = "1".equals(argument[1]);
            }
            if (argument.length > 2) {
                isUnselectable = "1".equals(argument[2]);
            }
        }
        return this.name.equals(name) && this.isMultiSelectable == isMultiSelectable && this.isUnselectable == isUnselectable;
    }

    /**
     * The first matching group receives the item and no new group is made, so items with the same
     * spec end up together.
     */
    public static void addButtonGroup(Collection<DynamicSearchFieldButtonGroup> collection, String str, JCheckBoxMenuItem member, boolean isMacintosh) {
        for (DynamicSearchFieldButtonGroup group : collection) {
            if (group.matches(str)) {
                group.addMember(member);
                return;
            }
        }
        String name = "";
        boolean isMultiSelectable = false;
        boolean isUnselectable = false;
        String[] argument = str.split(";");
        if (argument != null) {
            if (argument.length > 0) {
                name = argument[0];
            }
            if (argument.length > 1) {
                isMultiSelectable = "1".equals(argument[1]);
            }
            if (argument.length > 2) {
                isUnselectable = "1".equals(argument[2]);
            }
        }
        DynamicSearchFieldButtonGroup dynamicSearchFieldButtonGroup = new DynamicSearchFieldButtonGroup(name, isMultiSelectable, isUnselectable, isMacintosh);
        dynamicSearchFieldButtonGroup.addMember(member);
        collection.add(dynamicSearchFieldButtonGroup);
    }

    public static void handleAction(Collection<DynamicSearchFieldButtonGroup> collection, ActionEvent actionEvent) {
        for (DynamicSearchFieldButtonGroup group : collection) {
            if (group.handleAction(actionEvent)) {
                return;
            }
        }
    }

    public static void clear(Collection<DynamicSearchFieldButtonGroup> collection) {
        for (DynamicSearchFieldButtonGroup group : collection) {
            group.clear();
        }
        collection.clear();
    }
}
