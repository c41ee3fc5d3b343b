/*
 * Immutable set of five flags (alt, ctrl, shift, right click, double click) that describes how a
 * click or action was made, built from an ActionEvent, a MouseEvent, explicit booleans or a
 * comma-separated string. A right click never also counts as ctrl or double click, and on
 * Macintosh the event constructors treat the Command (Meta) key as ctrl. toString writes the
 * string form that the String constructor reads back.
 */
package se.jaldenex.window;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class TimeEditModifier {

    private final boolean alt;
    private final boolean ctrl;
    private final boolean shift;
    private final boolean rightClick;
    private final boolean doubleClick;

    public TimeEditModifier() {
        this.alt = false;
        this.ctrl = false;
        this.shift = false;
        this.rightClick = false;
        this.doubleClick = false;
    }

    /**
     * Matches by substring, in any order. Example: "RIGHT,CTRL,DOUBLE" gives a right click only,
     * since RIGHT suppresses CTRL and DOUBLE; "ALT,SHIFT" gives alt and shift.
     */
    public TimeEditModifier( String modifier ) {

        if (modifier == null || modifier.equals("")) {
            this.alt = false;
            this.ctrl = false;
            this.shift = false;
            this.rightClick = false;
            this.doubleClick = false;
            return;
        }

        boolean rightClick, doubleClick;

        rightClick = (modifier.indexOf("RIGHT") != -1);
        alt = (modifier.indexOf("ALT") != -1);
        ctrl = (!rightClick && (modifier.indexOf("CTRL") != -1));
        shift = (modifier.indexOf("SHIFT") != -1);
        doubleClick = (!rightClick && (modifier.indexOf("DOUBLE") != -1));

        this.rightClick = rightClick;
        this.doubleClick = doubleClick;
    }

    /**
     * ctrl and doubleClick are dropped when rightClick is true.
     */
    public TimeEditModifier( boolean alt, boolean ctrl, boolean shift, boolean rightClick, boolean doubleClick ) {
        this.alt = alt;
        this.ctrl = (!rightClick && ctrl);
        this.shift = shift;
        this.rightClick = rightClick;
        this.doubleClick = (!rightClick && doubleClick);
    }

    /**
     * Action events carry no mouse button or click count, so rightClick and doubleClick stay
     * false; on Macintosh the Meta key counts as ctrl.
     */
    public TimeEditModifier( boolean isMacintosh, ActionEvent ae ) {

        int modifiers = ae.getModifiers();

        boolean alt, ctrl, shift, rightClick, doubleClick;

        alt = ((modifiers & ActionEvent.ALT_MASK) != 0);
        ctrl = (isMacintosh ? ((modifiers & ActionEvent.META_MASK) != 0) : ((modifiers & ActionEvent.CTRL_MASK) != 0));
        shift = ((modifiers & ActionEvent.SHIFT_MASK) != 0);
        rightClick = false;
        doubleClick = false;

        this.alt = alt;
        this.ctrl = ctrl;
        this.shift = shift;
        this.rightClick = rightClick;
        this.doubleClick = doubleClick;
    }

    /**
     * A right click is button 3 or, on Macintosh, a Control-click, and it clears ctrl; otherwise
     * on Macintosh ctrl means Meta rather than Control. Alt is read from the extended modifiers,
     * and a click count of two or more gives a double click. Example on Macintosh: Control plus
     * button 1 yields a right click with ctrl false.
     */
    public TimeEditModifier( boolean isMacintosh, MouseEvent me ) {

        int modifiers = me.getModifiers();

        boolean alt, ctrl, shift, rightClick, doubleClick;

        alt = ((me.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0);
        ctrl = ((modifiers & MouseEvent.CTRL_MASK) != 0);
        shift = ((modifiers & MouseEvent.SHIFT_MASK) != 0);
        rightClick = (me.getButton() == MouseEvent.BUTTON3);

        if (!rightClick && isMacintosh) {
            rightClick = ((modifiers & MouseEvent.CTRL_MASK) != 0);
        }

        if (rightClick) {
            ctrl = false;
        } else if (isMacintosh) {
            ctrl = ((modifiers & MouseEvent.META_MASK) != 0);
        }

        doubleClick = (!rightClick && (me.getClickCount() >= 2));

        this.alt = alt;
        this.ctrl = ctrl;
        this.shift = shift;
        this.rightClick = rightClick;
        this.doubleClick = doubleClick;
    }

    public boolean isAltClick() {
        return this.alt;
    }

    public boolean isCtrlClick() {
        return this.ctrl;
    }

    public boolean isShiftClick() {
        return this.shift;
    }

    public boolean isRightClick() {
        return this.rightClick;
    }

    public boolean isDoubleClick() {
        return this.doubleClick;
    }

    /**
     * Also true for right clicks, since those never set doubleClick.
     */
    public boolean isSingleClick() {
        return (!this.doubleClick);
    }

    public boolean isLeftClick() {
        return (!this.rightClick);
    }

    public boolean isSingleLeftClick() {
        return (!this.rightClick && !this.doubleClick);
    }

    public boolean isPlainSingleClick() {
        return (!this.alt && !this.ctrl && !this.shift && !this.rightClick && !doubleClick);
    }

    public boolean isPlainDoubleClick() {
        return (!this.alt && !this.ctrl && !this.shift && !this.rightClick && doubleClick);
    }

    public boolean isPlainRightClick() {
        return (!this.alt && !this.ctrl && !this.shift && this.rightClick && !doubleClick);
    }

    /**
     * Unlike isPlainSingleClick, this allows a double click.
     */
    public boolean isPlainClick() {
        return (!this.alt && !this.ctrl && !this.shift && !this.rightClick);
    }

    public boolean hasModifier() {
        return (this.alt || this.ctrl || this.shift || this.rightClick || this.doubleClick);
    }

    public String getAttributeValue() {
        return toString();
    }

    /**
     * Joins the set flags in the fixed order ALT, CTRL, SHIFT, RIGHT, DOUBLE and strips the
     * trailing comma. Example: ctrl and shift give "CTRL,SHIFT"; no flags give an empty string.
     */
    public String toString() {

        String modifier = "";

        if (alt) {
            modifier += "ALT,";
        }

        if (ctrl) {
            modifier += "CTRL,";
        }

        if (shift) {
            modifier += "SHIFT,";
        }

        if (rightClick) {
            modifier += "RIGHT,";
        }

        if (doubleClick) {
            modifier += "DOUBLE,";
        }

        if (!modifier.equals("")) {
            modifier = modifier.substring(0, modifier.length()-1);
        }

        return modifier;
    }
}
