/*
 * Callback through which a search field reports submits, focus loss, auto submits, clear-button
 * clicks and popup fetches, each identified by an int code.
 */
package se.jaldenex.dynamic;

public interface DynamicSearchFieldListener {
    public static final int SEARCH_FIELD_SUBMIT_RETURN = 0;
    public static final int SEARCH_FIELD_FOCUS_LOST = 1;
    public static final int SEARCH_FIELD_AUTO_SUBMIT = 2;
    public static final int CLEAR_BUTTON_CLICK = 3;
    public static final int FETCH_POPUP_MENU = 4;
    public void actionPerformed(DynamicSearchField searchField, int type);
}
