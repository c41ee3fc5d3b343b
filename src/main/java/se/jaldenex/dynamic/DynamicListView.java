/*
 * Shows a DynamicList inside a scroll pane with an optional footer strip, and turns mouse gestures
 * on rows into callbacks on a DynamicListViewListener. A single left click is not reported at
 * once. A shared Swing Timer either fades the clicked row from the selection colour back to normal
 * or waits out the double-click delay, and the stored row and modifier are delivered when the
 * timer finishes. The click may first update the visible selection. Scrolling snaps the viewport
 * to whole rows, drags render a picture of the row and hand an XML payload to a drag initializer,
 * and drops are forwarded to the listener with the row under the pointer. Most other public
 * methods pass straight through to the list, and free() releases everything once the view is no
 * longer used.
 */
package se.jaldenex.dynamic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.OperatingSystem;
import se.jaldenex.preferences.MousePreferences;
import se.jaldenex.window.TimeEditModifier;
import se.jaldenex.window.border.TimeEditBorder;
import se.jaldenex.window.dnd.DragAndDropController;
import se.jaldenex.window.dnd.DragAndDropDefaultImageView;
import se.jaldenex.window.dnd.DragAndDropImageView;
import se.jaldenex.window.dnd.DragAndDropObject;
import se.jaldenex.window.dnd.DragAndDroppable;
import se.jaldenex.xml.XMLNode;

/**
 * Registers itself as mouse, timer, scroll-bar, list-update and drag-and-drop handler, so one
 * instance owns all event paths for its list and footer.
 */
public class DynamicListView extends JPanel implements MouseListener, MouseMotionListener, ActionListener, AdjustmentListener, DynamicListListener, DragAndDropController {
	
	private static final long serialVersionUID = 5057424364913077809L;
	
	/**
	 * Caller-side scroll bar policies, mapped to JScrollPane constants in the constructor; any
	 * value other than NEVER or ALWAYS is treated as AS_NEEDED.
	 */
	public static final int SCROLLBAR_NEVER = 0;
	public static final int SCROLLBAR_ALWAYS = 1;
	public static final int SCROLLBAR_AS_NEEDED = 2;
	
	/**
	 * These values equal SwingConstants.LEFT, CENTER and RIGHT, so they can be passed wherever
	 * Swing expects a horizontal alignment.
	 */
	public static final int LEFT = 2;
	public static final int CENTER = 0;
	public static final int RIGHT = 4;
	public static final int DEFAULT_ALIGN = LEFT;

	
	/**
	 * Footer strip below the list: one label under a one-pixel top line. A click on it reaches the
	 * owner's belowPaneClicked, either after a fade of the label colours or after the double-click
	 * delay.
	 */
	protected class BelowPane extends JPanel implements MouseListener, ActionListener {

		private static final long serialVersionUID = 7445339795242630200L;
		
		/**
		 * Set to null by free(); every colour lookup and click report goes through it.
		 */
		private DynamicListView parent;
		private final boolean fadeOnClick;
		private final JLabel label;
		private final Font plainFont;
		private Timer timer;
		/**
		 * Counts down from the number of fade colours to zero while the fade timer runs; the
		 * colour shown at each tick is fadeIndex - 1.
		 */
		private int fadeIndex;
		/**
		 * Point of the pending press inside the footer. It is null when no press is pending or the
		 * press was already turned into a click.
		 */
		private Point mousePressed;
		/**
		 * Modifier of the click that the timer will report. A release that arrives while the timer
		 * runs overwrites it, so the last click of a double click is the one delivered.
		 */
		private TimeEditModifier modifier;

		private boolean enabled;
		private boolean light;
		private Color background;
		private Color foreground;
		private Color lightForeground;
		private Color disabledForeground;
		/**
		 * Per-footer overrides built by generateColors. When null, the getters below fall back to
		 * the list's shared colours.
		 */
		private Color[] fadeBackgroundColors;
		private Color[] fadeForegroundColors;
		private Color[] fadeLightForegroundColors;
		
		/**
		 * Reads the parent's list, font size and look-and-feel informer, so the parent's list must
		 * already exist; setFooter creates the footer only after the constructor has built the
		 * list.
		 */
		public BelowPane(DynamicListView parent, boolean fadeOnClick) {

			this.parent = parent;
			this.fadeOnClick = fadeOnClick;
			
			this.enabled = true;
			this.light = false;
			
			Color background = this.parent.list.getBackground();
			Color foreground = this.parent.list.getForeground();
			// Uses the standard separator colour for the top line. If that colour is missing or
			// equals the background, the line would be invisible, so the owner's border colour is
			// used instead.
			Color lineColor = (new JSeparator()).getForeground();
			if(lineColor == null || lineColor.equals(background)) {
				lineColor = this.parent.borderLineColor;
			}
			
			this.label = new JLabel("");
			this.label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			this.label.setForeground(foreground);
			
			// The pane and label are made opaque only when the list reports a background, so
			// without one the parent's painting shows through.
			this.setOpaque(background != null);
			this.label.setOpaque(background != null);
			if(background != null) {
				this.setBackground(background);
				this.label.setBackground(background);
			}
			// Resizes the label before capturing its font, so the bold and italic variants in
			// setItem derive from the resized font and not from the look-and-feel default.
			DynamicUtilities.resizeComponent(this.parent.fontSize, this.parent.lafInformer, this.label);
			this.plainFont = this.label.getFont();
			
			this.setLayout(new BorderLayout());
			this.add(this.label, BorderLayout.CENTER);
			// Splits the list's row margin minus one pixel around the label. A margin of 6 gives
			// 5: 2 pixels above and 3 below. A margin below 2 leaves only the one-pixel top line.
			int rowMargin = this.parent.list.getRowMargin() - 1;
			if(rowMargin >= 1)
				this.setBorder(BorderFactory.createCompoundBorder(
					new TimeEditBorder(lineColor, 1, 0, 0, 0),
					BorderFactory.createEmptyBorder(rowMargin / 2, 0, rowMargin - rowMargin / 2, 0)
				));
			else
				this.setBorder(new TimeEditBorder(lineColor, 1, 0, 0, 0));
			
			this.mousePressed = null;
			this.modifier = null;
			
			this.background = null;
			this.foreground = null;
			this.lightForeground = null;
			this.disabledForeground = null;
			this.fadeBackgroundColors = null;
			this.fadeForegroundColors = null;
			this.fadeLightForegroundColors = null;
			
			// The override arrays are still null here, so this uses the list's fade colour count.
			// Dividing the fade time by count minus one makes the count minus one steps fill the
			// whole time; for example, 500 ms with 11 colours gives a 50 ms tick. A count of one
			// would divide by zero.
			if(this.fadeOnClick) {
				this.timer = new Timer(this.parent.fadeTime / (getNumberOfFadeColors() - 1), this);
			} else {
				// Without fading, a one-shot timer of the double-click delay holds a single click
				// back, so a following second click can replace the reported modifier.
				this.timer = new Timer(MousePreferences.getDoubleClickDelay(), this);
				this.timer.setRepeats(false);
			}
			
			this.label.addMouseListener(this);
			
		}
		
