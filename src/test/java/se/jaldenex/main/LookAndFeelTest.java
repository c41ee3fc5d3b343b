/*
 * Sets both properties before the client starts, waits for the login's Log in button, then reads
 * the installed look and feel and the "control" colour through SwingFinder.call.
 */
package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;

/**
 * se.jaldenex.lookAndFeelClassName chooses the Swing look and feel, and
 * se.jaldenex.lookAndFeelThemeClassName the theme of a Metal one.
 */
class LookAndFeelTest {

    @Test
    void lookAndFeelFromProperty(@TempDir Path dir) throws Exception {
        String metal = MetalLookAndFeel.class.getName();
        System.setProperty("se.jaldenex.lookAndFeelClassName", metal);
        System.setProperty("se.jaldenex.lookAndFeelThemeClassName", DefaultMetalTheme.class.getName());
        StandInClient.start(dir, 60);
        SwingFinder.waitForText(JButton.class, "Log in", 30);
        assertEquals(metal, SwingFinder.call(() -> UIManager.getLookAndFeel().getClass().getName()));
        // Metal's default theme is Ocean, whose control colour differs from DefaultMetalTheme's,
        // so this equality shows the theme property was applied and not only the look and feel.
        assertEquals(new DefaultMetalTheme().getControl(), SwingFinder.call(() -> UIManager.getColor("control")));
    }
}
