/*
 * Starts the client with a dialog timeout of 0 and answers Yes to the slow dialog. It checks that
 * the "Booking, please wait" label appears, then that the answer arrives, then that the label
 * leaves the screen within about five seconds.
 */
package se.jaldenex.calwindow;

import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** With no dialog timeout set, a slow action's progress dialog still closes once the answer is in. */
class ProgressDialogTest {

    @Test
    void slowDialogClosesWithoutDialogTimeout(@TempDir Path dir) throws Exception {
        StandInClient.start(dir, 60, "<dialog_timeout>0</dialog_timeout>");
        StandInClient.login("alice", "secret");
        StandInClient.choose("Open calendar");
        waitFor(JInternalFrame.class, f -> "Calendar (alice)".equals(f.getTitle()), 20);
        StandInClient.choose("Slow dialog");
        SwingFinder.click(waitForText(JButton.class, "Yes", 10));
        waitForText(JLabel.class, "Booking, please wait", 3);
        waitForText(JLabel.class, "Answer to slow_dialog: 1", 10);
        // Polls up to 50 times with 100 ms sleeps, about 5 s, and stops as soon as texts(), which
        // lists only showing components, no longer holds the progress label.
        for (int i = 0; i < 50 && SwingFinder.texts().contains("Booking, please wait"); i++)
            SwingFinder.sleep(100);
        if (SwingFinder.texts().contains("Booking, please wait"))
            throw new AssertionError("the progress dialog is still up");
    }
}