		/**
		 * Rebuilds the cached colours only when the requested colour differs from the cached one,
		 * so repeated setItem calls with the same colours do no work. A null argument drops the
		 * override and the getters fall back to the list defaults.
		 */
		private void generateColors(Color foreground, Color background) {
			
			if(background != null) {
				if(this.background == null || !this.background.equals(background)) {
					
					// Generate the new background colors
					this.background = background;
					this.fadeBackgroundColors = DynamicList.generateColors(
						this.background, this.parent.list.getSelectionBackground(), 1, 20, 10
					);
					
				}
			} else {
				// Disable the non-default background colors
				this.background = null;
				this.fadeBackgroundColors = null;
			}
			
			if(foreground != null) {
				if(this.foreground == null || !this.foreground.equals(foreground)) {
					
					// Generate the new foreground colors
					this.foreground = foreground;
					
					// Blends against the list background when no own background is given. With a
					// black foreground on white, disabled becomes (127,127,127) as the plain
					// average, and light becomes (85,85,85), one third background and two thirds
					// foreground.
					Color tempBackground = (background != null ? background : this.parent.list.getBackground());
					int red = (tempBackground.getRed() + this.foreground.getRed()) / 2;
					int green = (tempBackground.getGreen() + this.foreground.getGreen()) / 2;
					int blue = (tempBackground.getBlue() + this.foreground.getBlue()) / 2;
					int alpha = (tempBackground.getAlpha() + this.foreground.getAlpha()) / 2;
					this.disabledForeground = new Color(red, green, blue, alpha);
					
					red = (tempBackground.getRed() + 2 * this.foreground.getRed()) / 3;
					green = (tempBackground.getGreen() + 2 * this.foreground.getGreen()) / 3;
					blue = (tempBackground.getBlue() + 2 * this.foreground.getBlue()) / 3;
					alpha = (tempBackground.getAlpha() + 2 * this.foreground.getAlpha()) / 3;
					this.lightForeground = new Color(red, green, blue, alpha);
					
					// Fade sequences run from the normal foreground, and from the light
					// foreground, towards the list's selection foreground, matching the background
					// sequence built above.
					this.fadeForegroundColors = DynamicList.generateColors(
						this.foreground, this.parent.list.getSelectionForeground(), 1, 20, 10
					);
					this.fadeLightForegroundColors = DynamicList.generateColors(
						this.lightForeground, this.parent.list.getSelectionForeground(), 1, 20, 10
					);
					
				}
			} else {
				// Disable the non-default foreground colors
				this.foreground = null;
				this.disabledForeground = null;
				this.lightForeground = null;
				this.fadeForegroundColors = null;
				this.fadeLightForegroundColors = null;
			}
			
		}
		
		/**
		 * Each getter returns this footer's override when one exists, otherwise the list-wide
		 * value.
		 */
		private Color getBackgroundColor() {
			if(this.background != null)
				return this.background;
			
			return this.parent.list.getBackground();
		}
		private Color getForegroundColor() {
			if(this.foreground != null)
				return this.foreground;
			
			return this.parent.list.getForeground();
		}
		private Color getLightForegroundColor() {
			if(this.lightForeground != null)
				return this.lightForeground;
			
			return this.parent.list.getLightForeground();
		}
		private Color getDisabledForegroundColor() {
			if(this.disabledForeground != null)
				return this.disabledForeground;
			
			return this.parent.list.getDisabledForeground();
		}
		/**
		 * Drives both the fade length and the timer interval; the own background array decides it,
		 * not the foreground arrays.
		 */
		private int getNumberOfFadeColors() {
			
			if(this.fadeBackgroundColors != null)
				return this.fadeBackgroundColors.length;
			
			return this.parent.list.getNumberOfFadeColors();
		}
		/**
		 * An index outside the own array, or a missing array, is answered by the list, so indices
		 * valid for the list's count still resolve.
		 */
		private Color getFadeBackgroundColor(int color) {
			if(this.fadeBackgroundColors == null || color < 0 || color >= this.fadeBackgroundColors.length) {
				return this.parent.list.getFadeBackgroundColor(color);
			}
			return this.fadeBackgroundColors[color];
		}
		private Color getFadeForegroundColor(int color) {
			if(this.fadeForegroundColors == null || color < 0 || color >= this.fadeForegroundColors.length) {
				return this.parent.list.getFadeForegroundColor(color);
			}
			return this.fadeForegroundColors[color];
		}
		private Color getFadeForegroundLightColor(int color) {
			if(this.fadeLightForegroundColors == null || color < 0 || color >= this.fadeLightForegroundColors.length) {
				return this.parent.list.getFadeForegroundLightColor(color);
			}
			return this.fadeLightForegroundColors[color];
		}
		/**
		 * Only the own background array counts as an override; with no own background the list's
		 * answer is used.
		 */
		public boolean hasFadeColors() {
			if(this.fadeBackgroundColors != null)
				return true;
			
			return this.parent.list.hasFadeColors();
		}
		
