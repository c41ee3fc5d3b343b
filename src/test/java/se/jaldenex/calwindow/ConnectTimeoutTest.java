package se.jaldenex.calwindow;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.waitForText;

import java.net.ServerSocket;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.main.TimeEdit;

/**
 * The first connect takes the server dialog's connect timeout, not the delay of its "connecting"
 * dialog: through a proxy that never answers, the offer to try again comes after the former.
 */
class ConnectTimeoutTest {

    @Test
    void connectGivesUpAfterTheConnectTimeout(@TempDir Path dir) throws Exception {
        try (ServerSocket silentProxy = new ServerSocket(0)) {
            givesUpSoon(dir, 1, "<proxy_host>localhost</proxy_host><proxy_port>" + silentProxy.getLocalPort()
                    + "</proxy_port>");
        }
    }

    /** Starts the client with a connect timeout of 1 s and waits for the offer to try again. */
    static void givesUpSoon(Path dir, int port, String preferences) throws Exception {
        StandInClient.writeServers(dir, port, preferences
                + "<connect_timeout>1</connect_timeout><connect_dialog_timeout>30</connect_dialog_timeout>");
        System.setProperty("user.dir", dir.toString());
        long start = System.currentTimeMillis();
        TimeEdit.main(new String[0]);
        waitForText(JButton.class, "Try again", 60);
        long seconds = (System.currentTimeMillis() - start) / 1000;
        assertTrue(seconds < 20, "gave up after " + seconds + " s");
    }
}
