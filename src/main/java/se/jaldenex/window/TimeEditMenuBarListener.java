/*
 * Callbacks for menu bar choices, each given a modifier int; menuSelected also receives the chosen
 * XMLNode and a path string.
 */
package se.jaldenex.window;

import se.jaldenex.xml.XMLNode;

public interface TimeEditMenuBarListener {

    /**
     * Distinct single bits, so several can be combined with | and tested with &.
     */
    static public final int SHIFT_MASK = 0x01;
    static public final int ALT_MASK = 0x02;
    static public final int CTRL_MASK = 0x04;

    public void menuAboutSelected( int modifier );
    public void menuContactSupportSelected( int modifier );
    public void menuPreferencesSelected( int modifier );
    public void menuQuitSelected( int modifier );
    public void menuLogoutSelected( int modifier );
    public void menuRestoreSelected( int modifier );
    public void menuSelected( int modifier, XMLNode node, String path );
}
