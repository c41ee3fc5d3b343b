package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/**
 * An idle client keeps its session alive at the interval the server asked for, and after the
 * server drops the socket it reconnects by id and sends its message again.
 */
class KeepAliveReconnectTest {

    @Test
    void keepAliveAndReconnect(@TempDir Path dir) throws Exception {
        StandInClient client = StandInClient.start(dir, 1);
        StandInClient.login("alice", "secret");
        waitForText(JMenu.class, "File", 20);
        int before = client.server.log.size();
        SwingFinder.sleep(3500);
        long keepAlives = client.server.log.subList(before, client.server.log.size()).stream().filter("user"::equals).count();
        assertTrue(keepAlives >= 2, client.server.log.toString());

        client.server.dropConnections();
        StandInClient.choose("New notes window");
        waitFor(JInternalFrame.class, f -> f.getTitle().startsWith("Notes"), 30);
        assertTrue(client.server.log.contains("reconnect"), client.server.log.toString());
    }
}
