package se.jaldenex.calwindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.jaldenex.calwindow.belowbar.CalendarBelowbar;
import se.jaldenex.calwindow.calendar.CalendarView;
import se.jaldenex.calwindow.popup.CalendarPopupMenu;
import se.jaldenex.calwindow.sidebar.CalendarSidebar;
import se.jaldenex.frame.UpdateDialog;
import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.main.TimeEditMain;
import se.jaldenex.window.TimeEditWindow;
import se.jaldenex.window.TimeEditWindowKind;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDropTransferHandler;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.window.dnd.GhostGlassPane;
import se.jaldenex.window.dnd.GhostGlassPaneLimit;
import se.jaldenex.xml.XMLNode;

/**
 * CalendarWindowView
 *
 * The view of a CalendarWindow. 
 * It contains the swing components (frame, menues etc.)
 *
 */
public class CalendarWindowView implements ActionListener {
	/**
	 * Delay before the progress bar and the slow-operation dialog may appear.
	 */
	private final static int INITIAL_PROGRESS_DELAY = 500; //milliseconds

	private final static int PROGRESS_BAR_WIDTH = 80; //pixels
	private final static int PROGRESS_BAR_MIN_HEIGHT = 8; //pixels
	private final static int PROGRESS_BAR_INSETS_VERTICAL = 1; //pixels
	/**
	 * On Macintosh a larger vertical inset is used, which also raises the bottom inset needed for
	 * a bar.
	 */
	private final static int PROGRESS_BAR_INSETS_VERTICAL_MAC = 3; //pixels
	private final static int PROGRESS_BAR_INSETS_HORIZONTAL = 6; //pixels

	private TimeEditMain main;                     //The main application
	private CalendarWindow calendarWindow;         //The calendar window
	private TimeEditWindow window;                 //The window object for OS frame, windows listmenu item 
	private GhostGlassPane ghostGlassPane;         //The glassplane that covers the complete window
	private DragAndDropTransferHandler transferHandler;

	private CalendarView calendarView;             //The view object for the calendar itself 
	private CalendarSidebar sidebar;               //The view object for the sidebar
	private CalendarBelowbar belowbar;             //The view object for the belowbar
	private CalendarPopupMenu calendarPopupMenu;
	private CalendarMainPanel mainPanel;           //Panel that contains calendarView, sidebar and belowbar
	private CalendarProgressBar progressBar;       //GUI object for progress bar (which CAN be opened as a sibling to belowbar)
	private UpdateDialog progressDialog;           //GUI object for progress dialog (which CANNOT be opened as a sibling to belowbar)

	private boolean opened;                        //True if the calendar has been opened
	private String progressTitle;                  //Title of the progress dialog
	private String progressMessage;                //Message of the progress dialog
	private boolean progresBarTimerRunning;        //True while a progress bar may be shown
	private boolean progresDialogTimerRunning;     //True while a progress dialog may be shown
	private final CalendarProgressTimer progresBarTimer;
	private final CalendarProgressTimer progressDialogTimer;
	private final CalendarProgressTimer progressDialogTimerSlow; //Used for slow operations

	private final TimeEditWindowKind kind;         //The kind object for the TimeEditWindow object
	private String title;                          //The title of this window
	private String menuTitle;                      //The menuTitle of this window
	private final String actionId;                 //The actionId of this window

	/**
	 * CalendarWindowView constructor
	 *
	 * @param main         main reference
	 * @param kind         The kind that controls the type of the TimeEditWindow
	 * @param title        The title of this window
	 * @param menuTitle    The menuTitle of this window
     */
	public CalendarWindowView(
			TimeEditMain main, CalendarWindow calendarWindow, TimeEditWindowKind kind, String title, String menuTitle, String actionId) {
		this.main = main;
		this.calendarWindow = calendarWindow;
		opened = false;
		ghostGlassPane = new GhostGlassPane();
		progressBar = null;
		progressDialog = null;
		progressTitle = null;
		progressMessage = null;
		progresBarTimerRunning = false;
		// The timer created just below makes this non-null, so progressDialogTimerSlow always uses
		// INITIAL_PROGRESS_DELAY. The server timeout only decides progressDialogTimer.
		CalendarProgressTimer progresDialogTimerTemp = null;      //The timer between start of first operation and dialog box is shown.
		progresBarTimer = new CalendarProgressTimer(this, INITIAL_PROGRESS_DELAY);
		progresDialogTimerTemp = new CalendarProgressTimer(this, INITIAL_PROGRESS_DELAY);
		progresDialogTimerRunning = false;
		// The server timeout is in seconds, for example 5 gives 5000 ms. A value of 0 leaves
		// progressDialogTimer null.
		int interval = this.main.getServerDialogTimeout() * 1000;
		if (interval != 0) {
			progressDialogTimer = new CalendarProgressTimer(this, interval);
			if (progresDialogTimerTemp == null) {
				progresDialogTimerTemp = new CalendarProgressTimer(this, interval);
			}
		} else {
			progressDialogTimer = null;
		}
		progressDialogTimerSlow = progresDialogTimerTemp; //Used for slow operations
		transferHandler = new DragAndDropTransferHandler(this.calendarWindow, ghostGlassPane);
		this.kind = kind;
		this.title = title;
		this.menuTitle = menuTitle;
		this.actionId = actionId;
		window = null;
	}