		/**
		 * Drops references so the parent can be collected; the footer must not receive clicks or
		 * timer ticks afterwards, since both reach the parent.
		 */
		public void free() {
			this.parent = null;
			this.mousePressed = null;
			this.timer = null;
			this.modifier = null;
		}
		
		/**
		 * Builds the colour overrides first so the getters below return the new values. Enabled
		 * state outranks the light flag when choosing the foreground.
		 */
		public void setItem(String text, boolean bold, boolean italic, boolean light, boolean enabled, Color foreground, Color background) {
			
			this.generateColors(foreground, background);
			
			this.enabled = enabled;
			this.light = light;
			
			if(this.enabled)
				if(this.light)
					this.label.setForeground(this.getLightForegroundColor());
				else
					this.label.setForeground(this.getForegroundColor());
			else
				this.label.setForeground(this.getDisabledForegroundColor());
			
			if(bold && italic)
				this.label.setFont(this.plainFont.deriveFont(Font.BOLD | Font.ITALIC));
			else if(bold)
				this.label.setFont(this.plainFont.deriveFont(Font.BOLD));
			else if(italic)
				this.label.setFont(this.plainFont.deriveFont(Font.ITALIC));
			else
				this.label.setFont(this.plainFont);
			
			// A null or empty text is replaced by a space so the label keeps the height of one
			// text line instead of collapsing.
			if(text == null || text.equals(""))
				text = " ";
			
			this.label.setText(text);
			
			// The label background is only changed when a colour is known, so an earlier fade
			// colour can remain when neither the footer nor the list has one.
			Color actualBackground = this.getBackgroundColor();
			if(actualBackground != null) {
				this.label.setBackground(actualBackground);
			}
			
		}
		
		public void mouseClicked(MouseEvent event) {
			MouseEventUtil.updateMousePosition(event);
		}
		
