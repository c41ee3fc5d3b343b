/*
 * Part of the stand-in for the scheduling server (see StandInServer): the forms window. Its sidebar
 * and belowbar hold dynamic forms built from the table of component specs below, and each form
 * event is answered with <dynamic event="update"> changes computed from what the client submits.
 */
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.jaldenex.xml.XMLNode;
import se.jaldenex.xml.XMLParser;

class FormsStandIn implements StandInWindow {

    /** The rooms that the search field searches. */
    static final String[] ROOMS = {"Aula", "Bergsalen", "Biblioteket", "Datasalen", "Gymnastiksalen",
            "Hörsal A", "Hörsal B", "Labbet", "Musiksalen", "Seminarierum 1", "Seminarierum 2"};

    /** Tags of the parts of a component that events name. */
    private static final String PARTS = "tab|expand|item|popupmenu|row|node";

    /** The sidebar form: one row per spec, a caption and one component (XML with ' for "). */
    private static final String[][] SIDE = {
            {"", "<label id='status' title='Ready' foregroundcolor='005500'/>"},
            {"label", "<label id='plain' title='A plain label' tooltip='Plain'/>"},
            {"link", "<label id='link' title='Help page' url='localhost/help' submit='0'/>"},
            {"e-mail", "<label id='mail' title='Write to support' email='support@example.com' submit='0'/>"},
            {"web site", "<textfield id='site' url='1' value='localhost/help' tooltip='Alt-click to open' submit='1'/>"},
            {"name", "<textfield id='name' groups='person' submit='1'/>"},
            {"password", "<passwordfield id='pw' groups='person' submit='person'/>"},
            {"", "<button id='greet' title='Greet' submit='person'/>"},
            {"", "<label id='greeting' title='-'/>"},
            {"", "<button id='apply' title='Apply all' enabled='person' submit='2'/>"},
            {"", "<checkbox id='agree' title='I agree' submit='1'/>"},
            {"", "<button id='send' title='Send' enabled='0' submit='0'/>"},
            {"image button", "<button id='starbutton' image='star' tooltip='Star' submit='0'/>"},
            {"size", "<radiobutton id='small' title='Small' buttongroup='size' value='1' submit='1'/>"},
            {"", "<radiobutton id='large' title='Large' buttongroup='size' submit='1'/>"},
            {"notes", "<textarea id='notes' groups='notes'>Notes</textarea>"},
            {"", "<button id='savenotes' title='Save notes' enabled='notes' submit='notes'/>"},
            {"slider", "<slider id='level' groups='levels' min='0' max='10' value='3' majortick='5' minortick='1' paintlabels='1' submit='1'/>"},
            {"spinner", "<spinner id='count' min='1' max='20' value='2' submit='1'/>"},
            {"date", "<datespinner id='day' value='TODAY' min='TODAY-30' max='TODAY+365' submit='1'/>"},
            {"until", "<datespinner id='until' value='TODAY+7'/>"},
            {"from", "<datespinner id='from' min='TODAY'/>"},
            {"time", "<timespinner id='time' hour='7-20+1' minute='0-55+5' value='600' submit='1'/>"},
            {"popup", "<popup id='room' submit='1'><item id='r1' title='Room 1'/><item id='r2' title='Room 2' value='1'/>"
                    + "<item/><item id='r3' title='Room 3'/></popup>"},
            {"text popup", "<textpopup id='course' value='Maths' submit='1'><popup><item value='Maths'/>"
                    + "<item value='Physics'/><item value='History'/></popup></textpopup>"},
            {"search", "<searchfield id='search' title='Search rooms' submit='1' haspopupmenu='1' hasdelayedpopupmenu='1'/>"},
            {"filter", "<searchfield id='filter' title='Filter' submit='1' autosearch='0'><popupmenu submit='1'>"
                    + "<item id='names' title='Names' selected='1' buttongroup='by'/><item id='codes' title='Codes' selected='0'"
                    + " buttongroup='by'/><item/><item id='clear' title='Clear'/></popupmenu></searchfield>"},
            {"traffic light", "<trafficlight id='light' size='3' vertical='0' value='1 0 0'/>"},
            {"image", "<image id='logo' image='logo'/>"},
            {"file", "<file_button id='upload' title='Upload file' enabled='0' submit='1'/>"},
            {"", "<label id='uploaded' title='No file'/>"},
            {"space", "<space width='10' height='10'/>"},
            {"unknown", "<gizmo id='x'/>"},
    };

