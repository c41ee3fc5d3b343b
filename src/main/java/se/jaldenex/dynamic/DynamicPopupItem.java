/*
 * Read-only view of a popup entry: separator status, enabled and style flags, title and tooltip.
 */
package se.jaldenex.dynamic;

public interface DynamicPopupItem
{
    public abstract boolean isSeparator();

    public abstract boolean isEnabled();

    public abstract boolean isItalic();

    public abstract boolean isBold();

    public abstract String getTitle();

    public abstract String getToolTip();
}
