package se.jaldenex.preferences;

import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A disabled message from the signature service stops the start with that message. */
class DisabledSignatureTest {

    @Test
    void disabledMessageStops(@TempDir Path dir) throws Exception {
        System.setProperty("standin.disabled", "Closed for maintenance until Monday");
        SignatureLookupTest.start(dir, "main");
        waitForText(java.awt.Component.class, "Closed for maintenance until Monday", 30);
        waitForText(JButton.class, "Quit", 5);
    }
}
