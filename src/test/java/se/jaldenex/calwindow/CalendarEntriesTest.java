package se.jaldenex.calwindow;

import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/**
 * Working on the bookings of the calendar window with mouse and keys; the stand-in changes its
 * bookings from what the client sends and reports each change in the info strip: a sidebar list
 * row dropped on a table, the entry dragged to the other table, its edge dragged, its text
 * edited, arrow keys and Delete, the info-strip search, a grid line, the split between the
 * tables, the mouse wheel.
 */
class CalendarEntriesTest {

    private static final int HOUR = 60;

    private static void see(String text) {
        waitForText(JLabel.class, text, 10);
    }

    @Test
    void workOnEntries(@TempDir Path dir) throws Exception {
        StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("Open calendar");
        waitFor(JInternalFrame.class, f -> "Calendar (alice)".equals(f.getTitle()), 20);
        see("3 bookings");
        CalendarRobot robot = new CalendarRobot();

        // A row of the sidebar list dropped on Room A, Thursday 10:30.
        JTable list = waitFor(JTable.class, t -> t.getRowCount() == 3, 10);
        Point row = SwingFinder.call(() -> {
            Point s = list.getLocationOnScreen();
            java.awt.Rectangle r = list.getCellRect(1, 0, true);
            return new Point(s.x + r.x + 20, s.y + r.y + r.height / 2);
        });
        robot.drag(row, robot.at(0, 3, 10 * HOUR + 35));
        see("Dropped Biology on Room A Thu 10:30");

        // The new (current) entry dragged to Room B, Wednesday 14:00.
        robot.drag(robot.at(0, 3, 11 * HOUR), robot.at(1, 2, 14 * HOUR + 5));
        see("Moved Biology to Room B Wed 14:00");

        // Its bottom edge dragged from 15:00 to 16:00.
        Point edge = robot.at(1, 2, 15 * HOUR);
        robot.drag(new Point(edge.x, edge.y - 2), robot.at(1, 2, 16 * HOUR));
        see("Ends 16:00");

        // A double click opens its text; the new text goes to the stand-in.
        robot.doubleClick(robot.at(1, 2, 15 * HOUR));
        see("Double-clicked Biology");
        SwingFinder.sleep(500);
        robot.type("Physics\n");
        see("Text saved: Physics");

        // Arrow keys move it, Ctrl+Delete removes it.
        robot.key(KeyEvent.VK_DOWN, false);
        see("Physics now Wed 14:30");
        robot.key(KeyEvent.VK_DELETE, true);
        see("Deleted Physics");

        // The search field filters the bookings.
        JTextField search = waitFor(JTextField.class, f -> f.isEditable() && f.getColumns() == 15, 5);
        SwingFinder.onEdt(() -> {
            search.setText("sem");
            search.postActionEvent();
        });
        see("1 hits for sem");
        SwingFinder.onEdt(() -> {
            search.setText("");
            search.postActionEvent();
        });
        see("All bookings");

        // The 10:00 line of Room A's hours dragged down to where 12:00 was shows five hours.
        robot.drag(robot.header(0, 10 * HOUR), robot.header(0, 12 * HOUR));
        see("Room A: 5 hours shown");

        // The split between the tables moves.
        Point divider = robot.divider();
        robot.drag(divider, new Point(divider.x - 60, divider.y));
        see("Split: table 1");

        // One notch of the wheel scrolls Room B by one hour.
        robot.wheel(robot.at(1, 1, 12 * HOUR), 1);
        see("Room B from 09:00");
    }
}
