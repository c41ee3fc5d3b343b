package se.jaldenex.calwindow;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without a proxy too, the first connect takes the server dialog's connect timeout: to a server
 * whose queue of connections is full, so that it never answers, the offer to try again comes
 * after it.
 */
class DirectConnectTimeoutTest {

    @Test
    void connectGivesUpAfterTheConnectTimeout(@TempDir Path dir) throws Exception {
        try (ServerSocket full = new ServerSocket(0, 1)) {
            for (int i = 0; i < 3; i++) {
                try {
                    new Socket().connect(new InetSocketAddress("localhost", full.getLocalPort()), 500);
                } catch (Exception e) {
                    // the queue is full
                }
            }
            ConnectTimeoutTest.givesUpSoon(dir, full.getLocalPort(), "");
        }
    }
}
