/*
 * Holds one outcome of a TimeEditModalDialog: either an int action code or an arbitrary object
 * result, chosen by which constructor is used, plus the key modifiers of the click that produced
 * it. The getters for the other kind return INVALID_ACTION or null, so callers test hasAction or
 * hasResult first.
 */
package se.jaldenex.window;

public class TimeEditModalDialogResult {

    private final Object source;
    /**
     * True for the int constructor; decides which of action and result is meaningful.
     */
    private final boolean hasAction;
    private final int action;
    private final Object result;
    /**
     * Not final, because the dialog sets it on each button click, so a reused result object
     * reports the latest click.
     */
    private TimeEditModifier modifier;

    protected TimeEditModalDialogResult( Object source, int action ) {
        this.source = source;
        this.hasAction = true;
        this.action = action;
        this.result = null;
        this.modifier = null;
    }

    protected TimeEditModalDialogResult( Object source, Object result ) {
        this.source = source;
        this.hasAction = false;
        this.action = TimeEditModalDialog.INVALID_ACTION;
        this.result = result;
        this.modifier = null;
    }

    public Object getSource() {
        return source;
    }

    /**
     * True for any object result, even when that object is null.
     */
    public boolean hasResult() {
        return !hasAction;
    }

    public Object getResult() {
        return (hasAction ? null : result);
    }

    public boolean hasAction() {
        return hasAction;
    }

    public int getAction() {
        return (hasAction ? action : TimeEditModalDialog.INVALID_ACTION);
    }

    public TimeEditModifier getModifier() {
        return modifier;
    }

    public void setModifier( TimeEditModifier modifier ) {
        this.modifier = modifier;
    }

    /**
     * Every isXAction test returns false for object results, isInvalidAction included.
     */
    public boolean isCloseAction() {
        return (hasAction ? action == TimeEditModalDialog.CLOSE_ACTION : false);
    }

    public boolean isYesAction() {
        return (hasAction ? action == TimeEditModalDialog.YES_ACTION : false);
    }

    public boolean isNoAction() {
        return (hasAction ? action == TimeEditModalDialog.NO_ACTION : false);
    }

    public boolean isOkAction() {
        return (hasAction ? action == TimeEditModalDialog.OK_ACTION : false);
    }

    public boolean isCancelAction() {
        return (hasAction ? action == TimeEditModalDialog.CANCEL_ACTION : false);
    }

    public boolean isInvalidAction() {
        return (hasAction ? action == TimeEditModalDialog.INVALID_ACTION : false);
    }

    /**
     * Examples: action 3 gives "Action: OK_ACTION", an unknown code such as 9 gives "Action:
     * INVALID_ACTION", a String result "yes" gives "java.lang.String: yes", and a null object
     * result gives "NULL".
     */
    public String toString() {
        String name;

        if (hasAction) {
            switch (action) {

                case TimeEditModalDialog.CLOSE_ACTION:
                    name = "CLOSE_ACTION";
                    break;

                case TimeEditModalDialog.YES_ACTION:
                    name = "YES_ACTION";
                    break;

                case TimeEditModalDialog.NO_ACTION:
                    name = "NO_ACTION";
                    break;

                case TimeEditModalDialog.OK_ACTION:
                    name = "OK_ACTION";
                    break;

                case TimeEditModalDialog.CANCEL_ACTION:
                    name = "CANCEL_ACTION";
                    break;

                default:
                    name = "INVALID_ACTION";
            }

            return "Action: " + name;
        }

        if (result != null) {
            return result.getClass().getName() + ": " + result.toString();
        }

        return "NULL";
    }
}
