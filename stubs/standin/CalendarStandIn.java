/*
 * Part of the stand-in for the scheduling server (see StandInServer): the calendar window. Two
 * tables (two rooms) show the days Monday to Friday with hour rows; the bookings live in memory
 * and every layout, hit test and change is computed from what the client sends.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.jaldenex.xml.XMLNode;

class CalendarStandIn implements StandInWindow {

    static final int TOP = 40;
    static final int LEFT = 50;
    static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri"};
    /** The rows of the sidebar list, by row id; a dropped row comes back with its id only. */
    static final Map<String, String> COURSES = new LinkedHashMap<>();

    static {
        COURSES.put("algebra", "Algebra");
        COURSES.put("biology", "Biology");
        COURSES.put("chemistry", "Chemistry");
    }

    /** One booking: a room (table), a day and minutes of the day. */
    static final class Booking {
        final long id;
        String table;
        int day;
        int start;
        int end;
        String text;

        Booking(long id, String table, int day, int start, int end, String text) {
            this.id = id;
            this.table = table;
            this.day = day;
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /** What the stand-in knows of one table: its reported size, scroll and pending press. */
    static final class Table {
        final String id;
        final String room;
        int width;
        int height;
        int firstHour = 8;
        int hours = 10;
        int[] down;
        String spotlight = "";

        Table(String id, String room) {
            this.id = id;
            this.room = room;
        }

        int colWidth() {
            return Math.max(1, (width - LEFT) / DAYS.length);
        }

        double rowHeight() {
            return Math.max(1.0, (height - TOP) / (double) hours);
        }

        int x(int day) {
            return LEFT + day * colWidth();
        }

        int y(int minute) {
            return TOP + (int) Math.round((minute / 60.0 - firstHour) * rowHeight());
        }

        /** The day under an x, or -1 outside the day columns. */
        int day(int x) {
            int d = (x - LEFT) / colWidth();
            return x < LEFT || d >= DAYS.length ? -1 : d;
        }

        /** The minute of the day under a y, rounded to half hours. */
        int minute(int y) {
            double m = ((y - TOP) / rowHeight() + firstHour) * 60;
            return Math.max(0, Math.min(24 * 60, (int) Math.round(m / 30) * 30));
        }
    }

    private final String userName;
    private final List<Booking> bookings = new ArrayList<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private String id;
    private long nextId = 1;
    private long selected = -1;
    private String filter = "";
    private int debugCount;

    CalendarStandIn(String userName) {
        this.userName = userName;
        tables.put("1", new Table("1", "Room A"));
        tables.put("2", new Table("2", "Room B"));
        book("1", 0, 9 * 60, 11 * 60, "Lecture");
        book("1", 2, 13 * 60, 15 * 60, "Seminar");
        book("2", 1, 10 * 60, 12 * 60, "Meeting");
    }

    private Booking book(String table, int day, int start, int end, String text) {
        Booking b = new Booking(nextId++, table, day, start, end, text);
        bookings.add(b);
        return b;
    }

    @Override
    public XMLNode open(String id) {
        this.id = id;
        XMLNode window = StandInServer.window(id, "calendar", "calendar", "Calendar (" + userName + ")", "940 600");
        XMLNode test = StandInServer.item(window.addChild("menu"), "test", "Test");
        String[][] items = {{"message", "Message"}, {"confirm", "Confirm"}, {"input", "Input"}, {"error", "Error"},
            {"beep", "Beep"}, {"debug", "Debug text"}, {"popup", "Popup menu"}, {"url", "Open URL"},
            {"slow", "Slow answer"}, {"slow_dialog", "Slow dialog"}, {"logout", "Log out from window"}};
        for (String[] item : items)
            StandInServer.item(test, item[0], item[1]);
        XMLNode calendar = window.addChild("calendar");
        XMLNode info = calendar.addChild("info");
        info.addAttribute("display_search", 15);
        info.addChild("search").addAttribute("label", "Find:");
        info.addChild("left", bookings.size() + " bookings");
        for (Table t : tables.values()) {
            XMLNode table = calendar.addChild("table");
            table.addAttribute("id", t.id);
            table.addAttribute("top", 0);
            table.addAttribute("left", "1".equals(t.id) ? 0 : 65);
            table.addAttribute("width", "1".equals(t.id) ? 65 : 35);
            table.addAttribute("height", 100);
            table.addAttribute("hScroll", "1".equals(t.id) ? 1 : 0);
            table.addAttribute("entry_tool_tip", 1);
        }
        XMLNode sidebar = window.addChild("sidebar");
        sidebar.addAttribute("event", "show");
        sidebar.addAttribute("width", 160);
        XMLNode list = sidebar.addChild("dynamic");
        list.addAttribute("id", "side");
        list = list.addChild("list");
        list.addAttribute("id", "courses");
        list.addAttribute("cols", 1);
        list.addAttribute("rows", 3);
        list.addAttribute("visiblerows", 5);
        list.addAttribute("dragable", 1);
        XMLNode cols = list.addChild("cols").addChild("col");
        cols.addChild("header").addAttribute("title", "Courses");
        for (Map.Entry<String, String> course : COURSES.entrySet()) {
            XMLNode row = list.addChild("row");
            row.addAttribute("id", course.getKey());
            row.addChild("c").addAttribute("title", course.getValue());
        }
        return window;
    }

    @Override
    public void answer(XMLNode event, XMLNode reply) {
        XMLNode window = new XMLNode("window");
        window.addAttribute("id", id);
        XMLNode calendar = new XMLNode("calendar");
        XMLNode info = null;
        String status = null;
        XMLNode in = event.findChild("calendar");
        XMLNode action = event.findChild("action");
        XMLNode key = event.findChild("event");
        XMLNode dialog = event.findChild("dialog");
        boolean relayout = false;
        String tooltipTable = null;
        if (in != null) {
            for (XMLNode t : in.findChildren("table")) {
                Table table = tables.get(t.getAttribute("id"));
                String kind = t.getAttribute("event");
                if (table == null || kind == null)
                    continue;
                XMLNode area = t.findChild("area");
                switch (kind) {
                    case "init":
                    case "resize":
                        XMLNode size = t.findChild("size");
                        table.width = Integer.parseInt(size.findChildValue("width"));
                        table.height = Integer.parseInt(size.findChildValue("height"));
                        relayout = true;
                        break;
                    case "tool_tip":
                        Booking b = find(Long.parseLong(t.findChild("e").getAttribute("v")));
                        if (b != null) {
                            XMLNode tip = calendar.addChild("table");
                            tip.addAttribute("id", table.id);
                            tip.addChild("e", b.text + ", " + DAYS[b.day] + " " + time(b.start) + "-" + time(b.end)
                                    + ", " + table.room).addAttribute("v", b.id);
                            tooltipTable = table.id;
                        }
                        break;
                    case "mouse":
                        status = mouse(table, area, t.getAttribute("modifier"), window);
                        relayout = true;
                        break;
                    case "drop":
                        status = drop(table, area);
                        relayout = true;
                        break;
                    case "scroll":
                        XMLNode scroll = t.findChild("scroll");
                        table.firstHour = Math.max(0, Math.min(24 - table.hours, Integer.parseInt(scroll.getAttribute("value"))));
                        status = table.room + " from " + time(table.firstHour * 60);
                        relayout = true;
                        break;
                    case "curr_entry_text":
                        Booking current = find(selected);
                        if (current != null && area != null && area.findChild("curr_entry_text") != null) {
                            current.text = area.findChildValue("curr_entry_text");
                            status = "Text saved: " + current.text;
                        }
                        relayout = true;
                        break;
                    default:
                }
            }
            XMLNode search = in.findChild("info") != null ? in.findChild("info").findChild("search") : null;
            if (search != null) {
                filter = search.getValue().trim().toLowerCase();
                int hits = 0;
                for (Booking b : bookings)
                    hits += b.text.toLowerCase().contains(filter) ? 1 : 0;
                info = calendar.addChild("info");
                info.addAttribute("kind", filter.isEmpty() ? "info" : hits == 0 ? "warning" : "info");
                info.addChild("right", filter.isEmpty() ? "All bookings" : hits + " hits for " + filter);
                relayout = true;
            }
            if ("splitter_resize".equals(in.getAttribute("event"))) {
                XMLNode first = in.findChild("table");
                status = "Split: table " + first.getAttribute("id") + " " + first.getAttribute("width") + " wide";
            }
        }
        if (key != null && "key".equals(key.getAttribute("kind"))) {
            status = key(key.getAttribute("key"));
            relayout = true;
        }
        if (dialog != null) {
            status = "Answer to " + dialog.getAttribute("ref") + ": " + dialog.findChildValue("response")
                    + (dialog.findChild("result") != null ? " " + dialog.findChildValue("result") : "");
            if (dialog.getAttribute("slow") != null)
                pause(3000);
        }
        if (action != null) {
            status = menu(action.getAttribute("id"), window, reply);
            relayout = true;
        }
        if (status != null) {
            if (info == null)
                info = calendar.addChild("info");
            info.addChild("left", status);
        }
        if (relayout)
            for (Table t : tables.values())
                if (t.width > 0 && !t.id.equals(tooltipTable))
                    calendar.addChild(layout(t));
        if (calendar.hasChildren())
            window.addChild(calendar);
        if (window.hasChildren())
            reply.addChild(window);
    }

    /** The items of the window's Test menu. */
    private String menu(String item, XMLNode window, XMLNode reply) {
        switch (item) {
            case "message":
            case "confirm":
            case "input":
            case "slow_dialog":
                XMLNode dialog = window.addChild("dialog");
                dialog.addAttribute("kind", "slow_dialog".equals(item) ? "confirm" : item);
                dialog.addAttribute("ref", item);
                dialog.addAttribute("reply", 1);
                dialog.addChild("title", "Stand-in " + item);
                dialog.addChild("message", "input".equals(item) ? "Name of the new room:"
                        : "message".equals(item) ? bookings.size() + " bookings are held." : "Book the selected slot?");
                if ("input".equals(item))
                    dialog.addChild("default", "Room C");
                if ("slow_dialog".equals(item)) {
                    dialog.addAttribute("slow", "Booking, please wait");
                    dialog.addAttribute("slowtitle", "Stand-in working");
                }
                dialog.addChild("button", "Yes").addAttribute("kind", "yes");
                if (!"message".equals(item))
                    dialog.addChild("button", "No").addAttribute("kind", "no");
                return "Asked: " + item;
            case "error":
                XMLNode error = window.addChild("error", "The room is not free then.");
                error.addAttribute("title", "Booking refused");
                error.addAttribute("button", "OK");
                return "Error shown";
            case "beep":
                window.addChild("sound");
                return "Beep";
            case "debug":
                window.addChild("debug", "stand-in debug line " + ++debugCount + " for " + userName);
                return "Debug line " + debugCount;
            case "popup":
                popup(window, null);
                return "Popup";
            case "url":
                reply.addChild("url").addAttribute("address", "http://127.0.0.1:9/standin-help.html");
                return "URL sent";
            case "slow":
                pause(3000);
                return "Slow answer done";
            case "logout":
                window.addChild("logout");
                return null;
            default:
                Booking b = find(selected);
                if (item.startsWith("p_") && b != null) {
                    if ("p_delete".equals(item))
                        bookings.remove(b);
                    else
                        b.end = Math.min(24 * 60, b.end + 30);
                    return item.substring(2) + " " + b.text;
                }
                return "Menu " + item;
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void popup(XMLNode window, Booking b) {
        XMLNode popup = window.addChild("popup");
        if (b != null)
            StandInServer.item(popup, "p_title", b.text).addAttribute("enabled", 0);
        StandInServer.item(popup, "p_longer", "Half an hour longer");
        StandInServer.item(popup, "p_delete", "Delete booking");
    }

    /** A press, click, double click, right click or drag, hit-tested against the layout. */
    private String mouse(Table table, XMLNode area, String modifier, XMLNode window) {
        int[] down = null;
        int[] up = null;
        for (XMLNode p : area.findChildren("point")) {
            int[] xy = {Integer.parseInt(p.getAttribute("x")), Integer.parseInt(p.getAttribute("y"))};
            if ("mouse_down".equals(p.getAttribute("event")))
                down = xy;
            else
                up = xy;
        }
        if (up == null) {
            table.down = down;
            return null;
        }
        if (down == null)
            down = table.down;
        table.down = null;
        if (down == null)
            return null;
        String mod = modifier == null ? "" : modifier;
        Booking hit = hit(table, down);
        boolean moved = Math.abs(down[0] - up[0]) > 3 || Math.abs(down[1] - up[1]) > 3;
        int day = table.day(down[0]);
        table.spotlight = "";
        if (mod.contains("RIGHT")) {
            if (hit != null)
                selected = hit.id;
            popup(window, hit);
            return "Right click" + (hit != null ? " on " + hit.text : "");
        }
        if (!moved) {
            if (hit != null) {
                selected = hit.id;
                return (mod.contains("DOUBLE") ? "Double-clicked " : "Selected ") + hit.text;
            }
            selected = -1;
            if (day < 0 || down[1] < TOP)
                return null;
            int m = table.minute(down[1]) / 60 * 60;
            table.spotlight = table.x(day) + " " + table.y(m) + " " + table.colWidth() + " " + (table.y(m + 60) - table.y(m));
            return (mod.contains("DOUBLE") ? "Double-clicked " : "Free: ") + DAYS[day] + " " + time(m);
        }
        if (down[0] < LEFT && down[1] > TOP) {
            // A grid line dragged in the left header: the hour under the press moves to the release.
            int line = Math.round((down[1] - TOP) / (float) table.rowHeight());
            if (line > 0 && up[1] > TOP) {
                table.hours = Math.max(2, Math.min(24, Math.round(line * (table.height - TOP) / (float) (up[1] - TOP))));
                table.firstHour = Math.min(table.firstHour, 24 - table.hours);
                return table.room + ": " + table.hours + " hours shown";
            }
            return null;
        }
        if (day < 0 || down[1] < TOP)
            return null;
        Booking current = find(selected);
        if (current != null && current.table.equals(table.id) && current.day == day) {
            if (Math.abs(down[1] - table.y(current.start)) <= 3) {
                current.start = Math.min(current.end - 30, table.minute(up[1]));
                return "Starts " + time(current.start);
            }
            if (Math.abs(down[1] - table.y(current.end)) <= 3) {
                current.end = Math.max(current.start + 30, table.minute(up[1]));
                return "Ends " + time(current.end);
            }
        }
        if (hit != null) {
            return move(hit, table, up, down);
        }
        int from = table.minute(Math.min(down[1], up[1]));
        int to = Math.max(from + 30, table.minute(Math.max(down[1], up[1])));
        Booking b = book(table.id, day, from, to, "New booking " + nextId);
        selected = b.id;
        return "Booked " + DAYS[day] + " " + time(from) + "-" + time(to);
    }

    private String move(Booking b, Table table, int[] to, int[] from) {
        int day = table.day(to[0]);
        if (day < 0 || to[1] < TOP)
            return null;
        int length = b.end - b.start;
        int start = from == null ? table.minute(to[1]) : b.start + table.minute(to[1]) - table.minute(from[1]);
        b.start = Math.max(0, Math.min(24 * 60 - length, start));
        b.end = b.start + length;
        b.day = day;
        b.table = table.id;
        selected = b.id;
        return "Moved " + b.text + " to " + table.room + " " + DAYS[day] + " " + time(b.start);
    }

    /** A drop of an entry from another table, or of a row of the sidebar list. */
    private String drop(Table table, XMLNode area) {
        XMLNode point = area.findChild("point");
        int[] at = {Integer.parseInt(point.getAttribute("x")), Integer.parseInt(point.getAttribute("y"))};
        XMLNode drag = area.findChild("drag");
        XMLNode source = drag == null ? null : drag.findChild("table");
        if (source != null) {
            XMLNode p = source.findChild("point");
            Table from = tables.get(source.getAttribute("id"));
            Booking b = from == null ? null
                    : hit(from, new int[] {Integer.parseInt(p.getAttribute("x")), Integer.parseInt(p.getAttribute("y"))});
            return b == null ? null : move(b, table, at, null);
        }
        XMLNode list = drag == null ? null : drag.findChild("list");
        int day = table.day(at[0]);
        if (list == null || day < 0 || at[1] < TOP)
            return null;
        XMLNode row = list.findChild("row");
        String title = row == null ? null : COURSES.get(row.getAttribute("id"));
        if (title == null)
            return null;
        int start = table.minute(at[1]);
        Booking b = book(table.id, day, start, Math.min(24 * 60, start + 60), title);
        selected = b.id;
        return "Dropped " + title + " on " + table.room + " " + DAYS[day] + " " + time(start);
    }

    /** Arrow keys move the selected booking, Delete removes it. */
    private String key(String key) {
        Booking b = find(selected);
        if (b == null)
            return "No booking selected";
        switch (key) {
            case "DELETE":
                bookings.remove(b);
                selected = -1;
                return "Deleted " + b.text;
            case "UP":
            case "DOWN":
                int step = "UP".equals(key) ? -30 : 30;
                if (b.start + step >= 0 && b.end + step <= 24 * 60) {
                    b.start += step;
                    b.end += step;
                }
                break;
            default:
                b.day = Math.max(0, Math.min(DAYS.length - 1, b.day + ("LEFT".equals(key) ? -1 : 1)));
        }
        return b.text + " now " + DAYS[b.day] + " " + time(b.start);
    }

    private Booking find(long bookingId) {
        for (Booking b : bookings)
            if (b.id == bookingId)
                return b;
        return null;
    }

    private Booking hit(Table table, int[] p) {
        for (Booking b : shown(table))
            if (p[0] >= table.x(b.day) && p[0] < table.x(b.day + 1) && p[1] >= table.y(b.start) && p[1] < table.y(b.end))
                return b;
        return null;
    }

    private List<Booking> shown(Table table) {
        List<Booking> list = new ArrayList<>();
        for (Booking b : bookings)
            if (b.table.equals(table.id) && b.text.toLowerCase().contains(filter))
                list.add(b);
        return list;
    }

    private static String time(int minute) {
        return String.format("%02d:%02d", minute / 60, minute % 60);
    }

    /** Headers, grid, scroll, availability and entries of one table, laid out for its reported size. */
    private XMLNode layout(Table t) {
        XMLNode table = new XMLNode("table");
        table.addAttribute("id", t.id);
        table.addAttribute("editable", 1);
        table.addAttribute("bookable", 1);
        table.addAttribute("orientation", "vertical");
        table.addAttribute("bgtext", t.room + "///" + userName);
        table.addAttribute("bgimage", "calendar_background");
        table.addAttribute("spotlight", t.spotlight);
        table.addAttribute("spotlight_kind", "rect");
        int cw = t.colWidth();
        XMLNode top = table.addChild("header_area");
        top.addAttribute("orientation", "top");
        top.addAttribute("size", TOP);
        XMLNode grid = top.addChild("grid");
        for (int d = 0; d <= DAYS.length; d++)
            grid.addChild("l", "1 " + t.x(d) + " 0");
        XMLNode header = top.addChild("header");
        header.addAttribute("x", LEFT);
        header.addAttribute("y", 0);
        header.addAttribute("width", cw * DAYS.length);
        header.addAttribute("height", TOP);
        header.addAttribute("esize", 18);
        header.addChild("c", t.room).addAttribute("e", "y");
        for (int d = 0; d < DAYS.length; d++)
            header.addChild("c", (d + 1) * cw + " " + DAYS[d]).addAttribute("t", DAYS[d] + " in " + t.room);
        XMLNode left = table.addChild("header_area");
        left.addAttribute("orientation", "left");
        left.addAttribute("size", LEFT);
        grid = left.addChild("grid");
        XMLNode hours = left.addChild("header");
        hours.addAttribute("x", 0);
        hours.addAttribute("y", TOP);
        hours.addAttribute("width", LEFT);
        hours.addAttribute("height", t.height - TOP);
        hours.addAttribute("esize", 0);
        for (int h = t.firstHour; h < t.firstHour + t.hours; h++) {
            grid.addChild("l", "2 0 " + t.y(h * 60));
            grid.addChild("l", "3 0 " + t.y(h * 60 + 30));
            hours.addChild("c", (t.y(h * 60 + 60) - TOP) + " " + time(h * 60));
        }
        XMLNode scroll = hours.addChild("scroll");
        scroll.addAttribute("id", "hours");
        scroll.addAttribute("min", 0);
        scroll.addAttribute("max", 24);
        scroll.addAttribute("value", t.firstHour);
        scroll.addAttribute("size", t.hours);
        XMLNode content = table.addChild("content");
        for (int d = 0; d < DAYS.length; d++) {
            int end = d == DAYS.length - 1 ? 12 * 60 : 17 * 60;
            content.addChild("a").addAttribute("v", "0 " + t.y(8 * 60) + " " + t.x(d) + " " + (t.y(end) - t.y(8 * 60)) + " " + cw);
        }
        for (Booking b : shown(t)) {
            XMLNode e = content.addChild("e", b.text);
            e.addAttribute("v", b.id + " " + (b.id == selected ? 1 : 16) + " " + t.y(b.start) + " " + (t.x(b.day) + 2) + " "
                    + (t.y(b.end) - t.y(b.start)) + " " + (cw - 4));
            if (b.id == selected)
                e.addAttribute("c", b.text);
        }
        return table;
    }
}
