/*
 * Logs in, chooses the Report a problem item, waits for an internal frame whose title starts with
 * that text and checks that the server logged an action.
 */
package se.jaldenex.window;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitFor;

import java.nio.file.Path;

import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;

/** The menu's report_a_problem name becomes an item; choosing it sends that action. */
class ReportAProblemTest {

    @Test
    void reportAProblemReachesTheServer(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 60);
        StandInClient.login("alice", "secret");
        StandInClient.choose("Report a problem");
        waitFor(JInternalFrame.class, f -> f.getTitle().startsWith("Report a problem"), 20);
        // The log entry must equal "action user" exactly, since List.contains compares whole
        // entries.
        assertTrue(client.server.log.contains("action user"), client.server.log.toString());
    }
}
