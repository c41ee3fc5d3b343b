/*
 * Opens a Notes window and an About window, then drives each Window menu item. After each choice
 * it polls, through until, for the state that item should produce, and at the end it polls the
 * server's log for the close message.
 */
package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.waitFor;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** The Window menu: adjust, minimize, zoom, switch to another window and close one. */
class WindowMenuTest {

    /**
     * Evaluates the condition through SwingFinder.call up to 100 times with sleep(100) between
     * tries, then checks it once more. A condition that never holds therefore fails the test
     * instead of passing silently.
     */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !SwingFinder.call(() -> condition.getAsBoolean()); i++)
            SwingFinder.sleep(100);
        assertTrue(SwingFinder.call(() -> condition.getAsBoolean()));
    }

    @Test
    void windowMenuActsOnTheWindows(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("New notes window");
        JInternalFrame notes = waitFor(JInternalFrame.class, f -> f.getTitle().startsWith("Notes"), 20);
        StandInClient.choose("About");
        JInternalFrame about = waitFor(JInternalFrame.class, f -> f.getTitle().startsWith("About"), 20);
        until(about::isSelected);
        // Moving About to negative coordinates gives the later Adjust something to bring back into
        // view.
        onEdt(() -> about.setLocation(-300, -100));
        StandInClient.choose("Notes (alice)");
        until(notes::isSelected);
        // About is reselected because Adjust and Minimize act on the selected window.
        StandInClient.choose("About (alice)");
        until(about::isSelected);
        StandInClient.choose("Adjust");
        until(() -> about.getX() >= 0 && about.getY() >= 0);
        StandInClient.choose("Minimize");
        until(about::isIcon);
        // Notes is selected again so that Zoom and Close act on it rather than on the iconified
        // About.
        StandInClient.choose("Notes (alice)");
        until(notes::isSelected);
        StandInClient.choose("Zoom");
        until(notes::isMaximum);
        StandInClient.choose("Close");
        until(() -> !notes.isVisible());
        // The close message can reach the server after the frame is hidden, so the log is polled
        // up to 50 times before the final check.
        for (int i = 0; i < 50 && !client.server.log.contains("close user"); i++)
            SwingFinder.sleep(100);
        assertTrue(client.server.log.contains("close user"), client.server.log.toString());
    }
}