		/**
		 * Records the press only while enabled. A popup-trigger right press inside the label is
		 * reported at once and clears the stored press, so the matching release does not report it
		 * a second time.
		 */
		public void mousePressed(MouseEvent event) {
			MouseEventUtil.updateMousePosition(event);
			this.mousePressed = null;
			
			if(this.enabled) {
				
				this.mousePressed = event.getPoint();
				
				TimeEditModifier modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), event);
				if(event.isPopupTrigger() && modifier.isRightClick()) {
					if(DynamicUtilities.isPointInComponent(this.label, this.mousePressed)) {
						this.mousePressed = null;
						this.parent.belowPaneClicked(modifier);
					}
				}
				
			}
			
		}
		
		/**
		 * Counts as a click only when press and release both fall inside the label and the pointer
		 * moved less than the drag distance.
		 */
		public void mouseReleased(MouseEvent event) {
			MouseEventUtil.updateMousePosition(event);
			if(this.mousePressed != null) {
				
				Point p = event.getPoint();
				if(
					DynamicUtilities.isPointInComponent(this.label, this.mousePressed) &&
					DynamicUtilities.isPointInComponent(this.label, p) &&
					DynamicUtilities.isWithinClickDistance(
						MousePreferences.getMinimumDragDistance(), this.mousePressed, p
					)
				) {
					this.mousePressed = null;
					
					TimeEditModifier modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), event);
					
					// A click during a running timer only replaces the stored modifier; the timer
					// still reports once, with the newer modifier.
					if(this.timer.isRunning()) {
						this.modifier = modifier;
					} else {
						if(modifier.isSingleLeftClick()) {
							
							this.modifier = modifier;
							if(this.fadeOnClick) {
								if(this.hasFadeColors()) {
									// Shows the last fade colour at once, then lets the timer step
									// down. With 11 colours this click shows index 10, ticks show
									// 9 through 0, and the tick that shows 0 stops the timer and
									// reports the click.
									this.fadeIndex = this.getNumberOfFadeColors();
									this.label.setBackground(this.getFadeBackgroundColor(this.fadeIndex - 1));
									if(this.light)
										this.label.setForeground(this.getFadeForegroundLightColor(this.fadeIndex - 1));
									else
										this.label.setForeground(this.getFadeForegroundColor(this.fadeIndex - 1));
									this.fadeIndex--;
									this.timer.start();
								}
							} else
								this.timer.start();
						} else {
							// Any click that is not a single left click, such as a right click or
							// a double click, is reported at once without delay.
							this.parent.belowPaneClicked(modifier);
						}
					}
					
				}
				
			}
		}
		
		public void mouseEntered(MouseEvent event) {
			MouseEventUtil.updateMousePosition(event);
		}
		
		public void mouseExited(MouseEvent event) {
			MouseEventUtil.updateMousePosition(event);
		}
		
		/**
		 * In fade mode each tick moves one colour closer to normal and reports the click when
		 * index 0 has been shown; otherwise the one-shot delay has ended and the stored click is
		 * reported.
		 */
		public void actionPerformed(ActionEvent event) {
			
			if(event.getSource() == this.timer) {
				
				if(this.fadeOnClick) {
					
					if(this.hasFadeColors()) {
						if(this.fadeIndex > 0) {
							this.label.setBackground(this.getFadeBackgroundColor(this.fadeIndex - 1));
							if(this.light)
								this.label.setForeground(this.getFadeForegroundLightColor(this.fadeIndex - 1));
							else
								this.label.setForeground(this.getFadeForegroundColor(this.fadeIndex - 1));
							
							this.fadeIndex--;
						}
						if(this.fadeIndex == 0) {
							this.timer.stop();
							this.parent.belowPaneClicked(this.modifier);
						}
					}
					
				} else {
					this.parent.belowPaneClicked(this.modifier);
				}
				
			}
			
		}
		
	}
	
	private LookAndFeelInformer lafInformer;
	/**
	 * Kept only when it allows dragging or dropping, so a non-null value means drag support is
	 * active.
	 */
	private DynamicListViewDragInitializer dragInitializer;
	/**
	 * Kept only if it accepted events at construction; listAllowEvent is still asked again before
	 * each callback.
	 */
	private DynamicListViewListener listViewListener;
	private final boolean fadeBelowbarOnClick;
	/**
	 * Fading only happens when the view does not auto-select, since auto-selection already
	 * highlights the clicked row.
	 */
	private final boolean fadeOnClick;
	private final boolean autoSelect;
	/**
	 * These three are forced to false unless autoSelect is on, so listRowClicked can test them
	 * without checking autoSelect again.
	 */
	private final boolean autoDoubleSelect;
	private final boolean autoRightSelect;
	private final boolean autoDeselect;

	private DynamicList list;
	private JScrollPane scrollPane;
	/**
	 * When set, this column is added while the pointer is over the list and removed when it
	 * leaves.
	 */
	private TableColumn hoverColumn;
	private BelowPane belowPane;
	/**
	 * One timer serves both the row fade and the plain click delay; fadeOnClick decides which role
	 * it has.
	 */
	private Timer timer;
	/**
	 * Total fade duration, taken from the system double-click delay, so a fade lasts as long as
	 * the wait for a second click.
	 */
	private final int fadeTime;
	private int fadeIndex;
	
	private final int fontSize;
	private final boolean multiple;
	private final Color borderLineColor;
	
	/**
	 * Row of the pending click; the timer callback reads it, so it must be set before the timer
	 * starts.
	 */
	private int selectedRow;
	private Point mousePressed;
	
	private TimeEditModifier modifier;
	
	public DynamicListView(LookAndFeelInformer lafInformer, DynamicListViewListener listViewListener, DynamicListViewDragInitializer dragInitializer, Color borderLineColor, Color backgroundColor, int verticalScrollBarPolicy, int horizontalScrollBarPolicy, int dragIndex, int dragWidth, int minColWidth, int maxColWidth, int textFont, boolean colored, boolean multiple, boolean fadeOnClickAllowed, boolean startThread, Rectangle viewRect) {
		
		this.lafInformer = lafInformer;
		
		// Drops an initializer that allows neither drag nor drop, so later code only needs a null
		// check.
		if(dragInitializer != null && (dragInitializer.listAllowDrag() || dragInitializer.listAllowDrop()))
			this.dragInitializer = dragInitializer;
		else
			this.dragInitializer = null;
		
		if(listViewListener != null && listViewListener.listAllowEvent())
			this.listViewListener = listViewListener;
		else
			this.listViewListener = null;
		
		this.autoSelect = (this.listViewListener != null && this.listViewListener.listAutoSelect());
		if(this.autoSelect) {
			this.autoDoubleSelect = this.listViewListener.listAutoDoubleSelect();
			this.autoRightSelect = this.listViewListener.listAutoRightSelect();
			this.autoDeselect = this.listViewListener.listAutoDeselect();
		} else {
			this.autoDoubleSelect = false;
			this.autoRightSelect = false;
			this.autoDeselect = false;
		}
		// If a item or item(s) aren't highlighted in a regular manner by clicking, it gets highlighted as it is selected
		this.fadeOnClick = (!this.autoSelect && fadeOnClickAllowed);
		this.fadeBelowbarOnClick = true;
		
		this.fontSize = textFont;
		this.borderLineColor = borderLineColor;
		
		this.selectedRow = -1;
		this.mousePressed = null;
		
		this.multiple = multiple;
		// The list gets this view as owner and is told whether an event listener exists.
		this.list = new DynamicList(
			this, this.lafInformer, this.fontSize, colored, this.multiple,
			dragWidth, dragIndex, minColWidth, maxColWidth, MousePreferences.getScrollUpdateTimeout(),
			backgroundColor, (this.listViewListener != null)
		);
		// Motion events are only needed to detect drags. Press and release handling is added for
		// drag support or for a coloured list with a listener; otherwise no row clicks are
		// reported from here.
		if(this.dragInitializer != null) {
			this.dragInitializer.listSetAsDragAndDroppable(this.list);
			this.list.addMouseMotionListener(this);
		}
		if(this.dragInitializer != null || (colored && this.listViewListener != null)) {
			this.list.addMouseListener(this);
		}
		
		DynamicUtilities.resizeComponent(this.fontSize, this.lafInformer, this.list);
		
		int vScrollPolicy;
		if(verticalScrollBarPolicy == SCROLLBAR_NEVER)
			vScrollPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER;
		else if(verticalScrollBarPolicy == SCROLLBAR_ALWAYS)
			vScrollPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
		else
			vScrollPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;

		int hScrollPolicy;
		if(horizontalScrollBarPolicy == SCROLLBAR_NEVER)
			hScrollPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
		else if(horizontalScrollBarPolicy == SCROLLBAR_ALWAYS)
			hScrollPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
		else
			hScrollPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		
		this.scrollPane = new JScrollPane(this.list, vScrollPolicy, hScrollPolicy);
		this.scrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		this.scrollPane.setFocusable(false);
		this.scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		this.scrollPane.getViewport().setFocusable(false);
		
		Color scrollViewColor = this.list.getBackground();
		if(scrollViewColor != null)
			this.scrollPane.getViewport().setBackground(scrollViewColor);
		// Restores an earlier scroll position; only the rectangle's origin is used.
		if(viewRect != null)
			this.setViewPosition(new Point(viewRect.x, viewRect.y));
		
		// Snapping to whole rows is attached only to scroll bars that can appear.
		JScrollBar scrollBar = this.scrollPane.getVerticalScrollBar();
		if(scrollBar != null && this.scrollPane.getVerticalScrollBarPolicy() != JScrollPane.VERTICAL_SCROLLBAR_NEVER)
			scrollBar.addAdjustmentListener(this);
		scrollBar = this.scrollPane.getHorizontalScrollBar();
		if(scrollBar != null && this.scrollPane.getHorizontalScrollBarPolicy() != JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
			scrollBar.addAdjustmentListener(this);
		
		// Must be set before the fade timer below divides it by the colour count.
		this.fadeTime = MousePreferences.getDoubleClickDelay();
		
		this.setBorder(BorderFactory.createLineBorder(borderLineColor, 1));
		
		this.setLayout(new BorderLayout());
		if(this.scrollPane != null)
			this.add(this.scrollPane, BorderLayout.CENTER);
		else
			this.add(this.list, BorderLayout.CENTER);
		
		this.belowPane = null;
		
		// Same step timing as the footer: the list's colour count minus one ticks spread over
		// fadeTime.
		if(this.fadeOnClick)
			this.timer = new Timer(this.fadeTime / (this.list.getNumberOfFadeColors() - 1), this);
		else {
			// Without startThread the delay is zero, so a single click is reported on the next
			// timer event instead of after the double-click wait.
			if(startThread)
				this.timer = new Timer(MousePreferences.getDoubleClickDelay(), this);
			else
				this.timer = new Timer(0, this);
			this.timer.setRepeats(false);
		}
		
		// The panel itself never takes focus; requestFocusInWindow forwards focus to the list.
		this.setFocusable(false);
		this.setFocusTraversalKeysEnabled(false);
		
	}
	
	/**
	 * Frees the list before dropping it and detaches it from the viewport. After this call, every
	 * method that reaches the list must not be used.
	 */
	public void free() {
		
		this.dragInitializer = null;
		this.listViewListener = null;
		
		this.list.free();
		this.list = null;
		
		if(this.belowPane != null) {
			this.belowPane.free();
			this.belowPane = null;
		}
		
		if(this.scrollPane != null) {
			this.scrollPane.removeAll();
			this.scrollPane.getViewport().setView(null);
			this.scrollPane = null;
		}
		this.removeAll();
		
		this.timer = null;
		
		this.mousePressed = null;
		
		this.modifier = null;
		
	}

	/**
	 * Enabled state lives in the list, so it gates mouse handling: mousePressed checks
	 * list.isEnabled().
	 */
	public void setEnabled(boolean enabled) {
		this.list.setEnabled(enabled);
	}
	public boolean isEnabled() {
		
		return this.list.isEnabled();
		
	}
	public void scrollToRow(int row) {
		this.list.scrollToRow(row);
	}
	
	/**
	 * Registering this view as the list's listener makes the list call listUpdateRequest, which
	 * asks the owner for row data.
	 */
	public void setSendUpdate(boolean sendUpdate) {
		
		if(sendUpdate)
			this.list.addDynamicListListener(this);
		else
			this.list.removeDynamicListListener(this);
		
	}
	
	/**
	 * Creates the footer on first use and places it at the bottom; later calls only update its
	 * content.
	 */
	public void setFooter(String value, boolean bold, boolean italic, boolean light, boolean enabled, Color foreground, Color background) {
		
		if(this.belowPane == null) {
			this.belowPane = new BelowPane(this, this.fadeBelowbarOnClick);
			this.add(this.belowPane, BorderLayout.SOUTH);
		}
		
		this.belowPane.setItem(value, bold, italic, light, enabled, foreground, background);
	}
	
	public void setInfoMessage(String infoMessage) {
		
		this.list.setInfoMessage(infoMessage);
		
	}
	public void myUpdateUI() {
		this.list.myUpdateUI();
	}
	public void addColumn(int column, boolean tree, String value, int basicWidth) {
		this.list.addColumn(column, tree, value, basicWidth);
	}
	public void addColumn(int column, boolean tree, int basicWidth, int align) {
		this.list.addColumn(column, tree, basicWidth, align);
	}
	public void addHeader(int index, String value) {
		this.list.addHeader(index, value);
	}
	public void setHeaderTitle(int index, String value) {
		this.list.setHeaderTitle(index, value);
	}
	/**
	 * Does nothing until setFooter has created the footer once.
	 */
	public void setFooterTitle(String value, boolean bold, boolean italic, boolean light, boolean enabled, Color foreground, Color background) {
		if(this.belowPane != null) {
			this.belowPane.setItem(value, bold, italic, light, enabled, foreground, background);
		}
	}
	public void clearVisibleSelection() {
		this.list.clearVisibleSelection();
	}
	/**
	 * Single-row helpers that use an interval from the row to itself.
	 */
	public void addVisibleSelectionRow(int row) {
		this.list.addVisibleSelectionInterval(row, row);
	}
	public void removeVisibleSelectionRow(int row) {
		this.list.removeVisibleSelectionInterval(row, row);
	}
	public void addVisibleSelectionInterval(int from, int to) {
		this.list.addVisibleSelectionInterval(from, to);
	}
	public ArrayList<Integer> getSelectedRowIndices() {
		return this.list.getSelectedRowIndices();
	}
	public int getSelectedRow() {
		return this.list.getSelectedRow();
	}
	public void getSelectedIntervals(ArrayList<Integer> from, ArrayList<Integer> to) {
		this.list.getSelectedIntervals(from, to);
	}
	public int getAnchorSelectionIndex() {
		return this.list.getAnchorSelectionIndex();
	}
	public int getLeadSelectionIndex() {
		return this.list.getLeadSelectionIndex();
	}
	public boolean isSelectedIndex(int row) {
		return this.list.isSelectedIndex(row);
	}
	/**
	 * Scans the list's selected indices one by one, unboxing each; a null result counts as not
	 * selected.
	 */
	public boolean isSelectedRow(int row) {
		
		ArrayList<Integer> selectedRows = this.list.getSelectedRowIndices();
		if(selectedRows != null) {
			for(Integer selectedRow : selectedRows) {
				if(selectedRow == row) {
					return true;
				}
			}
		}
		return false;
		
	}
	
	public void updateModel() {
		this.list.updateModel();
	}
	public void addRowId(int row, Object rowId, boolean selectable) {
		this.list.addRowId(row, rowId, selectable);
	}
	public void clearRows(int rows) {
		this.list.clearRows(rows);
	}
	public void addValue(int row, int column, String value, String xmlValue, boolean bold, boolean italic, boolean light, boolean enabled, Color foreground, Color background) {
		this.list.addValue(row, column, value, xmlValue, bold, italic, light, enabled, foreground, background);
	}
	
	public void updateModel(int firstVisible, ArrayList<DynamicListRow> rows, ArrayList<DynamicListElement> selected) {
		
		this.list.updateModel(firstVisible, rows, selected);
		
	}
	
	public Object getRowId(int row) {
		return this.list.getRowId(row);
	}
	public int getColumnCount() {
		return this.list.getColumnCount();
	}
	public int getRowCount() {
		return this.list.getRowCount();
	}
	
	public void setToolTipText(String toolTipText) {
		this.list.setToolTipText(toolTipText);
	}
	
	public boolean requestFocusInWindow() {
		
		return this.list.requestFocusInWindow();
		
	}
	
	/**
	 * Returns null when there is no scroll pane or the viewport lookup throws.
	 */
	public Rectangle getViewRect() {
		
		if(this.scrollPane != null) {
			try {
				return this.scrollPane.getViewport().getViewRect();
			} catch(Exception error) {
			}
		}
		return null;
		
	}
	
	/**
	 * Truncates the view's top offset to a row index: y = 45 with 20-pixel rows gives 2. Any
	 * exception, including a zero row height, yields 0.
	 */
	public int getFirstVisibleRow() {
		
		try {
			
			int cellHeight = this.list.getRowHeight();
			Point p = this.scrollPane.getViewport().getViewPosition();
			return (p.y / cellHeight);
			
		} catch(Exception error) {
		}
		
		return 0;
		
	}

	/**
	 * Rounds up so a partly visible row is counted: a 95-pixel extent with 20-pixel rows gives 4
	 * with remainder 15, so 5.
	 */
	public int getNumberOfVisibleRows() {
		
		try {
			
			Dimension viewDim = this.scrollPane.getViewport().getExtentSize();
			int cellHeight = this.list.getRowHeight();
			int rows = viewDim.height / cellHeight;
			if(viewDim.height % cellHeight != 0)
				rows++;
			return rows;
			
		} catch(Exception error) {
		}
		
		return 0;
		
	}
	
	/**
	 * A null point is ignored, and a viewport that throws leaves the position unchanged.
	 */
	public void setViewPosition(Point p) {
		
		if(this.scrollPane != null && p != null) {
			try {
				this.scrollPane.getViewport().setViewPosition(p);
			} catch(Exception error) {
			}
		}
		
	}
	
	/**
	 * Updates the visible selection only for clicks the auto flags cover: single left always,
	 * double and right only when enabled. The listener is notified in every case, after the
	 * selection change.
	 */
	public void listRowClicked(TimeEditModifier modifier, int row) {
		
		if(this.autoSelect && (modifier.isSingleLeftClick() || (this.autoDoubleSelect && modifier.isDoubleClick()) || (this.autoRightSelect && modifier.isRightClick()))) {
			
			boolean addToRange;
			boolean addToSelection;
			if(this.multiple) {
				
				// In multi-select mode shift-left extends a range and ctrl-left toggles one row;
				// any other click replaces the selection.
				addToRange = (modifier.isShiftClick() && modifier.isSingleLeftClick());
				addToSelection = (modifier.isCtrlClick() && modifier.isSingleLeftClick());
				
			} else {
				
				addToRange = false;
				// In single-select mode only a ctrl-left on the already selected row, with
				// autoDeselect on, toggles; it then removes that row and leaves nothing selected.
				addToSelection = (this.autoDeselect && modifier.isSingleLeftClick() && modifier.isCtrlClick() && this.isSelectedRow(row));
				
			}	// if(this.multiple)
			
			// Do the actual selection
			if(addToRange) {
				
				// Ranges start at the list's last selected row. With none selected, the range is
				// just the clicked row; with row 3 last and a shift-click on 7, rows 3 to 7 are
				// added.
				int prevRow = this.list.getLastSelectedRow();
				if(prevRow == -1)
					prevRow = row;
				this.addVisibleSelectionInterval(prevRow, row);
				
			} else if(addToSelection) {
				
				if(this.isSelectedRow(row))
					this.removeVisibleSelectionRow(row);
				else
					this.addVisibleSelectionRow(row);
				
			} else {
				
				this.clearVisibleSelection();
				this.addVisibleSelectionRow(row);
				
			}	// if(addToRange) else
			
		}	// if(this.autoSelect && (modifier.isSingleLeftClick() || (this.autoDoubleSelect && modifier.isDoubleClick()) || (modifier.isRightClick() && this.autoRightSelect)))
		
		if(this.listViewListener != null && this.listViewListener.listAllowEvent()) {
			this.listViewListener.listRowClicked(this, modifier, row);
		}
		
	}
	
	/**
	 * Called from the footer when its click delay or fade has finished, or at once for other
	 * clicks.
	 */
	private void belowPaneClicked(TimeEditModifier modifier) {
		
		if(this.listViewListener != null && this.listViewListener.listAllowEvent()) {
			this.listViewListener.listBelowPaneRowClicked(this, modifier);
		}
		
	}
	
	public void mouseClicked(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	/**
	 * Stores the press only while the list is enabled. A popup-trigger right press on an enabled
	 * row with an id is reported immediately, and the stored press is cleared so the release does
	 * not report it again.
	 */
	public void mousePressed(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		this.mousePressed = null;

		if(this.list.isEnabled()) {
			
			this.mousePressed = event.getPoint();
			
			TimeEditModifier modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), event);
			if(this.listViewListener != null && event.isPopupTrigger() && modifier.isRightClick()) {
				
				// Check if clicked on row
				if(DynamicUtilities.isPointInComponent(this.list, this.mousePressed)) {
					
					this.selectedRow = this.list.rowAtPoint(this.mousePressed);
					if(
						this.list.isRowEnabled(this.selectedRow) &&
						this.selectedRow >= 0 && this.selectedRow == this.list.rowAtPoint(this.mousePressed) &&
						this.list.getRowId(this.selectedRow) != null
					) {
						this.mousePressed = null;
						
						this.listRowClicked(modifier, this.selectedRow);
							
					}
					
				}
				
			}
			
		}
		
	}

	public void mouseReleased(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		int columnIndex = list.columnAtPoint(event.getPoint());
		// A release outside the columns has no column to look up
		if(columnIndex >= 0) {
			TableColumnModel columnModel = list.getColumnModel();
			TableColumn column = columnModel.getColumn(columnIndex);
			if(column.getIdentifier() == "hooverButtonColumn") {
				this.listViewListener.listRowClicked(this, new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), event), this.list.rowAtPoint(this.mousePressed));
			}
		}
		// A release becomes a row click only with a listener and a pending press, when press and
		// release hit the same enabled row that has an id, and the pointer moved less than the
		// drag distance.
		if(this.listViewListener != null && this.mousePressed != null) {
			
			Point p = event.getPoint();
			if(
					DynamicUtilities.isPointInComponent(this.list, this.mousePressed) &&
					DynamicUtilities.isPointInComponent(this.list, p) &&
					DynamicUtilities.isWithinClickDistance(
							MousePreferences.getMinimumDragDistance(), this.mousePressed, p
							)
			) {
				
				// Check if clicked on row
				this.selectedRow = this.list.rowAtPoint(this.mousePressed);
				if(
						this.selectedRow >= 0 && this.selectedRow == this.list.rowAtPoint(event.getPoint()) &&
						this.list.isRowEnabled(this.selectedRow) &&
						this.list.getRowId(this.selectedRow) != null
				) {
					this.mousePressed = null;
					
					TimeEditModifier modifier = new TimeEditModifier(OperatingSystem.getInstance().isMacintosh(), event);
					
					// As in the footer, a release while the timer runs only replaces the stored
					// modifier, so one report carries the newest click.
					if(this.timer.isRunning()) {
						this.modifier = modifier;
					} else {
						if(modifier.isSingleLeftClick()) {
							
							this.modifier = modifier;
							if(this.fadeOnClick) {
								if(this.list.hasFadeColors()) {
									// Starts the row on its last fade colour; each timer tick
									// repaints it one colour lower until index 0, then reports.
									this.fadeIndex = this.list.getNumberOfFadeColors();
									this.list.setRowColor(this.selectedRow, this.fadeIndex - 1);
									this.fadeIndex--;
									this.timer.start();
								}
							} else
								this.timer.start();
						} else {
							// Clicks other than single left clicks skip the delay and are reported
							// at once.
							this.listRowClicked(modifier, this.selectedRow);
						}
					}
					
				}
				
			}
			
		}
		
	}

	public void mouseEntered(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		// The hover column is present only while the pointer is over the list.
		if(this.hasHoverButton()) {
			updateHoverButton(event);
		}
	}

	public void mouseExited(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
		if(this.hasHoverButton()) {
			hideHoverButton();
		}
	}
	
	private void updateHoverButton(MouseEvent event) {
		this.list.addColumn(this.hoverColumn);
	}
	
	private boolean hasHoverButton() {
		return this.hoverColumn != null;
	}
	
	private void hideHoverButton() {
		this.list.removeColumn(this.hoverColumn);
	}
	
	/**
	 * Starts a drag only from a stored press inside the list once the pointer has moved at least
	 * the drag distance, and only for an enabled row for which the initializer returns XML.
	 */
	public void mouseDragged(MouseEvent event) {

		MouseEventUtil.updateMousePosition(event);
		// Check if we should export the row we drag
		if(this.dragInitializer != null && this.mousePressed != null) {
			if(DynamicUtilities.isPointInComponent(this.list, this.mousePressed)) {
				
				Point p = event.getPoint();
				if(DynamicUtilities.isDragDistance(
					MousePreferences.getMinimumDragDistance(), this.mousePressed, p)
				) {
					
					int row = this.list.rowAtPoint(this.mousePressed);
					if(row >= 0 && this.list.isRowEnabled(row)) {
						XMLNode xml = this.dragInitializer.listGetDragXML(row);
						if(xml != null) {
							DynamicListItem[] items = new DynamicListItem[this.list.getColumnCount()];
							
							for(int i=0; i<items.length; i++) {
								items[i] = null;
								Object value = this.list.getValueAt(row, i);
								if(value instanceof DynamicListItem) {
									items[i] = (DynamicListItem)value;
								}
							}
							
							// Draggable only if at least one cell holds an item and every such
							// item is draggable: items A (true), empty, B (false) give false, and
							// a row with no items gives null and no drag.
							Boolean dragable = null;
							for(int i=0; i<items.length; i++) {
								if(items[i] != null) {
									if(dragable == null) {
										dragable = items[i].isDragable();
									} else
										dragable = dragable && items[i].isDragable();
								}
							}
							
							if(dragable != null && dragable) {
								// Render Image
								
								try {
									String[] values = new String[items.length];
									int[] widths = new int[items.length];
									int[] aligns = new int[items.length];
									for(int i=0; i<items.length; i++) {
										
										values[i] = null;
										if(items[i] != null)
											values[i] = items[i].getValue();
										if(values[i] == null)
											values[i] = "";
										
										widths[i] = this.list.getColumnWidth(i);
										aligns[i] = this.list.getAlign(i);
										
									}
	
									// The image uses the row's height and position and the font of
									// column 0's renderer, so all columns are drawn in that font.
									Rectangle rect = this.list.getCellRect(row, 0, false);
									int height = rect.height;
									Point point = new Point(rect.x, rect.y);
									Font font = this.list.getCellRenderer(row, 0).getTableCellRendererComponent(
										this.list, items[0], false, false, row, 0
									).getFont();
									// The offset is passed to renderImage and read afterwards;
									// since Point is mutable, any change the renderer makes
									// becomes the image offset.
									Point offset = new Point(0,0);
									
									Image image = DynamicListItemImage.renderImage(
										this.dragInitializer.listGetListDragBackgroundColor(),
										this.dragInitializer.listGetListDragForegroundColor(),
										this.dragInitializer.listGetListDragBorderColor(),
										values, widths, aligns, height, point, font, this.mousePressed, offset
									);
	
									Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
									
									// Joins cell texts with tabs for the plain-text form; "Mon",
									// "", "10:00" becomes "Mon", two tabs, then "10:00".
									String plainText = "";
									for(int i=0; i<values.length; i++) {
										if(i != 0) plainText += '\t';
										plainText += values[i];
									}
									
									DragAndDropObject<XMLNode> object =
										new DragAndDropObject<XMLNode>(xml, plainText)
									;
									DragAndDropDefaultImageView dragImage = new DragAndDropDefaultImageView();
									dragImage.setImage(image);
									dragImage.setOffset(offset.x, offset.y);
									dragImage.setCursor(cursor);
		
									// Clearing the press first keeps later drag events of the same
									// gesture from starting a second export.
									this.mousePressed = null;
									this.dragInitializer.listExportAsDrag(this.list, object, event, DnDConstants.ACTION_COPY, p, dragImage);
								} catch(Exception error) {
									; // Nothing to render nor drag
								}
								
							}
							
						}
						
					}
					
				}
				
			}
		}
		
	}

	public void mouseMoved(MouseEvent event) {
		MouseEventUtil.updateMousePosition(event);
	}

	/**
	 * Same timer logic as the footer, but fading the row: each tick shows index fadeIndex - 1, and
	 * the click is reported on the tick that reaches 0 or right away when not fading.
	 */
	public void actionPerformed(ActionEvent event) {
		
		if(event.getSource() == this.timer) {
			
			if(this.fadeOnClick) {
				
				if(this.list.hasFadeColors()) {
					if(this.fadeIndex > 0) {
						this.list.setRowColor(this.selectedRow, this.fadeIndex - 1);
						this.fadeIndex--;
					}
					if(this.fadeIndex == 0) {
						this.timer.stop();
						if(this.listViewListener != null)
							this.listRowClicked(this.modifier, this.selectedRow);
					}
				}
				
			} else {
				if(this.listViewListener != null)
					this.listRowClicked(this.modifier, this.selectedRow);
			}
			
		}
		
	}

	/**
	 * Acts only when the scroll bar settles. Unless the view is at the bottom, it snaps the top to
	 * the nearest row: with 20-pixel rows, y = 47 becomes 40 and y = 51 becomes 60. The bottom is
	 * left alone so the last partial row stays reachable.
	 */
	public void adjustmentValueChanged(AdjustmentEvent event) {
		
		if(!event.getValueIsAdjusting()) {
			Rectangle viewRect = this.scrollPane.getViewport().getViewRect();
			if(
				(this.scrollPane.getViewport().getView() != null) &&
				(viewRect.y + viewRect.height < this.scrollPane.getViewport().getView().getHeight())
			) {
				int rowHeight = this.list.getRowHeight();
				int cutOff = Math.round((float)(viewRect.y) / (float)rowHeight) * rowHeight;
				// The reposition fires another adjustment; that time the offset already equals
				// cutOff, so no further move happens.
				if(cutOff != viewRect.y) {
					this.scrollPane.getViewport().setViewPosition(new Point(viewRect.x, cutOff));
				}
			}
		}
		
	}
	
	/**
	 * Called by the list while this view is registered through setSendUpdate; forwards the visible
	 * row range so the owner can supply row data.
	 */
	public void listUpdateRequest(int firstVisible, int lastVisible, int numberOfColumns) {
		
		if(this.listViewListener != null && this.listViewListener.listAllowEvent()) {
			this.listViewListener.listUpdateRows(this, firstVisible, lastVisible, numberOfColumns);
		}
		
	}
	
	public void exportDone(DragAndDroppable source, DragAndDropObject<?> object, int action) {
		// The drag (object) has been exported, no actions has been taken
		
	}
	
	public void dragEnd(DragAndDroppable source, DragAndDropObject<?> object) {
		// The drag (object) has ended
		
	}
	
	/**
	 * The payload must be an XMLNode; its "id" attribute decides acceptance. A wrong type, missing
	 * initializer or any other exception means no import.
	 */
	public boolean canImport(DragAndDroppable source, DragAndDropObject<?> object, DataFlavor[] flavors, Point pointer, DragAndDropImageView image) {
		
		try {
			
			return this.dragInitializer.listAllowDrop(((XMLNode)object.getObject()).getAttribute("id"));
		} catch(Exception error) {
			return false;
		}
		
	}

	/**
	 * Drops outside any row are refused. Otherwise the node and target row go to the listener, and
	 * any exception turns into a refusal.
	 */
	public boolean importData(DragAndDroppable source, DragAndDropObject<?> object, Transferable transferable, Point pointer, int actionValue) {
		
		try {
			int row = this.list.rowAtPoint(pointer);
			if(row == -1) {
				return false;
			}
			
			this.listViewListener.listRowDropped(this, null, ((XMLNode)object.getObject()), row);
			
			return true;
		} catch(Exception error) {
			return false;
		}
		
	}
	
	/**
	 * This view offers both move and copy, though drags started here request copy only.
	 */
	public int getSourceActions(DragAndDroppable source) {
		return DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY;
	}
	
}