    /** The belowbar form: one cell per spec, in one row under a status row. */
    private static final String[] BELOW = {
            "<list id='people' cols='2' rows='40' visiblerows='5' vScroll='2' dragable='1' submit='1' fontsize='15'>"
                    + "<cols><col width='90'><header title='Name'/></col><col><header title='Room'/></col></cols>"
                    + "<footer><item title='Show more'/></footer></list>",
            "<list id='chosen' cols='1' rows='1' visiblerows='5' dropables='people' submit='1'>"
                    + "<cols><col><header title='Chosen'/></col></cols><row id='none'><c title='(drop here)'/></row></list>",
            "<popuplist id='order' title='Add a course' cols='1' visiblerows='3' sorted='1' submit='1' submitreordered='1'>"
                    + "<row selectedorder='0'><item title='Maths'/></row><row><item title='Physics'/></row>"
                    + "<row><item title='History'/></row></popuplist>",
            "<tree id='tree' groups='places' dragable='1' dropables='tree' submit='1'><row><row title='Buildings' expanded='1'>"
                    + "<row title='House A' dragable='1'/><row title='House B' dragable='1'/></row>"
                    + "<row title='Outdoors' dragable='1'/></row></tree>",
            "<tabpane id='tabs' submit='1'><tab id='left' title='Left' selected='1' imagekind='calendar_position' imageids='1' imagename='star'>"
                    + "<label id='lefttext' title='Left part'/></tab>"
                    + "<tab id='right' title='Right' imagekind='calendar_position' imageids='2'><label id='righttext' title='Right part'/></tab></tabpane>",
            "<expandpane id='panes' submit='1'><expand id='e1' title='First' expanded='1'><label id='e1text' title='Inside one'/></expand>"
                    + "<expand id='e2' title='Second'><scrollpane id='scroll' height='40'><singlepane id='single'>"
                    + "<label id='e2text' title='In a scroll and single pane'/></singlepane></scrollpane></expand></expandpane>",
            "<flowpane id='flow'><w><button id='f1' title='Lock tree' submit='1'/></w><w><button id='f2' title='Two' submit='1'/></w>"
                    + "<w><button id='f3' image='star' submit='1'/></w></flowpane>",
    };

    private final String userName;
    private String id;
    /** The forms as sent, kept up to date with the changes sent since. */
    private XMLNode side;
    private XMLNode below;
    private String sideWidth = "360";
    private String belowHeight = "190";
    private final List<String> chosen = new ArrayList<>();
    private int opened;
    /** How many events each component has sent. */
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    /** Set when the answer must send the whole form rather than an update of it. */
    private boolean rebuild;

    FormsStandIn(String userName) {
        this.userName = userName;
    }

    @Override
    public XMLNode open(String id) {
        this.id = id;
        XMLNode window = StandInServer.window(id, "forms", "plain", "Forms (" + userName + ")", "960 690");
        // Two calendar parts, so that the tabs can show where each lies.
        XMLNode calendar = window.addChild("calendar");
        for (int i = 1; i <= 2; i++) {
            XMLNode table = calendar.addChild("table");
            table.addAttribute("id", i);
            table.addAttribute("top", 0);
            table.addAttribute("left", (i - 1) * 50);
            table.addAttribute("width", 50);
            table.addAttribute("height", 100);
        }
        StringBuilder form = new StringBuilder("<scrollpane id='sidescroll'><tablepane id='form'>");
        for (String[] row : SIDE) {
            String fill = row[1].matches("<(textfield|passwordfield|textarea|searchfield|textpopup) .*") ? " horizontalalignment='fill'" : "";
            if (row[1].startsWith("<textarea"))
                fill += " heights='50' verticalalignment='fill'";
            form.append(row[0].isEmpty() ? "<r><c colspan='2'>" : "<r><c><label title='" + row[0] + "'/></c><c" + fill + ">")
                    .append(row[1]).append("</c></r>");
        }
        int today = (int) LocalDate.now().toEpochDay();
        side = parse(form.append("</tablepane></scrollpane>").toString().replace("TODAY-30", "" + (today - 30))
                .replace("TODAY+365", "" + (today + 365)).replace("TODAY+7", "" + (today + 7)).replace("TODAY", "" + today), "side");
        form = new StringBuilder("<scrollpane id='belowscroll' hScroll='2'><tablepane id='below'><r><c colspan='" + BELOW.length
                + "'><label id='status' title='Ready' foregroundcolor='005500'/></c></r><r>");
        for (String cell : BELOW)
            form.append(cell.startsWith("<tabpane") ? "<c widths='170' heights='120'>" : "<c verticalalignment='top'>").append(cell).append("</c>");
        below = parse(form.append("</r></tablepane></scrollpane>").toString(), "below");
        fillPeople(find(below, "people"), 0, 9);
        window.addChild(bar("belowbar", below.copy()));
        window.addChild(bar("sidebar", side.copy()));
        return window;
    }

