/*
 * Logs in with an account that must change its password. The test then enters two differing
 * passwords and expects the refusal label, then enters matching ones and expects the File menu of
 * the main window. The enter helper waits for two showing password fields, fills the first two in
 * all() order and presses OK.
 */
package se.jaldenex.main;

import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** An account that must change its password: the server refuses two differing entries. */
class ChangePasswordTest {

    private static void enter(String password, String repeat) {
        List<JPasswordField> fields = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Rescans every 100 ms for up to 20 s. If fewer than two fields appear in that time, the
        // loop still ends and fields.get(1) throws IndexOutOfBoundsException.
        while (fields.size() < 2 && System.currentTimeMillis() < end) {
            fields.clear();
            for (java.awt.Component c : SwingFinder.all())
                if (c instanceof JPasswordField && c.isShowing())
                    fields.add((JPasswordField) c);
            SwingFinder.sleep(100);
        }
        onEdt(() -> {
            fields.get(0).setText(password);
            fields.get(1).setText(repeat);
        });
        click(waitForText(JButton.class, "OK", 5));
    }

    @Test
    void newPasswordUntilAccepted(@TempDir Path dir) throws Exception {
        StandInClient.start(dir, 60);
        StandInClient.login("bob", "bob");
        waitForText(java.awt.Component.class, "Your password must be changed", 20);
        enter("newpass", "other");
        waitForText(JLabel.class, "The passwords differ", 20);
        enter("newpass", "newpass");
        waitForText(JMenu.class, "File", 20);
    }
}
