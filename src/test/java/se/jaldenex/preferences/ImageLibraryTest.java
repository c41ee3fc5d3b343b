package se.jaldenex.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;
import se.jaldenex.main.TimeEdit;
import standin.HttpStandIn;
import standin.StandInServer;

/**
 * The init reply names an image library (version 1.0 from stubs/images/info.txt) and a language
 * pack on the stand-in's HTTP side: after the login both are fetched and stored in the
 * preferences folder, the images under the names the forms and calendars use.
 */
class ImageLibraryTest {

    @Test
    void theImageLibraryAndLanguagePackAreStored(@TempDir Path dir) throws Exception {
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        HttpStandIn http = server.startHttp(0);
        StandInClient.writeServers(dir, server.getPort());
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);
        StandInClient.login("alice", "secret");
        SwingFinder.waitForText(JMenu.class, "File", 30);

        Set<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(dir.resolve("preferences/images.zip").toFile())) {
            zip.stream().forEach(e -> names.add(e.getName()));
            assertEquals("1.0", new String(zip.getInputStream(zip.getEntry("images/info/info.txt")).readAllBytes()).trim());
        }
        assertTrue(names.containsAll(Set.of("images/images/logo.png", "images/images/star.png",
                "images/images/calendar_background.png")), names.toString());
        byte[] served = new URL(http.url("/languages.zip")).openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(dir.resolve("preferences/languages.zip")));
        assertTrue(http.log.contains("GET /images.zip") && http.log.contains("GET /languages.zip"), http.log.toString());
    }
}
