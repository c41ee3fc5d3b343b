package se.jaldenex.main;

import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.waitForText;

import java.net.ServerSocket;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import standin.StandInServer;

/** With no server listening the client offers to try again; once one listens, it connects. */
class ConnectFailureTest {

    @Test
    void retryAfterTheServerStarts(@TempDir Path dir) throws Exception {
        int port;
        // Closing the socket frees the port, so nothing is listening on it when the client first
        // connects.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInClient.writeServers(dir, port);
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);
        JButton retry = waitForText(JButton.class, "Try again", 60);
        // The server is started only after "Try again" is shown, so the first attempt is certain
        // to have failed.
        new StandInServer(port, StandInClient.STUBS.resolve("accounts.txt"), 60);
        click(retry);
        waitForText(JButton.class, "Log in", 60);
    }
}
