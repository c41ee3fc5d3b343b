/*
 * Runs Screenshot's main in a separate JVM that uses the same java binary and class path, with the
 * temporary folder as its working directory, and returns its combined output. One test reads the
 * saved image and compares its width with the screen width. The other makes the target path a
 * directory so that the save fails, and expects IOException in the output.
 */
package se.jaldenex.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screenshot's own main writes the whole screen to newimage.jpg in the working folder. */
class ScreenshotTest {

    /** Runs Screenshot's main in the folder and returns what it printed. */
    private static String runMain(Path dir) throws Exception {
        // A separate process is needed so that the working directory can be the temporary folder,
        // since a running JVM cannot change its own.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Screenshot.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads all output before waiting, so the child cannot block on a full pipe. readAllBytes
        // returns when the stream closes.
        String output = new String(p.getInputStream().readAllBytes());
        // Fails, showing the output, if the process has not exited within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), output);
        return output;
    }

    @Test
    void mainSavesTheScreen(@TempDir Path dir) throws Exception {
        runMain(dir);
        BufferedImage image = ImageIO.read(dir.resolve("newimage.jpg").toFile());
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, image.getWidth());
    }

    @Test
    void mainReportsASaveThatFails(@TempDir Path dir) throws Exception {
        // newimage.jpg is made a directory with a child, so the file cannot be written there.
        Files.createDirectories(dir.resolve("newimage.jpg/taken"));
        String output = runMain(dir);
        assertTrue(output.contains("IOException"), output);
    }
}
