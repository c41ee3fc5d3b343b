/*
 * Logs in, opens a Notes window, logs out and waits for the Log in button to return. It then
 * counts visible internal frames, logs in again and counts the server's version messages.
 */
package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** Logging out closes the windows and the session; the login comes back and works again. */
class LogoutTest {

    @Test
    void logOutAndInAgain(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("New notes window");
        waitFor(JInternalFrame.class, f -> f.getTitle().startsWith("Notes"), 20);
        StandInClient.choose("Log out");
        waitForText(JButton.class, "Log in", 20);
        // The frames are counted inside SwingFinder.call, like the other reads of Swing state
        // here; zero means that no internal frame, Notes included, is still visible.
        assertEquals(0, SwingFinder.call(() -> SwingFinder.all().stream()
                .filter(c -> c instanceof JInternalFrame && c.isVisible()).count()).intValue());
        StandInClient.login("alice", "secret");
        waitForText(JMenu.class, "File", 20);
        // The count must be exactly two, one for each login, so a missing or repeated version
        // exchange fails.
        assertEquals(2, client.server.log.stream().filter(s -> s.startsWith("version")).count());
    }
}
