package se.jaldenex.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;
import se.jaldenex.main.TimeEdit;
import standin.HttpStandIn;
import standin.StandInServer;

/**
 * A version reply with a newer major and an update URL: the client, started from a jar of
 * target/classes (the client jar's content) in a JVM of its own (main below), shows the update dialog; Update downloads
 * the new jar from the stand-in, which replaces the old one, and the client exits.
 */
class UpgradeTest {

    @Test
    void theNewJarReplacesTheOldOne(@TempDir Path dir) throws Exception {
        Path app = Files.createDirectories(dir.resolve("app"));
        Path jar = app.resolve("client.jar");
        Path newJar = dir.resolve("new.jar");
        jar(jar, null);
        jar(newJar, "upgraded.txt");
        System.setProperty("standin.upgrade", "999");
        System.setProperty("standin.update.jar", newJar.toString());
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        HttpStandIn http = server.startHttp(0);
        StandInClient.writeServers(app, server.getPort());

        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", jar + java.io.File.pathSeparator + System.getProperty("java.class.path"),
                UpgradeTest.class.getName(), app.toString()).inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(http.log.contains("GET /client.jar"), http.log.toString());
        assertArrayEquals(Files.readAllBytes(newJar), Files.readAllBytes(jar));
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            assertTrue(zip.getEntry("upgraded.txt") != null);
        }
    }

    /** A jar of the client's classes, with one more entry if extra is given. */
    private static void jar(Path jar, String extra) throws Exception {
        Path classes = Path.of("target/classes");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar));
                Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
            if (extra != null) {
                out.putNextEntry(new ZipEntry(extra));
                out.write("new".getBytes());
            }
        }
    }

    /** The client from the jar first on the class path; presses Update, then OK. */
    public static void main(String[] args) throws Exception {
        System.setProperty("user.dir", args[0]);
        TimeEdit.main(new String[0]);
        SwingFinder.waitForText(java.awt.Component.class, "newer version", 30);
        SwingFinder.click(SwingFinder.waitForText(JButton.class, "Update", 5));
        SwingFinder.click(SwingFinder.waitForText(JButton.class, "OK", 60));
        Thread.sleep(60000);
        System.exit(9);
    }
}
