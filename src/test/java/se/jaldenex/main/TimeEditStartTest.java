package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.SwingFinder;

/**
 * The program's own start, in an empty working folder with its preferences folder: the main
 * frame opens and the first dialog asks to try the server's signature service again.
 */
class TimeEditStartTest {

    @Test
    void startShowsMainFrameAndFirstDialog(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("preferences"));
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);
        JFrame frame = SwingFinder.waitFor(JFrame.class, f -> true, 20);
        assertTrue(frame.isShowing());
        SwingFinder.waitForText(JButton.class, "Try again", 30);
    }
}