	/**
	 * Drops references so the window's object graph can be collected, and frees the popup menu and
	 * main panel.
	 */
	public void free() {
		main = null;
		calendarWindow = null;
		sidebar = null;
		belowbar = null;
		ghostGlassPane = null;
		transferHandler = null;
		window = null;
		if (calendarPopupMenu != null) {
			calendarPopupMenu.free();
		}
		calendarPopupMenu = null;
		if (calendarView != null) {
			calendarView.removeAll();
		}
		calendarView = null;
		if (mainPanel != null) {
			mainPanel.free();
		}
		mainPanel = null;
	}

	/**
	 * init
	 *
	 * Load in calendarView, sidebar and belowbar
	 * 
	 * @param calendarView    The view object for the calendar itself
	 * @param belowbar        The view object for the belowbar
	 * @param sidebar         The view object for the sidebar
	 */
	public void init(CalendarView calendarView, CalendarBelowbar belowbar, CalendarSidebar sidebar) {
		this.calendarView = calendarView;
		this.belowbar = belowbar;
		this.sidebar = sidebar;
		//Could be called from non-swing thread from CalendarWindow...
		if (SwingUtilities.isEventDispatchThread()) {
			init();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						init();
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				//Ignore
			}
		}
	}

	//Could be called from synchronized (swing-)thread from CalendarWindowView...
	private void init() {
		// The window must exist before belowbar and sidebar are given it.
		window = new TimeEditWindow(main, kind, title, menuTitle);
		window.setActionId(actionId);
		window.addWindowListener(calendarWindow);
		belowbar.setWindow(window);
		sidebar.setWindow(window);

		Color borderColor = calendarWindow.getColorPrefs().getBackground();
		Insets mainInsets = this.calendarWindow.getDistancePrefs().getInsets();
		int bottomInset = mainInsets.bottom;
		int progressBarInsetVertical = PROGRESS_BAR_INSETS_VERTICAL;
		if (main.getOS().isMacintosh()) {
			progressBarInsetVertical = PROGRESS_BAR_INSETS_VERTICAL_MAC;
		}

		Box progressBarHolder = null;

		// A bar is made only if the bottom inset holds the bar plus both vertical insets: 2*1+8 =
		// 10 pixels, or 2*3+8 = 14 on Macintosh. With an inset of 10 the bar is 8 high.
		if (bottomInset >= 2 * progressBarInsetVertical + PROGRESS_BAR_MIN_HEIGHT) {
			// We MAY create a progress bar!
			progressBar = new CalendarProgressBar(PROGRESS_BAR_WIDTH, bottomInset - 2 * progressBarInsetVertical, borderColor);
			Box progressBarHolderBox = Box.createHorizontalBox();
			progressBarHolderBox.setBorder(
					BorderFactory.createEmptyBorder(
						progressBarInsetVertical, PROGRESS_BAR_INSETS_HORIZONTAL, progressBarInsetVertical, PROGRESS_BAR_INSETS_HORIZONTAL
					)
				);
			progressBarHolderBox.add(Box.createHorizontalGlue());
			progressBarHolderBox.add(progressBar);
			progressBarHolderBox.setOpaque(borderColor != null);
			if (borderColor != null) {
				progressBarHolderBox.setBackground(borderColor);
			}
			progressBarHolder = progressBarHolderBox;
			// The bar holder now fills the bottom strip, so the main panel gets no bottom inset of
			// its own.
			bottomInset = 0;
		}

		// 'mainPanel' is the component we would like to add to the calendar window...
		mainPanel = new CalendarMainPanel(
				calendarWindow,
				borderColor, new Insets(mainInsets.top, mainInsets.left, bottomInset, mainInsets.right),
				calendarWindow.getDistancePrefs().getBelowBarLargeSpace(), calendarWindow.getDistancePrefs().getBelowBarSmallSpace(),
				calendarWindow.getDistancePrefs().getSideBarLargeSpace(), calendarWindow.getDistancePrefs().getSideBarSmallSpace(),
				calendarWindow.getDistancePrefs().getBelowbarLeftMargin(), calendarWindow.getDistancePrefs().getBelowbarRightMargin()
			);
		mainPanel.addCenter(calendarView);
		mainPanel.addSouth(belowbar.getView());
		mainPanel.addEast(sidebar.getView());
		mainPanel.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
		mainPanel.setFocusCycleRoot(true);

		if (borderColor != null) {
			//Frame border
			window.setBackground(borderColor);
		}		
		//Set glass pane used for drag and drop
		window.setGlassPane(ghostGlassPane);
		//Put 'mainPanel' into the frame (along with 'progressBarHolder')...
		window.getContentPane().add(mainPanel, BorderLayout.CENTER);
		if (progressBarHolder != null) {
			window.getContentPane().add(progressBarHolder, BorderLayout.SOUTH);
		}

		//May drag objects in this window
		ghostGlassPane.addDragLimit(new GhostGlassPaneLimit(window.getContentPane(), mainPanel));
		// The close button does not close the frame by itself; window events go to calendarWindow.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		calendarPopupMenu = null;
	}

	/**
	 * startProgress
	 *
	 * Inform the progress Bar that the operative GUI thread has started (!) a possible heavy process:
	 * if the operative thread takes to long time before it stops: the progress bar will be shown 
	 * (this methods may be called from any thread, but the system will wait (in the swing event queue) until all 
	 * previous swing event calls have been handled...)
	 *
	 * To work properly: all calls to this methods should eventually be followed by one and only one call to
	 * stopProgress (the system will wait (in the swing event queue) until all
	 * previous swing event calls have been handled...)
	 *
	 * @param slow		true if this operation will probably take long to complete
	 *
	 */
	public void startProgress(final String title, final String message, final boolean slow) {
		// Work is queued on the event thread, so it runs after all earlier queued Swing events.
		if (progresBarTimer != null || progressDialogTimer != null) {
			// Ok, we MAY show a progress bar AND/OR a progress dialog!
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressTitle = title;
					progressMessage = message;
					progresBarTimerRunning = true;
					if (progresBarTimer != null) {
						progresBarTimer.restart();
					}
					progresDialogTimerRunning = true;
					if (progressDialogTimer != null) {
						// Both dialog timers are stopped first so only the one chosen below can
						// fire.
						progressDialogTimer.stop();
					}
					if (progressDialogTimerSlow != null) {
						progressDialogTimerSlow.stop();
					}
					if (slow) {
						progressDialogTimerSlow.restart();
					} else if (progressDialogTimer != null) {
						progressDialogTimer.restart();
					}
				}
			});
		}
	}

	/**
	 * actionPerformed
	 *
	 * @param e The ActionEvent.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A timer that fires after stopProgress has cleared the running flag does nothing.
		if (e.getSource() == progresBarTimer) {
			if (progresBarTimerRunning) {
				toggleProgressBar(true);
			}
		} else if (e.getSource() == progressDialogTimer) {
			if (progresDialogTimerRunning) {
				toggleProgressDialog(true);
			}
		} else if (e.getSource() == progressDialogTimerSlow) {
			if (progresDialogTimerRunning) {
				toggleProgressDialog(true);
			}
		}
	}

	/**
	 * stopProgress
	 *
	 * Inform the progress Bar that the operative GUI thread has stopped (!) a possible heavy process
	 * (this methods may be called from any thread, but the system will wait (in the swing event queue) until all 
	 * previous swing event calls have been handled...)
	 *
	 * To work properly: all calls to this methods should have been preceded by one and only one call to
	 * startProgress
	 */
	public void stopProgress() {
		if (progresBarTimer != null || progressDialogTimer != null) {
			// Ok, we MAY show a progress bar AND/OR a progress dialog!
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (progresBarTimer != null) {
						progresBarTimerRunning = false;
						progresBarTimer.stop();
						toggleProgressBar(false);
					}
					// The dialog is hidden whichever timer opened it.
					progresDialogTimerRunning = false;
					if (progressDialogTimer != null) {
						progressDialogTimer.stop();
					}
					toggleProgressDialog(false);
				}
			});
		}
	}

	private void toggleProgressBar(boolean active) {
		if (progressBar != null && active != progressBar.isActive()) {
			progressBar.setActive(active);
		}
	}

	private void toggleProgressDialog(boolean active) {
		// Acts only on a change of state, so repeated timer events never open a second dialog.
		if (active != (progressDialog != null)) {
			if (active) {
				if (window != null) {
					// Without a window no dialog is made and progressDialog stays null.
					progressDialog = new UpdateDialog(window, progressTitle, main.isMacintosh());
					progressDialog.setLabel(progressMessage);
					progressDialog.show();
				}
			} else {
				progressDialog.close();
				progressDialog = null;
				if (window != null) {
					//Selected the window if the window is open
					window.setSelected();
				}
			}
		}
	}

	public void open() {
		//Could be called from non-swing thread from CalendarWindow...
		if (SwingUtilities.isEventDispatchThread()) {
			openWindow();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						openWindow();
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				//Ignore
			}
		}
	}

	//Could be called from synchronized (swing-)thread from CalendarWindowView...
	private void openWindow() {
		// Only the first call sizes, places and shows the window.
		if (!opened) {
			boolean isWindows = main.getOS().isWindows();
			opened = true;
			TimeEditWindowKind windowKind = window.getWindowKind();
			Point location = windowKind.getLocation();
			Dimension size = windowKind.getSize();
			boolean maximized = windowKind.getMaximized();
			Dimension minimumSize = windowKind.getMinimumSize();
			boolean resizable = windowKind.getResizable();
			// A stored size wins. Otherwise the frame is packed to its preferred size.
			if (size != null) {
				window.setSize(size);
			} else {
				window.pack();
			}
			window.setMinimumSize(minimumSize);
			if (location != null) {
				window.setLocation(location);
			} else {
				window.setLocationGoldenRatio();
			}
			// Maximizing is applied before showing the window, except on Windows where it is
			// applied after setVisible.
			if (!isWindows) {
				window.setMaximized(maximized);
			}
			window.fitWindowOnScreen();
			window.setResizable(resizable);
			window.setVisible(true);
			if (isWindows) {
				window.setMaximized(maximized);
			}
			window.setSelected();
			window.addComponentListener(calendarWindow);
		}
	}

	public void setTitle(String newTitle) {
		title = newTitle;
		setTitle();
	}

	/**
	 * Off the event thread, it calls itself again through invokeAndWait so the window is changed
	 * on the event thread.
	 */
	public void setTitle() {
		if (SwingUtilities.isEventDispatchThread()) {
			if (window != null) {
				window.setTitle(title);
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						setTitle();
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				//Ignore
			}
		}
	}

	public void setMenuTitle(String newTitle) {
		menuTitle = newTitle;
		setMenuTitle();
	}

	public void setMenuTitle() {
		if (SwingUtilities.isEventDispatchThread()) {
			if (window != null) {
				window.setMenuTitle(menuTitle);
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						setMenuTitle();
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				//Ignore
			}
		}
	}

	public TimeEditWindow getWindow() {
		return window;
	}

	public void close() {
		if (SwingUtilities.isEventDispatchThread()) {
			if (window != null) {
				window.close();
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						close();
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				//Ignore
			}
		}
	}

	/**
	 * Any exception from the transfer handler is reported as false.
	 */
	public boolean setAsDragAndDroppable(DragAndDroppable dragAndDroppable) {
		try {
			transferHandler.addDragAndDroppable(dragAndDroppable);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean exportAsDrag(
				DragAndDroppable dragAndDroppable,
				DragAndDropObject<XMLNode> selection,
				InputEvent e,
				int action,
				Point dragOrigin,
				DragAndDropDefaultImageView dragAndDropDefaultImageView
			) {
		try {
			transferHandler.exportAsDrag(dragAndDroppable, selection, e, action, dragOrigin, dragAndDropDefaultImageView);
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	public void newPopupMenu(XMLNode xmlNode) {
		// The popup opens at the current mouse position in the window and replaces the earlier
		// popup reference.
		calendarPopupMenu = new CalendarPopupMenu(this.calendarWindow, window.getContainer(), MouseEventUtil.getMousePosition(window.getContainer()), xmlNode);
		calendarPopupMenu.show();
	}

	public boolean isPopupMenuVisible() {
		return (calendarPopupMenu != null && calendarPopupMenu.isVisible());
	}
}
