package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static se.jaldenex.SwingFinder.waitFor;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import applethost.AppletHost;
import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;
import standin.StandInServer;

/**
 * The applet, dragged out of its page where it allows it, enables File > Restore; choosing it puts
 * the applet back into the page and disables Restore again.
 */
class AppletRestoreTest {

    @Test
    void dragOutAndRestore(@TempDir Path dir) throws Exception {
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        StandInClient.writeServers(dir, server.getPort());
        AppletHost.main(new String[] {dir.toUri().toString()});
        StandInClient.login("alice", "secret");
        JMenuItem restore = waitFor(JMenuItem.class, m -> "Restore".equals(m.getText()), 20);
        assertFalse(restore.isEnabled());

        // A drag on the empty desktop lands on the applet itself.
        TimeEditDesktopPane desktop = waitFor(TimeEditDesktopPane.class, d -> true, 5);
        Window page = SwingUtilities.getWindowAncestor(desktop);
        // The point is at the horizontal centre of the desktop and 20 pixels above its bottom
        // edge.
        Point p = SwingFinder.call(() -> {
            Point s = desktop.getLocationOnScreen();
            return new Point(s.x + desktop.getWidth() / 2, s.y + desktop.getHeight() - 20);
        });
        Robot robot = new Robot();
        // With a 50 ms delay after each event, the press, the two diagonal moves of 10 and 30
        // pixels, and the release are seen as a drag.
        robot.setAutoDelay(50);
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(p.x + 10, p.y + 10);
        robot.mouseMove(p.x + 30, p.y + 30);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

        waitFor(JMenuItem.class, m -> m == restore && m.isEnabled(), 10);
        // A different window ancestor shows that the desktop has left its page.
        assertNotSame(page, SwingFinder.call(() -> SwingUtilities.getWindowAncestor(desktop)));
        SwingFinder.click(restore);
        // Allows time for the desktop to be moved back before the window is compared.
        SwingFinder.sleep(1000);
        assertSame(page, SwingFinder.call(() -> SwingUtilities.getWindowAncestor(desktop)));
        assertFalse(restore.isEnabled());
    }
}
