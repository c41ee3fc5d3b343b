/*
 * Part of the stand-in for the scheduling server (see StandInServer): the forms window.
 */
package standin;

import se.jaldenex.xml.XMLNode;

class FormsStandIn implements StandInWindow {

    private final String userName;

    FormsStandIn(String userName) {
        this.userName = userName;
    }

    @Override
    public XMLNode open(String id) {
        XMLNode window = new XMLNode("window");
        window.addAttribute("id", id);
        window.addAttribute("action_id", "forms");
        window.addAttribute("title", "Forms (" + userName + ")");
        return window;
    }

    @Override
    public void answer(XMLNode window, XMLNode reply) {
    }
}
