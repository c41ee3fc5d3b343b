package se.jaldenex.preferences;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.main.TimeEdit;
import standin.HttpStandIn;
import standin.StandInServer;

/**
 * A signature-mode server with no signature yet: the client asks for one, an unknown one gives
 * the invalid-signature dialog and a new prompt, a known one resolves over HTTP to the stand-in,
 * and the session goes on to the login. The signature is saved to servers.xml.
 */
class SignatureLookupTest {

    @Test
    void aTypedSignatureResolvesToTheStandIn(@TempDir Path dir) throws Exception {
        HttpStandIn http = start(dir, "");

        typeSignature("nosuch");
        waitForText(java.awt.Component.class, "No server was found for the signature \"nosuch\"", 30);
        click(waitForText(JButton.class, "OK", 5));
        typeSignature("Main");
        waitForText(JButton.class, "Log in", 30);
        StandInClient.login("alice", "secret");
        waitForText(JMenu.class, "File", 30);

        assertTrue(http.log.contains("GET /srvconf/nosuch/client/connect.txt"), http.log.toString());
        assertTrue(http.log.contains("GET /srvconf/main/client/connect.txt"), http.log.toString());
        String servers = Files.readString(dir.resolve("preferences/servers.xml"));
        assertTrue(servers.contains("<signature>main</signature>"), servers);
    }

    /** Starts the stand-in with its HTTP side, and the client with one server of that signature. */
    static HttpStandIn start(Path dir, String signature) throws Exception {
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        HttpStandIn http = server.startHttp(0);
        Files.createDirectories(dir.resolve("preferences"));
        Files.writeString(dir.resolve("preferences/servers.xml"),
                "<timeedit><servers><preferences><auto_connect>1</auto_connect>"
                + "<signature_url>" + http.url("/srvconf") + "</signature_url></preferences>"
                + "<server><name>Stand-in</name><signature>" + signature + "</signature></server></servers></timeedit>");
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);
        return http;
    }

    private static void typeSignature(String signature) {
        waitForText(java.awt.Component.class, "Enter the signature", 30);
        JTextField field = waitFor(JTextField.class, f -> !(f instanceof JPasswordField) && f.isEditable(), 5);
        onEdt(() -> field.setText(signature));
        click(waitForText(JButton.class, "OK", 5));
    }
}
