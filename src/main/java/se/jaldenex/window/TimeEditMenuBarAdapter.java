/*
 * Implements every TimeEditMenuBarListener callback as an empty method, so a subclass overrides
 * only the menu events it needs and ignores the rest.
 */
package se.jaldenex.window;

import se.jaldenex.xml.XMLNode;

public class TimeEditMenuBarAdapter implements TimeEditMenuBarListener {

    public void menuAboutSelected( int modifier ) {}
    public void menuPreferencesSelected( int modifier ) {}
    public void menuLogoutSelected( int modifier ) {}
    public void menuRestoreSelected( int modifier ) {}
    public void menuQuitSelected( int modifier ) {}
    public void menuSelected( int modifier, XMLNode node, String value ) {}
    public void menuContactSupportSelected( int modifier ) {}
}
