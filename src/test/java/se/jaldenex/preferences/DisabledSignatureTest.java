package se.jaldenex.preferences;

import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.main.TimeEdit;
import standin.HttpStandIn;
import standin.StandInServer;

/** A disabled message from the signature service stops the start with that message. */
class DisabledSignatureTest {

    @Test
    void disabledMessageStops(@TempDir Path dir) throws Exception {
        System.setProperty("standin.disabled", "Closed for maintenance until Monday");
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        HttpStandIn http = server.startHttp(0);
        Files.createDirectories(dir.resolve("preferences"));
        Files.writeString(dir.resolve("preferences/servers.xml"),
                "<timeedit><servers><preferences><auto_connect>1</auto_connect>"
                + "<signature_url>" + http.url("/srvconf") + "</signature_url></preferences>"
                + "<server><name>Stand-in</name><signature>main</signature></server></servers></timeedit>");
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);
        waitForText(java.awt.Component.class, "Closed for maintenance until Monday", 30);
        waitForText(JButton.class, "Quit", 5);
    }
}
