package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;
import standin.StandInServer;

/**
 * Quit ends the process, so the client runs in a JVM of its own (main below): it starts with the
 * main window where preferences.xml puts it, is resized, logs in and quits. The server sees the
 * exit and the new size is written back.
 */
class QuitTest {

    @Test
    void quitSavesTheMainWindowAndTellsTheServer(@TempDir Path dir) throws Exception {
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        StandInClient.writeServers(dir, server.getPort());
        Files.writeString(dir.resolve("preferences/preferences.xml"),
                "<timeedit><window><rect x=\"40\" y=\"30\" w=\"700\" h=\"500\"/></window></timeedit>");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), QuitTest.class.getName(), dir.toString())
                .inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(server.log.contains("exit user"), server.log.toString());
        String prefs = Files.readString(dir.resolve("preferences/preferences.xml"));
        assertTrue(prefs.contains("x=\"40\"") && prefs.contains("w=\"720\" h=\"520\""), prefs);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("user.dir", args[0]);
        TimeEdit.main(new String[0]);
        JFrame frame = SwingFinder.waitFor(JFrame.class, f -> true, 30);
        if (!new Rectangle(40, 30, 700, 500).equals(SwingFinder.call(frame::getBounds)))
            System.exit(7);
        // Without a window manager only the new size reaches the frame's listeners.
        SwingFinder.onEdt(() -> frame.setSize(720, 520));
        StandInClient.login("alice", "secret");
        SwingFinder.waitForText(JMenu.class, "File", 30);
        StandInClient.choose("Quit");
        Thread.sleep(60000);
        System.exit(9);
    }
}
