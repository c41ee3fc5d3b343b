package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;

/** A wrong password shows the server's message; the right one gives the server's main menu. */
class LoginTest {

    @Test
    void wrongPasswordThenRightOne(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "wrong");
        waitForText(JLabel.class, "Wrong user name or password", 20);
        StandInClient.login("alice", "secret");
        waitForText(JMenu.class, "File", 20);
        // List.contains compares whole entries, so this needs an entry exactly equal to "user",
        // not one that merely contains it.
        assertTrue(client.server.log.contains("user"), client.server.log.toString());
    }
}
