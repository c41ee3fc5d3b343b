package se.jaldenex.dynamic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.jaldenex.SwingFinder.call;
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
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jaldenex.StandInClient;

/**
 * Search fields, lists, panes, the tree, the popup list, the file button and drags in the forms window,
 * each answered by the stand-in from what the client sends.
 */
class FormsListsTest {

    @Test
    void searchListsPanesUploadAndDrags(@TempDir Path dir) throws Exception {
        Forms.open(dir);

        // The search field fetches its matches from the stand-in, and searches as it is typed in.
        Component search = Forms.find("DynamicSearchFieldDefault", c -> true);
        // Clicks 85% across and halfway down the search field's side panel, and then expects a
        // fetch event and a menu item holding a fetched match.
        clickAt(sidePanel(search), 0.85, 0.5);
        Forms.waitForLabel("fetch search #1");
        waitFor(JMenuItem.class, m -> "Biblioteket".equals(m.getText()), 10);
        JTextField searchText = (JTextField) inside(search, JTextField.class);
        clickAt(searchText, 0.3, 0.5);
        // The text is only set, with no action event, yet the expected label is an auto_submit
        // event, so typing alone makes the field search.
        onEdt(() -> searchText.setText("sal"));
        Forms.waitForLabel("auto_submit search #2: search=sal (6 rooms by name)");

        // The filter field's option menu changes how the stand-in searches.
        Component filter = Forms.find("DynamicSearchFieldDefault", c -> c != search);
        // Brings the filter's window to the front so that the Robot click lands on it and not on a
        // window that covers it.
        onEdt(() -> SwingUtilities.getWindowAncestor(filter).toFront());
        clickAt(sidePanel(filter), 0.85, 0.5);
        // The isShowing test keeps the wait on the visible menu, since items with the same text
        // can exist in popups that are not shown.
        click(waitFor(JCheckBoxMenuItem.class, m -> "Codes".equals(m.getText()) && m.isShowing(), 10));
        Forms.waitForLabel("select filter #1 item codes");
        JTextField field = (JTextField) inside(filter, JTextField.class);
        clickAt(field, 0.3, 0.5);
        onEdt(() -> {
            field.setText("r9");
            field.postActionEvent();
        });
        Forms.waitForLabel("submit filter #2: filter=r9 (2 rooms by code)");

        // A list row, the list's footer and the rows it asks for when scrolled.
        Component people = Forms.find("DynamicListView", c -> true);
        clickAt(people, 0.3, 0.3);
        Forms.waitForLabel("select people #1 row");
        JScrollBar bar = (JScrollBar) inside(people, JScrollBar.class);
        // Scrolling to the maximum makes the list ask for more rows. The label is matched without
        // an event number because the count of updates is not fixed.
        onEdt(() -> bar.setValue(bar.getMaximum()));
        Forms.waitForLabel("list_update people #");
        // Row 39 having the id p39 shows that rows up to index 39 have arrived. Before that, rowId
        // returns null and the predicate keeps failing instead of throwing.
        waitFor(DynamicListView.class, l -> l == people && "p39".equals(rowId(l, 39)), 10);
        Component footer = Forms.find("BelowPane", c -> SwingUtilities.isDescendingFrom(c, people));
        // Waits for a label that sits directly in the footer and has font size 15 before the
        // footer is clicked.
        waitFor(JLabel.class, l -> l.getParent() == footer && l.getFont().getSize() == 15, 10);
        StandInClient.robotClick(footer);
        Forms.waitForLabel("list_footer people #");

        // Expand pane, tab pane (the stand-in sends the pane back with the tab selected), tree,
        // popup list and flow pane.
        StandInClient.robotClick(waitFor(JLabel.class, l -> "Second".equals(l.getText()), 5));
        Forms.waitForLabel("collapse panes #1 expand e2");
        // Chooses the tab header whose x is above 10, which is any header other than the one at
        // the pane's left edge.
        StandInClient.robotClick(Forms.find("DynamicTabPaneHeader", c -> c.getX() > 10));
        waitFor(JLabel.class, l -> "Right part".equals(l.getText()), 10);
        Forms.waitForLabel("click tabs #1 tab right");
        Component tree = Forms.find("DynamicTree", c -> true);
        // The y fraction is 0.9 times row 2's centre divided by the tree height. For example, a
        // centre at 50 in a 200-pixel tree gives 45/200 = 0.225, which is 5 pixels above the
        // centre of row 2.
        clickAt(tree, 0.3, 0.9 * call(() -> ((javax.swing.JTree) tree).getRowBounds(2).getCenterY()) / call(tree::getHeight));
        Forms.waitForLabel("add tree #1");
        // The popup is identified by the title of its first item. The last item is then selected.
        DynamicPopup courses = Forms.find("DynamicPopup", c -> "Add a course".equals(((DynamicPopup) c).getItemAt(0).getTitle()));
        onEdt(() -> courses.setSelectedIndex(courses.getItemCount() - 1));
        Forms.waitForLabel("add order #1");
        click(waitForText(JButton.class, "Two", 5));
        Forms.waitForLabel("click f2 #1");
        click(waitForText(JButton.class, "Lock tree", 5));
        waitForText(JButton.class, "Unlock tree", 10);
        // After Lock, the tree must become disabled while still showing at least three rows.
        waitFor(javax.swing.JTree.class, t -> !t.isEnabled() && t.getRowCount() >= 3, 10);

        // A file chosen with the file button is uploaded; the stand-in counts its bytes.
        Path file = Files.writeString(dir.resolve("notes.txt"), "twelve bytes");
        JButton upload = waitForText(JButton.class, "Upload file", 5);
        assertFalse(call(upload::isEnabled));
        click(waitForText(javax.swing.JCheckBox.class, "I agree", 5));
        waitFor(JButton.class, b -> b == upload && b.isEnabled(), 10);
        click(upload);
        JFileChooser chooser = waitFor(JFileChooser.class, c -> true, 10);
        onEdt(() -> {
            // Selecting the file and then calling approveSelection closes the chooser as Open
            // would, which starts the upload.
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
        Forms.waitForLabel("notes.txt: 12 bytes");
        // The returned label text must begin with the select event of the file button.
        assertTrue(Forms.waitForLabel("select upload #1").startsWith("select upload #1"));

        // A row dragged from one list onto another: the stand-in adds that person to the target.
        DynamicListView from = Forms.find("DynamicListView", c -> ((DynamicListView) c).getColumnCount() == 2);
        DynamicListView to = Forms.find("DynamicListView", c -> c != from && "none".equals(rowId((DynamicListView) c, 0)));
        drag(from, 0.2, 0.25, to, 0.5, 0.3);
        Forms.waitForLabel("drop chosen #1");
        waitFor(DynamicListView.class, l -> "c0".equals(rowId(l, 0)), 10);

        // A tree node dragged onto another node, and a row of the popup list dragged above another.
        click(waitForText(JButton.class, "Unlock tree", 5));
        // Waits until the tree is enabled again after Unlock, because a locked tree would not take
        // the drag.
        javax.swing.JTree places = waitFor(javax.swing.JTree.class, javax.swing.JTree::isEnabled, 10);
        java.awt.Rectangle houseA = call(() -> places.getRowBounds(1));
        java.awt.Rectangle outdoors = call(() -> places.getRowBounds(3));
        // The centres of row 1 and row 3 are turned into fractions of the tree's size, since drag
        // takes fractions.
        drag(places, (houseA.getCenterX()) / call(places::getWidth), houseA.getCenterY() / call(places::getHeight),
                places, outdoors.getCenterX() / call(places::getWidth), outdoors.getCenterY() / call(places::getHeight));
        Forms.waitForLabel("drop tree #");
        DynamicPopup added = Forms.find("DynamicPopup", c -> "Add a course".equals(((DynamicPopup) c).getItemAt(0).getTitle()));
        onEdt(() -> added.setSelectedIndex(added.getItemCount() - 1));
        // The point sits halfway across and 1.5 popup heights below the popup's top, which is half
        // a height under the popup. The list that contains that point on screen is taken as the
        // popup's order list.
        Point under = call(() -> at(added, 0.5, 1.5));
        DynamicListView order = Forms.find("DynamicListView", c -> call(() -> c.isShowing()
                && new java.awt.Rectangle(c.getLocationOnScreen(), c.getSize()).contains(under)));
        // Drags from 75% down to 20% down within the same list, which moves a lower row above an
        // upper one.
        drag(order, 0.3, 0.75, order, 0.3, 0.2);
        Forms.waitForLabel("reorder order #");
    }

    /** A real mouse drag, in small steps, from a point of one component to a point of another. */
    private static void drag(Component source, double x0, double y0, Component target, double x1, double y1) throws Exception {
        // Both end points are read on the event thread before the Robot moves anything.
        Point a = call(() -> at(source, x0, y0));
        Point b = call(() -> at(target, x1, y1));
        Robot robot = new Robot();
        // Each Robot event is followed by a 40 ms delay, so the 20 steps take about 0.8 s.
        robot.setAutoDelay(40);
        robot.mouseMove(a.x, a.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Integer steps run from a to b. For example, from x 100 to x 300, step 5 is at 100 +
        // 200*5/20 = 150, and step 20 is exactly b.
        for (int i = 1; i <= 20; i++)
            robot.mouseMove(a.x + (b.x - a.x) * i / 20, a.y + (b.y - a.y) * i / 20);
        Forms.sleep(500);
        // After the pause, one last move one pixel past b gives the drop target a fresh motion
        // event before the button is released.
        robot.mouseMove(b.x + 1, b.y);
        Forms.sleep(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    /**
     * Must run on the event thread (callers wrap it in call). The cast truncates: a width of 201
     * at 0.5 gives 100.5, which becomes 100.
     */
    private static Point at(Component c, double x, double y) {
        Point s = c.getLocationOnScreen();
        return new Point(s.x + (int) (c.getWidth() * x), s.y + (int) (c.getHeight() * y));
    }

    private static Component sidePanel(Component searchField) {
        // Takes a SidePanel inside the given field whose width is above 0, skipping one that is
        // laid out with no width.
        return Forms.find("SidePanel", c -> SwingUtilities.isDescendingFrom(c, searchField) && c.getWidth() > 0);
    }

    private static Component inside(Component parent, Class<?> type) {
        // Polls through waitFor, with a timeout of 5, for any descendant of parent that is an
        // instance of type.
        return waitFor(Component.class, c -> type.isInstance(c) && SwingUtilities.isDescendingFrom(c, parent), 5);
    }

    private static Object rowId(DynamicListView list, int row) {
        try {
            // Any RuntimeException, such as asking for a row that has not loaded, becomes null so
            // that polling predicates can ask safely.
            return list.getRowId(row);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A real mouse click at a relative point of a component, scrolled into view first. */
    private static void clickAt(Component c, double x, double y) throws Exception {
        // Scrolls the whole component into view first, so that its screen location is inside the
        // visible window. The cast means only JComponents can be passed.
        onEdt(() -> ((javax.swing.JComponent) c).scrollRectToVisible(new java.awt.Rectangle(0, 0, c.getWidth(), c.getHeight())));
        // Gives the scroll time to take effect before the location is read.
        Forms.sleep(300);
        Point p = call(() -> {
            Point s = c.getLocationOnScreen();
            return new Point(s.x + (int) (c.getWidth() * x), s.y + (int) (c.getHeight() * y));
        });
        Robot robot = new Robot();
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits after the click so that the event is handled before the caller goes on.
        Forms.sleep(300);
    }
}
