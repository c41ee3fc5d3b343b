package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitFor;

import java.nio.file.Path;

import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;

/**
 * Items of the server's main menu go back to it and open the windows it sends; a window's own
 * menu item updates that window.
 */
class MenuWindowsTest {

    private static JInternalFrame window(String title) {
        return waitFor(JInternalFrame.class, f -> f.getTitle().startsWith(title), 20);
    }

    @Test
    void menuItemsOpenWindows(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("New notes window");
        assertEquals("Notes (alice)", window("Notes").getTitle());
        StandInClient.choose("About");
        window("About (alice)");
        StandInClient.choose("Preferences");
        window("Preferences (alice)");
        StandInClient.choose("Rename window");
        window("Preferences renamed");
        assertTrue(client.server.log.contains("action user"), client.server.log.toString());
    }
}