    private static XMLNode parse(String form, String rootId) {
        XMLNode root = new XMLNode("dynamic");
        root.addAttribute("id", rootId);
        root.addChild(XMLParser.parse(form.replace('\'', '"')));
        return root;
    }

    private XMLNode bar(String name, XMLNode dynamic) {
        XMLNode bar = new XMLNode(name);
        bar.addAttribute("event", "show");
        bar.addAttribute(name.equals("sidebar") ? "width" : "height", name.equals("sidebar") ? sideWidth : belowHeight);
        bar.addChild(dynamic);
        return bar;
    }

    /** The rows from..to (inclusive) of the people list: a person and a room each. */
    private static void fillPeople(XMLNode list, int from, int to) {
        for (int i = from; i <= Math.min(to, 39); i++) {
            XMLNode row = list.addChild("row");
            row.addAttribute("id", "p" + i);
            row.addAttribute("index", i);
            row.addChild("c").addAttribute("title", "Person " + (i + 1));
            row.addChild("c").addAttribute("title", ROOMS[i % ROOMS.length]);
        }
    }

    /** A form message is answered with updates of the bar it came from; a bar resize is noted there too. */
    @Override
    public void answer(XMLNode event, XMLNode reply) {
        for (String barName : new String[] {"sidebar", "belowbar"}) {
            XMLNode bar = event.findChild(barName);
            if (bar == null)
                continue;
            boolean isSide = barName.equals("sidebar");
            XMLNode form = isSide ? side : below;
            Map<String, XMLNode> changes = new LinkedHashMap<>();
            XMLNode dynamic = bar.findChild("dynamic");
            String status;
            if (dynamic == null) {
                String size = bar.getAttribute("size");
                if (isSide)
                    sideWidth = size;
                else
                    belowHeight = size;
                status = barName + " resized to " + size;
            } else {
                status = formEvent(dynamic, form, changes);
            }
            change(form, changes, "status", "title", status);
            XMLNode update = form.copy();
            if (!rebuild) {
                update = new XMLNode("dynamic");
                update.addAttribute("id", form.getAttribute("id"));
                update.addAttribute("event", "update");
                update.addChild(update(form.getFirstChild(), changes));
            }
            rebuild = false;
            XMLNode window = reply.addChild("window");
            window.addAttribute("id", id);
            window.addChild(bar(barName, update));
        }
    }

