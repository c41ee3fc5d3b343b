package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** The diagnostic properties: messages echoed on standard error and dumped to a folder. */
class DiagnosticsTest {

    @Test
    void messagesAreEchoedAndDumped(@TempDir Path dir) throws Exception {
        Path dump = Files.createDirectory(dir.resolve("dump"));
        System.setProperty("se.jaldenex.displayInput", "true");
        System.setProperty("se.jaldenex.displayOutput", "true");
        System.setProperty("se.jaldenex.sessionDumpFolder", dump.toString());
        System.setProperty("se.jaldenex.messageDelay", "100");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            StandInClient.start(dir, 60);
            StandInClient.login("alice", "secret");
            SwingFinder.waitForText(JMenu.class, "File", 20);
        } finally {
            System.setErr(old);
        }
        String echoed = err.toString();
        // Both markers must appear, so a run that echoes only one direction of the exchange fails.
        assertTrue(echoed.contains("<version>") && echoed.contains("<menu "), echoed);
        String dumped;
        try (Stream<Path> files = Files.list(dump)) {
            // Only the first listed file is read, and Files.list gives no order; an empty dump
            // folder makes orElseThrow throw NoSuchElementException.
            dumped = Files.readString(files.findFirst().orElseThrow());
        }
        assertTrue(dumped.contains("session"), dumped);
    }
}
