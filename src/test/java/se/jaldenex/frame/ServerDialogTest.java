package se.jaldenex.frame;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;
import se.jaldenex.SwingFinder;
import se.jaldenex.main.TimeEdit;
import standin.StandInServer;

/**
 * Without auto-connect the server dialog shows: a server is added (name and host:port), the old
 * one removed, "Remember user name" ticked, and Connect reaches the stand-in. The list is saved
 * to servers.xml.
 */
class ServerDialogTest {

    @Test
    void anAddedServerIsConnectedToAndSaved(@TempDir Path dir) throws Exception {
        StandInServer server = new StandInServer(0, StandInClient.STUBS.resolve("accounts.txt"), 60);
        Files.createDirectories(dir.resolve("preferences"));
        Files.writeString(dir.resolve("preferences/servers.xml"),
                "<timeedit><servers><preferences><auto_connect>0</auto_connect></preferences>"
                + "<server><name>Old server</name><host>localhost</host><port>1</port></server></servers></timeedit>");
        System.setProperty("user.dir", dir.toString());
        TimeEdit.main(new String[0]);

        JButton connect = waitForText(JButton.class, "Connect", 30);
        Window dialog = SwingUtilities.getWindowAncestor(connect);
        // The add and remove buttons are found by their tooltip text.
        click(waitFor(AbstractButton.class, b -> "Add a new server".equals(b.getToolTipText()), 5));
        // A list of size 2 shows that the new entry exists next to the old one.
        waitFor(JList.class, l -> l.getModel().getSize() == 2, 5);
        onEdt(() -> {
            // The first two showing text fields in the dialog's window, in all() order, are filled
            // with the name and host:port.
            List<JTextField> fields = new ArrayList<>();
            for (java.awt.Component c : SwingFinder.all())
                if (c instanceof JTextField && c.isShowing() && SwingUtilities.getWindowAncestor(c) == dialog)
                    fields.add((JTextField) c);
            fields.get(0).setText("Stand-in");
            fields.get(1).setText("localhost:" + server.getPort());
        });
        JList<?> list = waitFor(JList.class, l -> true, 5);
        // Selecting index 0 loads the old entry into the fields, which the next wait checks, so
        // that Remove acts on the old entry.
        onEdt(() -> list.setSelectedIndex(0));
        waitFor(JTextField.class, f -> "Old server".equals(f.getText()), 5);
        click(waitFor(AbstractButton.class, b -> "Remove the selected server".equals(b.getToolTipText()), 5));
        waitFor(JList.class, l -> l.getModel().getSize() == 1, 5);
        click(waitForText(JCheckBox.class, "Remember user name", 5));
        click(connect);

        StandInClient.login("alice", "secret");
        waitForText(JMenu.class, "File", 30);
        String servers = Files.readString(dir.resolve("preferences/servers.xml"));
        assertTrue(servers.contains("<name>Stand-in</name>") && servers.contains("<port>" + server.getPort() + "</port>"), servers);
        // The user flag of 1 comes from the ticked "Remember user name" box.
        assertTrue(servers.contains("<user>1</user>"), servers);
        assertFalse(servers.contains("Old server"), servers);
    }
}
