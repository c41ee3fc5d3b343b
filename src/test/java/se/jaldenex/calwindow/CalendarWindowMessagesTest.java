package se.jaldenex.calwindow;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/**
 * What the stand-in sends a calendar window in answer to its Test menu: dialogs whose answers go
 * back, an error box, a beep, a URL, slow answers with their progress feedback, a popup menu whose
 * item goes back, debug text in the console (again after the console was closed), and a logout.
 */
class CalendarWindowMessagesTest {

    @Test
    void dialogPopupDebugAndLogout(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("Open calendar");
        waitFor(JInternalFrame.class, f -> "Calendar (alice)".equals(f.getTitle()), 20);
        waitForText(JLabel.class, "3 bookings", 20);

        // A confirm dialog; its answer reaches the stand-in, which reports it in the info strip.
        StandInClient.choose("Confirm");
        SwingFinder.click(waitForText(JButton.class, "Yes", 10));
        waitForText(JLabel.class, "Answer to confirm: 1", 10);

        // A message box, an input whose text goes back, an error box, a beep.
        StandInClient.choose("Message");
        waitForText(JLabel.class, "3 bookings are held.", 10);
        SwingFinder.click(waitForText(JButton.class, "Yes", 5));
        waitForText(JLabel.class, "Answer to message: 1", 10);
        StandInClient.choose("Input");
        JTextField input = waitFor(JTextField.class, f -> "Room C".equals(f.getText()), 10);
        SwingFinder.onEdt(() -> input.setText("Lab 4"));
        SwingFinder.click(waitForText(JButton.class, "Yes", 5));
        waitForText(JLabel.class, "Answer to input: 1 Lab 4", 10);
        // The error box's OK clicked twice at once: the second click finds no one waiting and the
        // event thread goes on.
        StandInClient.choose("Error");
        waitForText(JTextArea.class, "The room is not free then.", 10);
        JButton ok = waitForText(JButton.class, "OK", 5);
        SwingUtilities.invokeLater(() -> {
            ok.doClick();
            ok.doClick();
        });
        CountDownLatch free = new CountDownLatch(1);
        SwingUtilities.invokeLater(free::countDown);
        assertTrue(free.await(5, TimeUnit.SECONDS), "the event thread is free");
        StandInClient.choose("Beep");
        waitForText(JLabel.class, "Beep", 10);

        // A URL goes to the browser; where none can open it, the client says so.
        StandInClient.choose("Open URL");
        waitForText(JTextArea.class, "standin-help.html", 10);
        SwingFinder.click(waitForText(JButton.class, "OK", 5));

        // A slow answer shows the progress bar; a slow dialog answer the progress dialog.
        StandInClient.choose("Slow answer");
        waitFor(JProgressBar.class, p -> true, 3);
        waitForText(JLabel.class, "Slow answer done", 10);
        StandInClient.choose("Slow dialog");
        SwingFinder.click(waitForText(JButton.class, "Yes", 10));
        waitForText(JLabel.class, "Booking, please wait", 3);
        waitForText(JLabel.class, "Answer to slow_dialog: 1", 10);

        // The popup menu's item goes back as a window menu action.
        StandInClient.choose("Popup menu");
        SwingFinder.click(waitFor(JMenuItem.class, m -> "Half an hour longer".equals(m.getText()) && m.isShowing(), 10));
        waitForText(JLabel.class, "Menu p_longer", 10);

        // Debug text opens the console; after the user closes it, the next text shows it again and
        // the calendar window still takes its update.
        StandInClient.choose("Debug text");
        waitFor(JTextArea.class, t -> t.getText().contains("stand-in debug line 1"), 10);
        JInternalFrame console = waitFor(JInternalFrame.class, f -> "Console".equals(f.getTitle()), 5);
        SwingFinder.onEdt(() -> console.doDefaultCloseAction());
        SwingFinder.sleep(500);
        assertTrue(!console.isVisible(), "the console is closed");
        StandInClient.choose("Debug text");
        waitForText(JLabel.class, "Debug line 2", 10);
        waitFor(JTextArea.class, t -> t.getText().contains("stand-in debug line 2"), 10);

        // A logout from the window, brought in front of the console, brings back the login.
        StandInClient.choose("Calendar (alice)");
        StandInClient.choose("Log out from window");
        waitForText(JButton.class, "Log in", 20);
        assertTrue(client.server.log.stream().filter(s -> s.startsWith("version")).count() == 2, client.server.log.toString());
    }
}
