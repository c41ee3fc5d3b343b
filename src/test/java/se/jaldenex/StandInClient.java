package se.jaldenex;

import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.jaldenex.main.TimeEdit;
import standin.StandInServer;

/**
 * The client, started through its own main in a temporary working folder whose preferences
 * point it at a stand-in server on a free port.
 */
public final class StandInClient {

    public static final Path STUBS = Path.of("stubs").toAbsolutePath();

    public final StandInServer server;
    public final Path dir;

    private StandInClient(StandInServer server, Path dir) {
        this.server = server;
        this.dir = dir;
    }

    /** Writes the preferences folder for the given port; the client connects at start. */
    public static void writeServers(Path dir, int port) throws Exception {
        writeServers(dir, port, "");
    }

    /** As above, with further elements of the servers' preferences. */
    public static void writeServers(Path dir, int port, String preferences) throws Exception {
        Files.createDirectories(dir.resolve("preferences"));
        Files.writeString(dir.resolve("preferences/servers.xml"),
                "<timeedit><servers><preferences><auto_connect>1</auto_connect>" + preferences + "</preferences>"
                + "<server><name>Stand-in</name><host>localhost</host><port>" + port + "</port></server>"
                + "</servers></timeedit>");
    }

    public static StandInClient start(Path dir, int keepAliveSeconds) throws Exception {
        return start(dir, keepAliveSeconds, "");
    }

    public static StandInClient start(Path dir, int keepAliveSeconds, String preferences) throws Exception {
        StandInServer server = new StandInServer(0, STUBS.resolve("accounts.txt"), keepAliveSeconds);
        writeServers(dir, server.getPort(), preferences);
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);
        return new StandInClient(server, dir);
    }

    /** Fills in the login dialog and presses its button. */
    public static void login(String name, String password) {
        JTextField user = waitFor(JTextField.class, f -> !(f instanceof JPasswordField) && f.isEditable(), 30);
        JPasswordField pw = waitFor(JPasswordField.class, f -> true, 5);
        onEdt(() -> {
            user.setText(name);
            pw.setText(password);
        });
        click(waitForText(JButton.class, "Log in", 5));
    }

    /** Chooses a menu item by its text, as a click on it would. */
    public static void choose(String item) {
        JMenuItem menuItem = waitFor(JMenuItem.class, m -> item.equals(m.getText()) && m.isEnabled(), 20);
        click(menuItem);
    }

    /** A real mouse click in the middle of a component. */
    public static void robotClick(Component c) throws Exception {
        Point p = SwingFinder.call(() -> {
            Point s = c.getLocationOnScreen();
            return new Point(s.x + c.getWidth() / 2, s.y + c.getHeight() / 2);
        });
        Robot robot = new Robot();
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
}
