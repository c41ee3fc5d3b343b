package se.jaldenex.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.jaldenex.SwingFinder.call;
import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.sleep;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.main.TimeEdit;
import standin.HttpStandIn;
import standin.StandInServer;

/**
 * With cert.xml in the preferences folder, Ctrl+Alt+Shift-click on Connect opens the root-login
 * dialog. It asks the password service that login.txt names: an unknown user is refused and the
 * dialog stays; the known one gets a master password, with which the login dialog is pre-filled
 * and the login goes through.
 */
class RootLoginTest {

    @Test
    void theLoginDialogIsPreFilledFromThePasswordService(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port.
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        HttpStandIn http = server.startHttp(0);
        Files.createDirectories(dir.resolve("preferences"));
        Files.writeString(dir.resolve("preferences/servers.xml"),
                "<timeedit><servers><preferences><signature_url>" + http.url("/srvconf/") + "</signature_url></preferences>"
                + "<server><name>Stand-in</name><signature>main</signature></server></servers></timeedit>");
        // The whole .p12 file is base64-encoded so that it fits as text in the XML element.
        String cert = Base64.getEncoder().encodeToString(Files.readAllBytes(StandInClient.STUBS.resolve("rootlogin.p12")));
        Files.writeString(dir.resolve("preferences/cert.xml"), "<timeedit><root_login_cert>" + cert
                + "</root_login_cert><root_login_password>changeit</root_login_password></timeedit>");
        // Set before main so that the client starts with the temporary folder, which holds the
        // preferences just written, as its working folder.
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);

        JButton connect = waitForText(JButton.class, "Connect", 30);
        // Gives the window time to settle before the button's screen location is read.
        sleep(500);
        Point p = call(() -> {
            Point s = connect.getLocationOnScreen();
            return new Point(s.x + connect.getWidth() / 2, s.y + connect.getHeight() / 2);
        });
        Robot robot = new Robot();
        robot.mouseMove(p.x, p.y);
        // All three modifiers are held before the click and released after it, in reverse order,
        // so the click carries Ctrl, Alt and Shift together.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_ALT);
        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        robot.keyRelease(KeyEvent.VK_ALT);
        robot.keyRelease(KeyEvent.VK_CONTROL);

        JButton ok = waitForText(JButton.class, "OK", 30);
        rootLogin(ok, "eve", "wrong");
        // Polls for up to 10 s until the log shows the quoted refused name, meaning that request
        // reached the service. Together with the wait for OK to be enabled, this keeps the second
        // attempt from starting while the first is still pending.
        long end = System.currentTimeMillis() + 10000;
        while (http.log.stream().noneMatch(l -> l.contains("\"eve\"")) && System.currentTimeMillis() < end)
            sleep(100);
        waitFor(JButton.class, b -> b == ok && b.isEnabled(), 10);
        rootLogin(ok, "root", "toor");

        JButton logIn = waitForText(JButton.class, "Log in", 30);
        Window login = SwingUtilities.getWindowAncestor(logIn);
        // The user field is the editable text field in the login window that is not a password
        // field.
        JTextField user = waitFor(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) == login
                && !(f instanceof JPasswordField) && f.isEditable(), 5);
        JPasswordField password = waitFor(JPasswordField.class, f -> SwingUtilities.getWindowAncestor(f) == login, 5);
        // Exactly one master password was issued, so the refused attempt got none. The log is
        // shown if this fails.
        assertEquals(1, http.masterPasswords.size(), http.log.toString());
        assertEquals("root", call(user::getText));
        assertEquals(http.masterPasswords.get(0), call(() -> new String(password.getPassword())));
        click(logIn);
        waitForText(JMenu.class, "File", 30);
    }

    /** Fills the root-login dialog (the window of its OK button) and presses OK. */
    private static void rootLogin(JButton ok, String name, String password) {
        onEdt(() -> {
            Window w = SwingUtilities.getWindowAncestor(ok);
            // Collects the first three JTextFields in the OK button's window, in all() order. A
            // JPasswordField is a JTextField, so the second slot is expected to be the password
            // field. With fewer than three fields, an unfilled slot stays null and setText throws.
            JTextField[] fields = new JTextField[3];
            int n = 0;
            for (java.awt.Component c : se.jaldenex.SwingFinder.all())
                if (c instanceof JTextField && SwingUtilities.getWindowAncestor(c) == w && n < 3)
                    fields[n++] = (JTextField) c;
            fields[0].setText(name);
            fields[1].setText(password);
            fields[2].setText("Main");
        });
        click(ok);
    }
}
