/*
 * Part of the stand-in for the scheduling server (see StandInServer): a plain window, the kind
 * that About, Preferences and other menu items open, with a menu of its own.
 */
package standin;

import java.util.Map;

import se.jaldenex.xml.XMLNode;

class PlainWindow implements StandInWindow {

    private static final Map<String, String> TITLES = Map.of("about", "About", "preferences", "Preferences",
            "notes", "Notes", "report_a_problem", "Report a problem");

    private final String actionId;
    private final String title;
    private final String userName;
    private String id;
    private int renames;

    PlainWindow(String actionId, String userName) {
        this.actionId = actionId;
        this.title = TITLES.getOrDefault(actionId, actionId);
        this.userName = userName;
    }

    @Override
    public XMLNode open(String id) {
        this.id = id;
        XMLNode window = StandInServer.window(id, actionId,
                "about".equals(actionId) || "preferences".equals(actionId) ? actionId : "plain", title + " (" + userName + ")", "420 300");
        XMLNode file = StandInServer.item(window.addChild("menu"), "file", "File");
        StandInServer.item(file, "rename", "Rename window");
        return window;
    }

    /** The window's menu item "rename" gives it a title that counts the renames. */
    @Override
    public void answer(XMLNode event, XMLNode reply) {
        XMLNode action = event.findChild("action");
        if (action != null && "rename".equals(action.getAttribute("id"))) {
            XMLNode window = reply.addChild("window");
            window.addAttribute("id", id);
            window.addAttribute("title", title + " renamed " + ++renames);
        }
    }
}
