package se.jaldenex.calwindow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.awt.Point;
import java.nio.file.Path;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JToolTip;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/**
 * The calendar window that the stand-in lays out for the size the client reports: its entries show
 * where the bookings are; a click, a drag on empty space and a hover on an entry go to the
 * stand-in, which answers from the points.
 */
class CalendarTableTest {

    private static final int HOUR = 60;

    /** Clicks until the info strip shows the text: the window's first click may only focus it. */
    private static void clickUntil(CalendarRobot robot, Point p, String text) {
        for (int i = 0; i < 3; i++) {
            robot.click(p);
            try {
                waitForText(JLabel.class, text, 3);
                return;
            } catch (AssertionError e) {
                // again
            }
        }
        waitForText(JLabel.class, text, 1);
    }

    @Test
    void viewClickDragAndTooltip(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("Open calendar");
        waitFor(JInternalFrame.class, f -> "Calendar (alice)".equals(f.getTitle()), 20);
        waitForText(JLabel.class, "3 bookings", 20);
        CalendarRobot robot = new CalendarRobot();
        SwingFinder.sleep(1500);

        // The stand-in's booking Mon 09:00-11:00 shows as a blue entry; Tue at 13:30 is empty.
        assertTrue(robot.blue(robot.at(0, 10 * HOUR)), "the Lecture entry is painted");
        assertFalse(robot.blue(robot.at(1, 14 * HOUR)), "Tuesday afternoon is empty");

        // A click on an empty slot is hit-tested by the stand-in.
        clickUntil(robot, robot.at(3, 10 * HOUR + 20), "Free: Thu 10:00");

        // A drag on empty space books that time.
        robot.drag(robot.at(1, 13 * HOUR + 10), robot.at(1, 14 * HOUR + 50));
        waitForText(JLabel.class, "Booked Tue 13:00-15:00", 10);
        SwingFinder.sleep(1000);
        assertTrue(robot.blue(robot.at(1, 14 * HOUR)), "the new booking is painted");

        // Resting on an entry fetches its tooltip by id.
        robot.move(robot.at(2, 14 * HOUR));
        JToolTip tip = waitFor(JToolTip.class, t -> t.getTipText() != null
                && t.getTipText().replace("&nbsp;", " ").contains("Seminar, Wed 13:00-15:00, Room A"), 15);
        assertTrue(tip.isShowing());
        assertTrue(client.server.log.contains("window user"), client.server.log.toString());
    }
}
