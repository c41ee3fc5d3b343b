package se.jaldenex.calwindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import se.jaldenex.SwingFinder;
import se.jaldenex.calwindow.calendar.table.CalendarTableCanvas;

/**
 * Real mouse and key work on the calendar tables (0 = left, 1 = right), at the places where the
 * stand-in lays out its days (five columns after a 50 pixel left header) and hours (ten rows from
 * 08:00 under a 40 pixel top header).
 */
final class CalendarRobot {

    private final Robot robot;
    private final List<CalendarTableCanvas> tables = new ArrayList<>();

    CalendarRobot() throws Exception {
        robot = new Robot();
        robot.setAutoDelay(40);
        SwingFinder.waitFor(CalendarTableCanvas.class, c -> c.getWidth() > 200, 20);
        SwingFinder.sleep(1500);
        for (Component c : SwingFinder.all())
            if (c instanceof CalendarTableCanvas && c.isShowing())
                tables.add((CalendarTableCanvas) c);
        tables.sort((a, b) -> SwingFinder.call(() -> a.getLocationOnScreen().x - b.getLocationOnScreen().x));
    }

    /** The screen point of a day (0 = Mon) and a minute of the day, in the middle of the column. */
    Point at(int table, int day, int minute) {
        CalendarTableCanvas canvas = tables.get(table);
        return SwingFinder.call(() -> {
            Point s = canvas.getLocationOnScreen();
            int colWidth = (canvas.getWidth() - 50) / 5;
            return new Point(s.x + 50 + day * colWidth + colWidth / 2, s.y + y(canvas, minute));
        });
    }

    Point at(int day, int minute) {
        return at(0, day, minute);
    }

    /** The screen point in the left header of a table at a minute of the day. */
    Point header(int table, int minute) {
        CalendarTableCanvas canvas = tables.get(table);
        return SwingFinder.call(() -> {
            Point s = canvas.getLocationOnScreen();
            return new Point(s.x + 25, s.y + y(canvas, minute));
        });
    }

    /** A point on the divider left of the second table. */
    Point divider() {
        CalendarTableCanvas canvas = tables.get(1);
        return SwingFinder.call(() -> {
            Point s = canvas.getLocationOnScreen();
            return new Point(s.x - 2, s.y + canvas.getHeight() / 2);
        });
    }

    private static int y(CalendarTableCanvas canvas, int minute) {
        double rowHeight = (canvas.getHeight() - 40) / 10.0;
        return 40 + (int) Math.round((minute / 60.0 - 8) * rowHeight);
    }

    void click(Point p) {
        click(p, InputEvent.BUTTON1_DOWN_MASK);
    }

    void click(Point p, int button) {
        robot.mouseMove(p.x, p.y);
        robot.mousePress(button);
        robot.mouseRelease(button);
    }

    void doubleClick(Point p) {
        robot.setAutoDelay(0);
        robot.mouseMove(p.x, p.y);
        for (int i = 0; i < 2; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.delay(60);
        }
        robot.setAutoDelay(40);
    }

    void drag(Point from, Point to) {
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 20; i++)
            robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
        robot.delay(400);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    /** Moves onto the point in small steps, as a hand would. */
    void move(Point p) {
        for (int i = 10; i >= 0; i--)
            robot.mouseMove(p.x - i * 3, p.y - i);
    }

    void wheel(Point p, int notches) {
        robot.mouseMove(p.x, p.y);
        robot.mouseWheel(notches);
    }

    void type(String text) {
        for (char c : text.toCharArray()) {
            int code = KeyEvent.getExtendedKeyCodeForChar(c);
            boolean shift = Character.isUpperCase(c);
            if (shift)
                robot.keyPress(KeyEvent.VK_SHIFT);
            robot.keyPress(code);
            robot.keyRelease(code);
            if (shift)
                robot.keyRelease(KeyEvent.VK_SHIFT);
        }
    }

    /** Presses a key, with Ctrl held if asked. */
    void key(int code, boolean ctrl) {
        if (ctrl)
            robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(code);
        robot.keyRelease(code);
        if (ctrl)
            robot.keyRelease(KeyEvent.VK_CONTROL);
    }

    /** Whether the screen shows an entry's blue fill at the point. */
    boolean blue(Point p) {
        robot.mouseMove(0, 0);
        robot.delay(300);
        Color c = robot.getPixelColor(p.x, p.y);
        return c.getBlue() > 200 && c.getBlue() - c.getRed() > 60;
    }
}