    /** Computes the changes that one form event calls for, and returns the status line. */
    private String formEvent(XMLNode dynamic, XMLNode form, Map<String, XMLNode> changes) {
        String name = dynamic.getAttribute("event");
        List<XMLNode> path = new ArrayList<>();
        for (XMLNode n = dynamic.findChild("src"); n != null && n.hasChildren(); n = n.getFirstChild())
            path.add(n.getFirstChild());
        // The source is the innermost component; tabs, expanders, menu items and rows are parts of it.
        XMLNode last = path.isEmpty() ? new XMLNode("none") : path.get(path.size() - 1);
        XMLNode source = last;
        for (int i = path.size() - 1; i >= 0 && (!source.hasAttribute("id") || source.getName().matches(PARTS)); i--)
            source = path.get(i);
        for (XMLNode n : path)
            if (n.hasAttribute("dstrow")) // a drop names the target, then holds what was dragged
                source = n;
        String src = source.getAttribute("id");
        Map<String, String> values = new LinkedHashMap<>();
        XMLNode extra = dynamic.findChild("extra");
        if (extra != null)
            collect(extra, values);
        if (extra != null && "upload".equals(src)) {
            XMLNode file = findNode(extra, "upload");
            long bytes = 0;
            for (XMLNode bin : file.findChildren("bin"))
                bytes += Base64.getMimeDecoder().decode(bin.getValue()).length;
            change(form, changes, "uploaded", "title", file.findChildValue("name") + ": " + bytes + " bytes");
            values.remove("upload");
        }
        if (last.getName().equals("tab")) {
            // The client shows another tab only when the server sends the pane again with it selected.
            for (XMLNode tab : find(form, src).getChildren())
                tab.addAttribute("selected", tab.getAttribute("id").equals(last.getAttribute("id")) ? 1 : 0);
            rebuild = true;
        }
        String note = "";
        switch (src == null ? "" : src) {
            case "greet":
                change(form, changes, "greeting", "title", "Hello, " + values.getOrDefault("name", "?")
                        + " (password of " + values.getOrDefault("pw", "").length() + " characters)");
                break;
            case "link":
            case "mail":
                change(form, changes, src, "title", find(form, src).getAttribute("title").replaceAll(" \\(.*", "")
                        + " (opened " + ++opened + ")");
                break;
            case "site":
                change(form, changes, "site", "value", values.get("site").trim().toLowerCase());
                break;
            case "count":
                change(form, changes, "level", "value", values.get("count"));
                break;
            case "day":
                change(form, changes, "until", "value", "" + (Integer.parseInt(values.get("day")) + 7));
                break;
            case "agree":
                change(form, changes, "send", "enabled", "check".equals(name) ? "1" : "0");
                change(form, changes, "upload", "enabled", "check".equals(name) ? "1" : "0");
                break;
            case "search":
            case "filter":
                note = search(form, changes, src, name, values.getOrDefault(src, ""), extra);
                break;
            case "people":
                if ("list_update".equals(name)) {
                    XMLNode list = change(form, changes, "people", "rows", "40");
                    fillPeople(list, source.getIntAttribute("minrow", 0), source.getIntAttribute("maxrow", 0));
                } else if ("list_footer".equals(name)) {
                    change(form, changes, "people", "title", null).addChild("footer").addChild("item")
                            .addAttribute("title", "40 people in " + ROOMS.length + " rooms");
                }
                break;
            case "f1":
                boolean lock = !"0".equals(find(form, "tree").getAttribute("enabled"));
                change(form, changes, "tree", "enabled", lock ? "0" : "1");
                change(form, changes, "f1", "title", lock ? "Unlock tree" : "Lock tree");
                break;
            case "chosen":
                if ("drop".equals(name)) {
                    for (XMLNode row : findAll(dynamic, "row"))
                        if (row.getAttribute("id") != null && row.getAttribute("id").matches("p\\d+"))
                            chosen.add("Person " + (Integer.parseInt(row.getAttribute("id").substring(1)) + 1));
                    XMLNode list = change(form, changes, "chosen", "rows", "" + chosen.size());
                    for (int i = 0; i < chosen.size(); i++) {
                        XMLNode row = list.addChild("row");
                        row.addAttribute("id", "c" + i);
                        row.addChild("c").addAttribute("title", chosen.get(i));
                    }
                }
                break;
            default:
        }
        StringBuilder status = new StringBuilder(name + " " + src + " #" + counts.merge(src, 1, Integer::sum));
        if (source.hasAttribute("row"))
            status.append(" row ").append(source.getAttribute("row"));
        for (XMLNode n : path)
            if (path.indexOf(n) > path.indexOf(source) && n.getName().matches(PARTS) && (n.hasAttribute("id") || n.hasAttribute("index")))
                status.append(' ').append(n.getName()).append(' ').append(n.hasAttribute("id") ? n.getAttribute("id") : n.getAttribute("index"));
        String sep = ": ";
        for (Map.Entry<String, String> v : values.entrySet()) {
            status.append(sep).append(v.getKey()).append('=').append(v.getValue());
            sep = ", ";
        }
        return status.append(note).toString();
    }

