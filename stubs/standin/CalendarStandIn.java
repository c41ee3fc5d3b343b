/*
 * Part of the stand-in for the scheduling server (see StandInServer): the calendar window.
 */
package standin;

import se.jaldenex.xml.XMLNode;

class CalendarStandIn implements StandInWindow {

    private final String userName;

    CalendarStandIn(String userName) {
        this.userName = userName;
    }

    @Override
    public XMLNode open(String id) {
        XMLNode window = new XMLNode("window");
        window.addAttribute("id", id);
        window.addAttribute("action_id", "calendar");
        window.addAttribute("title", "Calendar (" + userName + ")");
        return window;
    }

    @Override
    public void answer(XMLNode window, XMLNode reply) {
    }
}
