/*
 * Part of the stand-in for the scheduling server (see StandInServer): one window that the
 * stand-in keeps open for a client.
 */
package standin;

import se.jaldenex.xml.XMLNode;

interface StandInWindow {

    /** The window node that opens this window under the given id. */
    XMLNode open(String id);

    /** Adds to the reply what a message from this window (its window node) calls for. */
    void answer(XMLNode window, XMLNode reply);
}
