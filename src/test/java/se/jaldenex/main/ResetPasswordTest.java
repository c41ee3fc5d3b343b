/*
 * Opens the reset form through the login dialog's link and submits it twice, first with an unknown
 * address and then with alice's. Each time it waits for the server's answer, and it finally closes
 * the confirmation and waits for the login to return.
 */
package se.jaldenex.main;

import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** The login dialog's reset form: an unknown e-mail is refused, the right one confirmed. */
class ResetPasswordTest {

    /**
     * Takes the showing plain text fields in the order SwingFinder.all gives them, puts the user
     * name in the first and the e-mail in the second, then presses Reset. With fewer than two such
     * fields, get throws IndexOutOfBoundsException.
     */
    private static void reset(String email) {
        List<JTextField> fields = SwingFinder.call(() -> {
            List<JTextField> list = new java.util.ArrayList<>();
            for (java.awt.Component c : SwingFinder.all())
                if (c instanceof JTextField && !(c instanceof JPasswordField) && c.isShowing())
                    list.add((JTextField) c);
            return list;
        });
        onEdt(() -> {
            fields.get(0).setText("alice");
            fields.get(1).setText(email);
        });
        click(waitForText(JButton.class, "Reset", 5));
    }

    @Test
    void resetAsksTheServer(@TempDir Path dir) throws Exception {
        StandInClient.start(dir, 60);
        waitFor(JPasswordField.class, f -> true, 30);
        // The link is a JLabel rather than a button, so it is clicked through robotClick.
        StandInClient.robotClick(waitForText(JLabel.class, "Forgot password?", 10));
        waitForText(JButton.class, "Reset", 10);
        reset("nobody@example.com");
        waitForText(JLabel.class, "Unknown user or e-mail address", 20);
        reset("alice@example.com");
        // The confirmation is searched among all components, not only labels.
        waitForText(java.awt.Component.class, "A new password has been sent to you.", 20);
        click(waitForText(JButton.class, "OK", 5));
        waitForText(JButton.class, "Log in", 20);
    }
}