    /**
     * The search field's fetch shows the matching rooms in its menu; a submit puts the first match
     * in the field. The filter field tells how many rooms match by the option chosen in its menu.
     */
    private String search(XMLNode form, Map<String, XMLNode> changes, String field, String event, String text, XMLNode extra) {
        XMLNode options = extra == null ? null : findNode(extra, field).findChild("popupmenu");
        boolean byCode = options != null && options.findChild("item", "id", "codes") != null;
        List<String> matches = new ArrayList<>();
        for (String room : ROOMS)
            if ((byCode ? "R" + room.length() : room).toLowerCase().contains(text.toLowerCase()))
                matches.add(room);
        String found = " (" + matches.size() + " rooms by " + (byCode ? "code" : "name") + ")";
        // An update of the filter field would have to send its option menu again, so it is left alone.
        if (field.equals("filter"))
            return found;
        if ("fetch".equals(event) || "auto_submit".equals(event)) {
            XMLNode menu = change(form, changes, field, "title", matches.size() + " matches").addChild("popupmenu");
            for (String room : matches) {
                XMLNode item = menu.addChild("item");
                item.addAttribute("id", room);
                item.addAttribute("title", room);
            }
        } else if ("submit".equals(event) && !matches.isEmpty()) {
            change(form, changes, field, "value", matches.get(0));
        }
        return found;
    }

    /** Adds (or extends) the change of one component and applies it to the kept form. */
    private static XMLNode change(XMLNode form, Map<String, XMLNode> changes, String id, String attribute, String value) {
        XMLNode node = find(form, id);
        XMLNode change = changes.computeIfAbsent(id, k -> {
            XMLNode c = new XMLNode(node.getName());
            c.addAttribute("id", id);
            if (node.getName().equals("tree")) // a tree takes its nodes anew from each update
                for (XMLNode child : node.getChildren())
                    c.addChild(child.copy());
            return c;
        });
        if (attribute != null && value != null) {
            change.addAttribute(attribute, value);
            node.addAttribute(attribute, value);
        }
        return change;
    }

    /**
     * The update of a component: its change, or for a container the updates of its children
     * wrapped as that container reads them (null when nothing in it changed).
     */
    private static XMLNode update(XMLNode node, Map<String, XMLNode> changes) {
        String id = node.getAttribute("id");
        if (id != null && changes.containsKey(id))
            return changes.get(id);
        String tag = node.getName();
        List<XMLNode> parts = new ArrayList<>();
        if (tag.equals("tablepane") || tag.equals("flowpane")) {
            for (XMLNode row : node.getChildren())
                for (XMLNode cell : tag.equals("flowpane") ? List.of(row) : row.getChildren())
                    for (XMLNode child : cell.getChildren())
                        addIfNotNull(parts, update(child, changes));
        } else if (tag.equals("tabpane") || tag.equals("expandpane")) {
            for (XMLNode tab : node.getChildren()) {
                XMLNode child = tab.hasChildren() ? update(tab.getFirstChild(), changes) : null;
                if (child != null) {
                    XMLNode wrapped = tab.copyNode(false);
                    wrapped.addChild(child);
                    parts.add(wrapped);
                }
            }
        } else if (tag.equals("scrollpane") || tag.equals("singlepane")) {
            addIfNotNull(parts, node.hasChildren() ? update(node.getFirstChild(), changes) : null);
        }
        if (parts.isEmpty())
            return null;
        XMLNode wrapper = new XMLNode(tag);
        wrapper.addAttribute("id", id);
        for (XMLNode part : parts)
            wrapper.addChild(part);
        return wrapper;
    }

    private static void addIfNotNull(List<XMLNode> list, XMLNode node) {
        if (node != null)
            list.add(node);
    }

    /** The submitted values by component id: the value attribute, or the text of a text area. */
    private static void collect(XMLNode node, Map<String, String> values) {
        String id = node.getAttribute("id");
        if (id != null && node.hasAttribute("value"))
            values.put(id, node.getAttribute("value"));
        else if (id != null && node.getName().equals("textarea"))
            values.put(id, node.getValue());
        else if (id != null && node.findChild("name") != null)
            values.put(id, node.findChildValue("name"));
        for (XMLNode child : node.getChildren())
            collect(child, values);
    }

    private static XMLNode find(XMLNode node, String id) {
        XMLNode found = findNode(node, id);
        if (found == null)
            throw new IllegalArgumentException("no component " + id);
        return found;
    }

    private static XMLNode findNode(XMLNode node, String id) {
        if (id.equals(node.getAttribute("id")))
            return node;
        for (XMLNode child : node.getChildren()) {
            XMLNode found = findNode(child, id);
            if (found != null)
                return found;
        }
        return null;
    }

    private static List<XMLNode> findAll(XMLNode node, String tag) {
        List<XMLNode> all = new ArrayList<>();
        if (node.getName().equals(tag))
            all.add(node);
        for (XMLNode child : node.getChildren())
            all.addAll(findAll(child, tag));
        return all;
    }
}
