package se.jaldenex.window;

import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** While the console, which has no menu, is frontmost, closing the last window brings back the main menu. */
class ConsoleMenuTest {

    @Test
    void mainMenuReturnsBehindTheConsole(@TempDir Path dir) throws Exception {
        StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("Open calendar");
        JInternalFrame calendar = waitFor(JInternalFrame.class, f -> "Calendar (alice)".equals(f.getTitle()), 20);
        waitForText(JLabel.class, "3 bookings", 20);
        StandInClient.choose("Debug text");
        waitFor(JTextArea.class, t -> t.getText().contains("stand-in debug line 1"), 10);
        waitForText(JLabel.class, "Debug line 1", 10);
        // The calendar reports the size the console left it; that answer comes before the close.
        SwingFinder.sleep(1500);
        SwingUtilities.invokeLater(calendar::doDefaultCloseAction);
        // Only the main menu offers the forms window.
        StandInClient.choose("Open forms");
        waitFor(JInternalFrame.class, f -> f.getTitle().startsWith("Forms"), 20);
    }
}
