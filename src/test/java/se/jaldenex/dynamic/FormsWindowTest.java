package se.jaldenex.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.all;
import static se.jaldenex.SwingFinder.call;
import static se.jaldenex.SwingFinder.click;
import static se.jaldenex.SwingFinder.onEdt;
import static se.jaldenex.SwingFinder.texts;
import static se.jaldenex.SwingFinder.waitFor;
import static se.jaldenex.SwingFinder.waitForText;

import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;

/**
 * The forms window shows every kind of form element in its sidebar and belowbar, and the
 * stand-in answers the elements' events with updates computed from the submitted values.
 */
class FormsWindowTest {

    /**
     * These are compared with getSimpleName of each component, so every entry must be an exact
     * simple class name.
     */
    private static final String[] TYPES = {"DynamicElementLabel", "DynamicElementTextField",
            "DynamicElementPasswordField", "DynamicElementButton", "DynamicElementImageButton", "JCheckBox",
            "JRadioButton", "JTextArea", "JSlider", "JSpinner", "DynamicTimeSpinner", "DynamicPopup",
            "DynamicTextPopup", "DynamicSearchFieldDefault", "DynamicTrafficLight", "DynamicFileButton",
            "DynamicElementSpace", "DynamicListView", "DynamicTree", "DynamicTabPane", "DynamicExpandPane",
            "DynamicScrollPane", "DynamicFlowPane", "DynamicTablePane"};

    @Test
    void elementsAndTheirEvents(@TempDir Path dir) throws Exception {
        Forms.open(dir);
        Set<String> shown = new TreeSet<>();
        // A TreeSet keeps each name once and in sorted order, for the failure message.
        for (Component c : all())
            shown.add(c.getClass().getSimpleName());
        for (String type : TYPES)
            assertTrue(shown.contains(type), type + " missing from " + shown);
        assertFalse(texts().stream().anyMatch(t -> t.startsWith("Invalid component")), texts().toString());

        // Submit of a named group (name and password), and a button enabled by that group.
        JButton apply = waitForText(JButton.class, "Apply all", 5);
        assertFalse(call(apply::isEnabled));
        onEdt(() -> {
            // JPasswordField extends JTextField, so it is excluded explicitly. The field chosen is
            // the empty DynamicElementTextField.
            waitFor(JTextField.class, f -> !(f instanceof JPasswordField) && f.getClass().getSimpleName()
                    .equals("DynamicElementTextField") && f.getText().isEmpty(), 1).setText("Alice");
            waitFor(JPasswordField.class, f -> true, 1).setText("pw12");
        });
        click(waitForText(JButton.class, "Greet", 5));
        // The reply reports the length of the submitted password, 4 characters here.
        Forms.waitForLabel("Hello, Alice (password of 4 characters)");
        assertTrue(call(apply::isEnabled));

        // All values, own value, check and uncheck.
        click(apply);
        String status = Forms.waitForLabel("click apply #1");
        // The submitted values include those of the other elements at that moment, among them
        // level=3 and the notes text.
        assertTrue(status.contains("name=Alice") && status.contains("level=3") && status.contains("notes=Notes"), status);
        click(waitForText(JRadioButton.class, "Large", 5));
        Forms.waitForLabel("click large #1: large=1");
        JButton send = waitForText(JButton.class, "Send", 5);
        JCheckBox agree = waitForText(JCheckBox.class, "I agree", 5);
        click(agree);
        // The first tick sends agree=1 and enables Send. The second click, below, sends agree=0
        // and disables it again.
        assertEquals("check agree #1: agree=1", Forms.waitForLabel("check agree #1"));
        waitFor(JButton.class, b -> b == send && b.isEnabled(), 10);
        click(agree);
        Forms.waitForLabel("uncheck agree #2: agree=0");
        waitFor(JButton.class, b -> b == send && !b.isEnabled(), 10);

        // Links and e-mail labels go to the browser, also after the stand-in has updated them.
        Forms.recordBrowser();
        // Each pass clicks both labels, so the counts run odd and even: pass 1 expects 1 and 2,
        // and pass 2 expects 3 and 4. This shows that each click is counted once, including after
        // the labels are updated.
        for (int i = 1; i <= 2; i++) {
            StandInClient.robotClick(waitForText(javax.swing.JLabel.class, "Write to support", 5));
            Forms.waitForLabel("Write to support (opened " + (2 * i - 1) + ")");
            StandInClient.robotClick(waitForText(javax.swing.JLabel.class, "Help page", 5));
            Forms.waitForLabel("Help page (opened " + 2 * i + ")");
        }
        // A web-site field opens its text on Alt-click, also after the stand-in has tidied it.
        JTextField site = waitFor(JTextField.class, f -> "localhost/help".equals(f.getText()), 5);
        onEdt(() -> {
            site.setText(" LocalHost/Forms ");
            site.postActionEvent();
        });
        waitFor(JTextField.class, f -> f == site && "localhost/forms".equals(f.getText()), 10);
        Robot robot = new Robot();
        // Alt is held during the Robot click so that the field opens its text rather than only
        // taking focus.
        robot.keyPress(KeyEvent.VK_ALT);
        StandInClient.robotClick(site);
        robot.keyRelease(KeyEvent.VK_ALT);
        // Leaves time for the last opening to be recorded before the list is compared.
        Forms.sleep(1000);
        // The expected order is the mail label and the help label twice each, in click order,
        // followed by the field's tidied text.
        assertEquals(List.of("mailto:support@example.com", "http://localhost/help", "mailto:support@example.com",
                "http://localhost/help", "http://localhost/forms"), Forms.BROWSED);

        // The stand-in moves the slider (in a group) to the spinner's value; the slider then sends
        // one event per change.
        JSpinner count = waitFor(JSpinner.class, s -> Integer.valueOf(20).equals(
                ((javax.swing.SpinnerNumberModel) s.getModel()).getMaximum()), 5);
        onEdt(() -> count.setValue(6));
        JSlider slider = waitFor(JSlider.class, s -> s.getValue() == 6, 10);
        onEdt(() -> slider.setValue(8));
        Forms.waitForLabel("click level #1: level=8");
        Forms.sleep(1500);
        // The label must still read event #1 with level 8 after the 1.5-second pause, so no
        // further level event arrived.
        Forms.waitForLabel("click level #1: level=8");

        // Date spinners: one with only a lower bound shows it; one without bounds follows the
        // date the stand-in computes from another.
        List<JSpinner> dates = new ArrayList<>();
        for (Component c : all())
            if (c instanceof JSpinner && ((JSpinner) c).getModel() instanceof SpinnerDateModel)
                dates.add((JSpinner) c);
        // Exactly three date spinners are expected. The indices below follow the traversal order
        // of all().
        assertEquals(3, dates.size());
        LocalDate today = LocalDate.now();
        assertEquals(today, day(dates.get(2)));
        onEdt(() -> dates.get(0).setValue(Date.from(today.plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant())));
        waitFor(JSpinner.class, s -> s == dates.get(1) && day(s).equals(today.plusDays(10)), 10);
    }

    private static LocalDate day(JSpinner spinner) {
        // Uses the same system default zone as the value set above. Otherwise the day could shift
        // at a zone boundary.
        return ((Date) spinner.getValue()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
