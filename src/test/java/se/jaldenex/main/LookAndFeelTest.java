package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/** se.jaldenex.lookAndFeelClassName chooses the Swing look and feel. */
class LookAndFeelTest {

    @Test
    void lookAndFeelFromProperty(@TempDir Path dir) throws Exception {
        String nimbus = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
        System.setProperty("se.jaldenex.lookAndFeelClassName", nimbus);
        StandInClient.start(dir, 60);
        SwingFinder.waitForText(JButton.class, "Log in", 30);
        assertEquals(nimbus, SwingFinder.call(() -> UIManager.getLookAndFeel().getClass().getName()));
    }
}
