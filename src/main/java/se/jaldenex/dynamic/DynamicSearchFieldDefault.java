package se.jaldenex.dynamic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.jaldenex.general.LookAndFeelInformer;
import se.jaldenex.general.MouseEventUtil;
import se.jaldenex.general.TimeEditDefaultTextFilter;
import se.jaldenex.general.TimeEditDocumentFilter;

/**
 * Abstraction of a dynamic search-field.
 *<p>
 * Either a {@code DefaultSearchField} in the <i>default</i> LAF and
 * systems other than Mac OS X, or a {@code MacSearchField2} in
 * Mac OS X LAFs.
 */
public class DynamicSearchFieldDefault extends JPanel implements DynamicSearchField, DynamicSearchFieldListener {

	/**
	 * Unique id for this version of this class
	 */
	private static final long serialVersionUID = -7475710599833833264L;

	/**
	 * Minimum width of the buttons to the right
	 */
	private static final int CLEAR_BUTTON_MIN_WIDTH = 17;

	/**
	 * Auto-search timeout
	 */
	private final int SEARCH_AUTO_TIMEOUT;

	private final int SEARCH_MIN_CHARACTERS;

	/**
	 * Constant that represents no component
	 */
	protected static int COMPONENT_NONE = 0;

	/**
	 * Constant that represents the clear button
	 */
	protected static int COMPONENT_CLEAR_BUTTON = 1;

	/**
	 * Constant that represents the popup menu button
	 */
	protected static int COMPONENT_POPUP_MENU = 2;

	/**
	 * Constant that represents the search button
	 */
	protected static int COMPONENT_SEARCH_BUTTON = 3;

	/**
	 * Background color
	 */
	private final Color background;

	/**
	 * Background color of side panel
	 */
	private final Color sideBackground;

	/**
	 * Border color
	 */
	private final Color borderColor;

	/**
	 * L&F informer instance
	 */
	private LookAndFeelInformer lafInformer;

	/**
	 * Font size to be used by this component.
	 */
	private final int fontSize;

	/**
	 * Search-field instance
	 */
	private final DynamicSearchField searchField;

	/**
	 * List of search-field listeners to notify
	 */
	private final ArrayList<DynamicSearchFieldListener> listeners;

	private String oldValue;

	private final boolean delayedPopupMenu;

	public boolean hasDelayedPopupMenu() {
		return this.delayedPopupMenu;
	}

	/**
	 * Constructor. Uses a {@code DefaultSearchField} for the
	 * <i>default</i> LAF and systems other than Mac OS X. Uses a
	 * {@code MacSearchField2} when the LAF is a Mac OS X LAF and a
	 * Mac search-field is requested.
	 * 
	 * @param lafInformer
	 *        L&F informer instance
	 * @param fontSize
	 *        Font size of the component
	 * @param background
	 *        Background color
	 * @param sideBackground
	 *        Background color of side panel
	 * @param borderColor
	 *        Border color
	 * @param macSearchField
	 *        Whether or not a Mac search-field is requested
	 * @param searchAutoTimeout
	 *        Auto-search timeout, disabled if not positive
	 * @param searchMinCharacters
	 *        Minimum number of characters before searching
	 * @param searchImage
	 *        Search image of the default search-field
	 * @param macSearchImage
	 *        Search image of the Mac search-field
	 * @param clearImage
	 *        Clear image
	 * @param popupImage
	 *        Popup image
	 * @param popupMenu
	 *        Whether or not the search-field has a popup-menu
	 * @param delayedMenu
	 *        Whether or not the popup-menu is fetched on demand
	 */
	public DynamicSearchFieldDefault(LookAndFeelInformer lafInformer,
	                                 int fontSize,
	                                 Color background,
	                                 Color sideBackground,
	                                 Color borderColor,
	                                 boolean macSearchField,
	                                 int searchAutoTimeout,
	                                 int searchMinCharacters,
	                                 Image searchImage,
	                                 Image macSearchImage,
	                                 Image clearImage,
	                                 Image popupImage,
	                                 boolean popupMenu,
	                                 boolean delayedMenu) {
		super();

		this.lafInformer = lafInformer;
		this.fontSize = fontSize;
		this.background = background;
		this.sideBackground = sideBackground;
		this.borderColor = borderColor;
		this.delayedPopupMenu = delayedMenu;

		this.SEARCH_AUTO_TIMEOUT = searchAutoTimeout;
		this.SEARCH_MIN_CHARACTERS = searchMinCharacters;

		if(this.background != null) {
			setBackground(this.background);
		}
		else {
			// Without a background colour the panel is transparent, so its parent shows through.
			setOpaque(false);
		}

		listeners = new ArrayList<>();
		oldValue = "";

		// lafInformer must not be null here.
		if(this.lafInformer.isMacOSXLAF() && macSearchField) {
			searchField = new MacSearchField2(CLEAR_BUTTON_MIN_WIDTH,
			                                  this.background,
			                                  this.sideBackground,
			                                  this.borderColor,
			                                  macSearchImage,
			                                  clearImage,
			                                  popupImage);
		}
		else {
			searchField = new DefaultSearchField(CLEAR_BUTTON_MIN_WIDTH,
			                                     this.background,
			                                     this.sideBackground,
			                                     this.borderColor,
			                                     searchImage,
			                                     clearImage,
			                                     popupImage);
		}
		// Sets only whether the popup button is shown. The menu itself arrives through
		// setPopupMenu(JPopupMenu).
		searchField.setPopupMenu(popupMenu);
		setLayout(new BorderLayout());
		add(getSearchFieldAsJComponent(), BorderLayout.CENTER);
	}


	/**
	 * Frees resources taken by the search-field
	 */
	public void free() {
		lafInformer = null;
		DynamicUtilities.free(listeners);
		searchField.free();
	}


	/**
	 * Returns the search-field as a JComponent, for easier layout of
	 * search-fields.
	 * 
	 * @return JComponent
	 */
	private JComponent getSearchFieldAsJComponent() {
		return (JComponent) searchField;
	}


	/**
	 * Resizes component to fit the current screen resolution
	 */
	public void resizeComponent() {
		searchField.resizeComponent();
	}


	/**
	 * Returns whether or not the search-field is enabled.
	 * 
	 * @return boolean
	 */
	public boolean isEnabled() {
		return searchField.isEnabled();
	}


	/**
	 * Enables or disables the search-field, retrying a few times if it
	 * fails.
	 * 
	 * @param enabled
	 *        Desired state of search-field
	 */
	public void setEnabled(boolean enabled) {
		final int maxAttempts = 10;
		// Up to 10 attempts. An exception is swallowed and the call retried, and after the last
		// failure the method returns without reporting it.
		int i = 0;
		while(i < maxAttempts) {
			try {
				searchField.setEnabled(enabled);
				break;
			}
			catch(Exception e) {
				i++;
			}
		}
	}


	/**
	 * Set whether or not the search-field should be focusable.
	 * 
	 * @param focusable
	 */
	public void setFocusable(boolean focusable) {
		searchField.setFocusable(focusable);
	}


	/**
	 * Set a tool-tip text for the search-field.
	 * 
	 * @param text
	 */
	public void setToolTipText(String text) {
		searchField.setToolTipText(text);
	}


	/**
	 * Returns the font used by this search-field.
	 * 
	 * @return Font
	 */
	public Font getSearchFieldFont() {
		return searchField.getSearchFieldFont();
	}


	/**
	 * Sets the font used by this search-field.
	 * 
	 * @param font
	 */
	public void setSearchFieldFont(Font font) {
		searchField.setSearchFieldFont(font);
	}


	/**
	 * Sets whether or not the document should be editable.
	 * 
	 * @param flag
	 */
	public void setEditable(boolean flag) {
		searchField.setEditable(flag);
	}


	/**
	 * Returns whether or not the document is editable
	 * 
	 * @return boolean
	 */
	public boolean isEditable() {
		return searchField.isEditable();
	}


	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}


	public void setMinimumSize(Dimension minimumSize) {
		super.setMinimumSize(minimumSize);
	}


	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
	}


	public void setMaximumSize(Dimension maximumSize) {
		super.setMaximumSize(maximumSize);
	}


	/**
	 * Returns current search-field value.
	 */
	public String getValue() {
		return searchField.getValue();
	}


	/**
	 * Sets initial value of search-field.
	 * 
	 * @param value
	 *        Initial value of search-field
	 */
	public void setValue(String value) {
		if(value == null) {
			value = "";
		}
		// oldValue takes the new value first, so the next action does not count this programmatic
		// value as a change.
		oldValue = value;
		searchField.setValue(value);
	}


	/**
	 * Sets search-field title
	 * 
	 * @param title
	 *        Search-field title
	 */
	public void setTitle(String title) {
		searchField.setTitle(title);
	}


	/**
	 * Sets number of columns for the input field.
	 * 
	 * @param columns
	 */
	public void setColumns(int columns) {
		searchField.setColumns(columns);
	}


	/**
	 * Sets caret position
	 * 
	 * @param position
	 */
	public void setCaretPosition(int position) {
		searchField.setCaretPosition(position);
	}


	/**
	 * Moves caret position
	 * 
	 * @param position
	 */
	public void moveCaretPosition(int position) {
		searchField.moveCaretPosition(position);
	}


	/**
	 * Sets popup-menu for the advanced options
	 * 
	 * @param hasPopupMenu
	 *        Whether or not the search-field offers a popup-menu
	 */
	public void setPopupMenu(boolean hasPopupMenu) {
		searchField.setPopupMenu(hasPopupMenu);
	}


	public void setPopupMenuChanged() {
		searchField.setPopupMenuChanged();
	}


	/**
	 * Sets popup-menu for the advanced options
	 * 
	 * @param menu
	 *        The popup-menu
	 */
	public void setPopupMenu(JPopupMenu menu) {
		searchField.setPopupMenu(menu);
	}


	/**
	 * Returns current caret position
	 * 
	 * @return int
	 */
	public int getCaretPosition() {
		return searchField.getCaretPosition();
	}


	/**
	 * Returns caret position for the start of the selection.
	 * 
	 * @return int
	 */
	public int getSelectionStart() {
		return searchField.getSelectionStart();
	}


	/**
	 * Returns caret position for the end of the selection.
	 * 
	 * @return int
	 */
	public int getSelectionEnd() {
		return searchField.getSelectionEnd();
	}


	/**
	 * Explicitly sets focus on the input-field.
	 * 
	 * @return <code>true</code> if the request succeeds, and
	 *         <code>false</code> is the request is denied
	 */
	public boolean focusComponent() {
		return searchField.focusComponent();
	}


	/**
	 * Adds a listener to the input-field
	 * 
	 * @param listener
	 */
	public void addDynamicSearchFieldListener(DynamicSearchFieldListener listener) {
		// The inner field holds a single listener, so this object registers itself there and
		// passes actions on to the list. Registering again only replaces itself.
		searchField.addDynamicSearchFieldListener(this);
		listeners.add(listener);
	}


	/**
	 * Removes a listener from the input-field
	 * 
	 * @param listener
	 */
	public void removeDynamicSearchFieldListener(DynamicSearchFieldListener listener) {
		listeners.remove(listener);
		if(listeners.size() == 0) {
			// The inner field is detached once the last listener is gone, so it stops raising
			// actions.
			searchField.removeDynamicSearchFieldListener(this);
		}
	}


	public TimeEditDefaultTextFilter getFilter() {
		return searchField.getFilter();
	}


	/**
	 * Invoked when a listener action construct has been performed
	 * 
	 * @param field
	 *        Field that caused a listener action construct
	 * @param action
	 *        Type of listener action construct that took place
	 */
	public void actionPerformed(DynamicSearchField field, final int action) {
		// Only notify when the value has changed, unless the action
		// is a search (0), clear (3) or popup (4) action
		String newValue = searchField.getValue();
		if(newValue == null) {
			newValue = "";
		}
		if(action == 0 ||
		        action == 3 ||
		        action == 4 ||
		        !newValue.equals(oldValue)) {
			// If search depends on minimum amount of characters
			// entered, then check if value meets that requirement
			int l = newValue.length();
			// Action 4 skips the length check because fetching the popup does not depend on the
			// text. An empty value always passes, so clearing reaches the listeners. Example: with
			// a minimum of 3, typing "ab" notifies nobody and oldValue stays as it was, so "abc"
			// then counts as a change.
			if(action == 4 || l == 0 || l >= SEARCH_MIN_CHARACTERS) {
				// oldValue only moves when listeners are told. A value held back by the length
				// check is therefore still seen as changed on the next action.
				oldValue = newValue;
				for(DynamicSearchFieldListener listener : listeners) {
					listener.actionPerformed(this, action);
				}
			}
		}
	}


	/**
	 * A class that represents a Mac OS X search-field component.
	 */
	protected class MacSearchField2 extends BaseSearchField {

		private static final long serialVersionUID = -4979176083071193656L;

		private final SidePanel leftPanel, rightPanel;


		public MacSearchField2(int minDimension, Color background, Color sideBackground, Color borderColor, Image lookup, Image clear, Image popup) {
			super(minDimension, background, sideBackground, borderColor, lookup, clear, popup);
			// With minDimension 0 and no clear image, the left panel is sized by its lookup and
			// popup icons only.
			this.leftPanel = new SidePanel(textField, 0, background, null, null, lookup, null, popup);
			this.leftPanel.addMouseListener(this);
			this.rightPanel = new SidePanel(textField, minDimension, background, null, null, null, clear, null);
			this.rightPanel.addMouseListener(this);
			add(leftPanel, BorderLayout.WEST);
			// rightPanel takes the EAST slot from the base panel. The left panel carries the
			// lookup and popup icons.
			add(rightPanel, BorderLayout.EAST);
		}


		public void free() {
			super.free();
			this.leftPanel.free();
			this.rightPanel.free();
		}


		/**
		 * Sets initial value of search-field.
		 * 
		 * @param value
		 *        Initial value of search-field
		 */
		public void setValue(String value) {
			// Same steps as BaseSearchField.setValue, but the clear button lives on rightPanel.
			toggleListeners(false);

			// Set value in input-field
			this.originalValue = getValue();
			this.lastSubmitValue = this.originalValue;
			String originalValue = this.originalValue;
			if(value == null) {
				value = "";
			}
			if(originalValue == null) {
				originalValue = "";
			}
			if(!value.equals(originalValue)) {
				// Propagate changes
				if(displaysTitle) {
					displaysTitle = false;
					textField.setForeground(foreground);
				}
				this.originalValue = value;
				textField.setText(value);

				// Update display-title
				updateTitle(textField.hasFocus());

				// Show or not show clear-button depending on input
				rightPanel.setShowClear(this.originalValue != null && !this.originalValue.equals(""));
			}

			toggleListeners(true);
		}


		/**
		 * Enables or disables the text field
		 * 
		 * @param enabled
		 *        Desired state of text-field
		 */
		public void setEnabled(boolean enabled) {
			textField.setEnabled(enabled);
			leftPanel.setEnabled(enabled);
			rightPanel.setEnabled(enabled);
			Color color = textField.getBackground();
			if(color == null) {
				color = this.background;
			}
			setOpaque(color != null);
			if(color != null) {
				setBackground(color);
			}
		}


		/**
		 * Sets popup-menu for the advanced search options
		 * 
		 * @param popup
		 *        Popup-menu with advanced options
		 */
		public void setPopupMenu(JPopupMenu popup) {
			toggleListeners(false);
			boolean hasChanged = this.popup == null ^ popup == null;
			this.popup = popup;

			// Display popup (if necessary)
			if(hasChanged && !DynamicSearchFieldDefault.this.delayedPopupMenu) {
				this.leftPanel.setShowPopup(this.popup != null);
				invalidate();
			}

			// The Mac field opens its menu at x 0 under the left panel, so no popupWidth is
			// computed here.
			if(this.popup != null && DynamicSearchFieldDefault.this.delayedPopupMenu) {
				showPopup();
			}

			toggleListeners(true);
		}


		public void insertUpdate(DocumentEvent e) {
			String value = handleUpdate();
			this.rightPanel.setShowClear(value != null && !value.equals(""));
		}


		public void removeUpdate(DocumentEvent e) {
			String value = handleUpdate();
			this.rightPanel.setShowClear(value != null && !value.equals(""));
		}


		public void mousePressed(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
			mousePressed = e.getPoint();
			// Each panel finds the button from the point in its own coordinates, so the panel that
			// received the press decides.
			if(e.getComponent() == this.leftPanel) {
				this.clickedComponent = this.leftPanel.getClickedComponent(this.mousePressed);
			}
			else {
				this.clickedComponent = this.rightPanel.getClickedComponent(this.mousePressed);
			}
		}


		public void mouseReleased(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
			if(this.mousePressed != null &&
			        this.clickedComponent != -1 &&
			        (this.popup == null || !this.popup.isVisible())) {
				Point mouse = e.getPoint();
				if(this.clickedComponent == this.leftPanel.getClickedComponent(mouse) ||
				        this.clickedComponent == this.rightPanel.getClickedComponent(mouse)) {
					// On the Mac field the lookup icon sits on the left panel with the menu. With
					// a popup menu it opens or fetches the menu instead of moving focus.
					if(this.clickedComponent == COMPONENT_SEARCH_BUTTON) {
						if(hasPopupMenu) {
							showOrFetchPopup();
						}
						else {
							textField.requestFocus();
						}
					}

					// Clicked on the 'clear'-button
					if(this.clickedComponent == COMPONENT_CLEAR_BUTTON) {
						textField.setText("");
						textField.requestFocus();
						if(this.listener != null) {
							actionPerformed(null, 3);
						}
					}
					// Clicked on the popup-menu button
					else if(this.clickedComponent == COMPONENT_POPUP_MENU) {
						showOrFetchPopup();
					}
				}
			}
		}


		public void showPopup() {
			if(this.popup != null) {
				this.popup.show(this, 0, getHeight());
			}
		}


		/**
		 * Sets popup-menu for the advanced options
		 * 
		 * @param hasPopupMenu
		 *        Whether or not the menu has options
		 */
		public void setPopupMenu(boolean hasPopupMenu) {
			if(this.hasPopupMenu != hasPopupMenu) {
				this.leftPanel.setShowPopup(hasPopupMenu);
			}
			this.hasPopupMenu = hasPopupMenu;
		}
	}


	/**
	 * A class that represent the default search-field component
	 */
	protected class DefaultSearchField extends BaseSearchField {

		/**
		 * Serializable UID of class
		 */
		private static final long serialVersionUID = 4275102627114999691L;

		protected final SidePanel sidePanel;


		public DefaultSearchField(int minDimension, Color background, Color sideBackground, Color borderColor, Image lookup, Image clear, Image popup) {
			super(minDimension, background, sideBackground, borderColor, lookup, clear, popup);
			this.sidePanel = new SidePanel(textField, minDimension, background, null, null, lookup, clear, popup);
			this.sidePanel.addMouseListener(this);
			// BorderLayout keeps one component per region, so this panel replaces the one
			// BaseSearchField put in EAST. It hides the base sidePanel field, which is why the
			// methods below that touch the side panel are repeated here.
			add(this.sidePanel, BorderLayout.EAST);
		}


		/**
		 * Frees resources taken by the search-field
		 */
		public void free() {
			super.free();
			this.sidePanel.free();
		}


		/**
		 * Sets initial value of search-field.
		 * 
		 * @param value
		 *        Initial value of search-field
		 */
		public void setValue(String value) {
			// Same steps as BaseSearchField.setValue, applied to this class's side panel.
			toggleListeners(false);

			// Set value in input-field
			this.originalValue = getValue();
			this.lastSubmitValue = this.originalValue;
			String originalValue = this.originalValue;
			if(value == null) {
				value = "";
			}
			if(originalValue == null) {
				originalValue = "";
			}
			if(!value.equals(originalValue)) {
				// Propagate changes
				if(displaysTitle) {
					displaysTitle = false;
					textField.setForeground(foreground);
				}
				this.originalValue = value;
				textField.setText(value);

				// Update display-title
				updateTitle(textField.hasFocus());

				// Show or not show clear-button depending on input
				this.sidePanel.setShowClear(this.originalValue != null && !this.originalValue.equals(""));
			}

			toggleListeners(true);
		}


		/**
		 * Enables or disables the text field
		 * 
		 * @param enabled
		 *        Desired state of text-field
		 */
		public void setEnabled(boolean enabled) {
			textField.setEnabled(enabled);
			sidePanel.setEnabled(enabled);
			Color color = textField.getBackground();
			if(color == null) {
				color = this.background;
			}
			setOpaque(color != null);
			if(color != null) {
				setBackground(color);
			}
		}


		/**
		 * Sets popup-menu for the advanced search options
		 * 
		 * @param popup
		 *        Popup-menu with advanced options
		 */
		public void setPopupMenu(JPopupMenu popup) {
			toggleListeners(false);
			boolean hasChanged = this.popup == null ^ popup == null;
			this.popup = popup;

			// Display popup (if necessary)
			if(hasChanged & !DynamicSearchFieldDefault.this.delayedPopupMenu) {
				this.sidePanel.setShowPopup(this.popup != null);
				invalidate();
			}

			if(this.popup != null) {
				Insets margin = this.popup.getMargin();
				int width = margin.left;
				width += this.popup.getPreferredSize().width;
				width += margin.right;
				this.popupWidth = width;

				if(DynamicSearchFieldDefault.this.delayedPopupMenu) {
					showPopup();
				}
			}
			toggleListeners(true);
		}


		public void insertUpdate(DocumentEvent e) {
			String value = handleUpdate();
			this.sidePanel.setShowClear(value != null && !value.equals(""));
		}


		public void removeUpdate(DocumentEvent e) {
			String value = handleUpdate();
			this.sidePanel.setShowClear(value != null && !value.equals(""));
		}


		public void mousePressed(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
			mousePressed = e.getPoint();
			clickedComponent = this.sidePanel.getClickedComponent(mousePressed);
		}


		public void mouseReleased(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
			if(this.mousePressed != null &&
			        this.clickedComponent != -1 &&
			        (this.popup == null || !this.popup.isVisible())) {
				Point mouse = e.getPoint();
				if(this.clickedComponent == this.sidePanel.getClickedComponent(mouse)) {
					if(this.clickedComponent == COMPONENT_SEARCH_BUTTON) {
						textField.requestFocus();
					}

					// Clicked on the 'clear'-button
					if(this.clickedComponent == COMPONENT_CLEAR_BUTTON) {
						textField.setText("");
						textField.requestFocus();
						if(this.listener != null) {
							actionPerformed(null, 3);
						}
					}
					// Clicked on the popup-menu button
					else if(this.clickedComponent == COMPONENT_POPUP_MENU) {
						showOrFetchPopup();
					}
				}
			}
		}


		/**
		 * Sets popup-menu for the advanced options
		 * 
		 * @param hasPopupMenu
		 *        Whether or not the menu has options
		 */
		public void setPopupMenu(boolean hasPopupMenu) {
			if(this.hasPopupMenu != hasPopupMenu) {
				this.sidePanel.setShowPopup(hasPopupMenu);
			}
			this.hasPopupMenu = hasPopupMenu;
		}
	}

	protected class DynamicSearchFieldActionListener implements ActionListener {

		private final DynamicSearchFieldListener searchFieldListener;
		private final int action;


		public DynamicSearchFieldActionListener(DynamicSearchFieldListener searchFieldListener, int action) {
			// Turns a Swing action event into the fixed action code, passed on with no field.
			this.searchFieldListener = searchFieldListener;
			this.action = action;
		}


		public void actionPerformed(ActionEvent e) {
			this.searchFieldListener.actionPerformed(null, this.action);
		}

	}

	/**
	 * Panel to be displayed beside the input-field
	 */
	protected class SidePanel extends JPanel {

		private static final long serialVersionUID = 1480832349849972114L;

		private final int width, height;
		private final Color background;
		private final Color sideBackground;
		private final Color borderColor;
		private Image search, clear, popup;
		private boolean showClear, showPopup, enbled;
		private JComponent background_;


		public SidePanel(JComponent background_, int minDimension, Color background, Color sideBackground, Color borderColor, Image search, Image clear, Image popup) {
			super();
			this.background_ = background_;
			this.background = background;
			this.sideBackground = sideBackground;
			this.borderColor = borderColor;

			Color color = this.background_.getBackground();
			if(color == null) {
				color = this.background;
			}
			setOpaque(color != null);
			if(color != null) {
				setBackground(color);
			}

			this.search = search;
			this.clear = clear;
			this.popup = popup;
			this.showClear = false;
			this.showPopup = false;
			this.enbled = true;

			// Example: minDimension 17 with a 12x12 clear, a 16x16 search and an 8x16 popup image
			// gives 17 x 16. Only the three image combinations below size the panel; any other
			// leaves it 0 x 0.
			if(popup != null && search != null && clear != null) {
				this.width = Math.max(Math.max(minDimension, this.clear.getWidth(null)), Math.max(this.search.getWidth(null), this.popup.getWidth(null)));
				this.height = Math.max(Math.max(1, this.clear.getHeight(null)), Math.max(this.search.getHeight(null), this.popup.getHeight(null)));
			}
			else if(popup == null && search == null && clear != null) {
				this.width = Math.max(minDimension, this.clear.getWidth(null));
				this.height = Math.max(1, this.clear.getHeight(null));
			}
			else if(popup != null && search != null && clear == null) {
				// Without a clear image, minDimension is not used.
				this.width = Math.max(this.search.getWidth(null), this.popup.getWidth(null));
				this.height = Math.max(this.search.getHeight(null), this.popup.getHeight(null));
			}
			else {
				this.width = 0;
				this.height = 0;
			}
		}


		public void free() {
			this.search = this.clear = this.popup = null;
			this.background_ = null;
		}


		/**
		 * Updates whether or not the panel component is enabled or disabled
		 */
		public void setEnabled(boolean enabled) {
			if(this.enbled != enabled) {
				// Acts only when the state changes. The colour is read again from the text field,
				// which the callers enable or disable before this panel.
				Color color = this.background_.getBackground();
				if(color == null) {
					color = this.background;
				}
				setOpaque(color != null);
				if(color != null) {
					setBackground(color);
				}
				this.enbled = enabled;
				try {
					// getGraphics is null while the panel is not displayable, and then no repaint
					// is asked for. Any exception here is ignored.
					if(getGraphics() != null) {
						repaint();
					}
				}
				catch(Exception e) {}
			}
		}


		/**
		 * Updates whether or not the panel currently shows the
		 * clear-button or not
		 * 
		 * @param showClear
		 *        Whether or not the clear-button is desired
		 */
		public void setShowClear(boolean showClear) {
			this.showClear = showClear;
			repaint();
		}


		/**
		 * Updates whether or not the panel currently shows the popup
		 * button or not
		 * 
		 * @param showPopup
		 *        Whether or not the popup-button is desired
		 */
		public void setShowPopup(boolean showPopup) {
			this.showPopup = showPopup;
			repaint();
		}


		/**
		 * Returns the preferred size of the panel
		 * 
		 * @return Dimension
		 */
		public Dimension getPreferredSize() {
			if(this.showPopup) {
				// Two halves of width + 1 each, in line with the one-pixel offset d used when
				// painting. Example: width 17 gives 36.
				return new Dimension(2 * (1 + this.width), this.height);
			}

			if(this.clear != null && this.search == null && this.popup == null) {
				return new Dimension(this.width, this.height);
			}

			// Room for one icon and half again. Width 17 gives 51 / 2 = 25 by integer division.
			return new Dimension((3 * this.width) / 2, this.height);
		}


		/**
		 * Determines what component, if any, was clicked at a given
		 * location
		 * 
		 * @param point
		 *        Position at which to look
		 * @return One of the possible clicked components for this panel
		 */
		public int getClickedComponent(Point point) {
			// With the popup button shown, the panel is split into halves. The left half is the
			// clear button when shown, else the search button, and the right half is the popup
			// button. Example: width 36 gives 0..17 and 18..35. A disabled panel or a point
			// outside yields COMPONENT_NONE.
			int returnValue = COMPONENT_NONE;

			if(this.enbled) {
				int w = getWidth();
				int h = getHeight();
				int w1 = w;
				if(this.showPopup) {
					w1 /= 2;
				}
				if(point.x >= 0 && point.x < w1 && point.y >= 0 && point.y < h) {
					if(this.showClear && this.clear != null) {
						returnValue = COMPONENT_CLEAR_BUTTON;
					}
					else if(this.search != null) {
						returnValue = COMPONENT_SEARCH_BUTTON;
					}
				}
				if(this.showPopup && point.x >= w1 && point.x < w && point.y >= 0 && point.y < h) {
					if(this.popup != null) {
						returnValue = COMPONENT_POPUP_MENU;
					}
				}
			}

			return returnValue;
		}


		/**
		 * Repaints the panel
		 * 
		 * @param g
		 *        Graphics context to use to paint with
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			int w = getWidth();
			int h = getHeight();
			Color color = this.background_.getBackground();
			if(color == null) {
				color = this.background;
			}
			int w1 = w;
			if(this.showPopup) {
				w1 /= 2;
			}
			// d shifts both icons one pixel right while the popup button is shown.
			int d = (this.showPopup) ? 1 : 0;

			// The side background and divider lines are drawn only while both the clear and the
			// popup buttons are shown.
			if(this.showClear && this.showPopup) {
				if(this.sideBackground != null) {
					g.setColor(this.sideBackground);
					g.fillRect(0, 0, w, h);
				}
				if(this.borderColor != null) {
					g.setColor(this.borderColor);
					g.drawLine(0, 0, 0, h);
					if(this.showPopup) {
						g.drawLine(w1, 0, w1, h);
					}
				}
			}

			Image image;
			if(this.showClear && this.clear != null) {
				image = this.clear;
			}
			else {
				image = this.search;
			}
			int w2 = (image != null) ? image.getWidth(null) : 0;
			int h2 = (image != null) ? image.getHeight(null) : 0;
			// Icons are centred in their half. Example: w1 18 and a 12-wide icon give x = 1 + 3 =
			// 4.
			int x = d + (w1 - w2) / 2;
			// The search icon moves 2 more pixels right when it shares the panel with the popup
			// icon.
			if(image == this.search && this.showPopup && this.popup != null) {
				x += 2;
			}
			int y = (h - h2) / 2;
			if(color != null) {
				// Transparent icon pixels are filled with the text field's background colour.
				g.drawImage(image, x, y, color, null);
			}
			else {
				g.drawImage(image, x, y, null);
			}

			if(this.showPopup && this.popup != null) {
				int w3 = this.popup.getWidth(null);
				int h3 = this.popup.getHeight(null);
				int x3 = w1 + d + (w - w1 - w3) / 2;
				int y3 = (h - h3) / 2;
				if(color != null) {
					g.drawImage(this.popup, x3, y3, color, null);
				}
				else {
					g.drawImage(this.popup, x3, y3, null);
				}
			}
		}

	}


	protected class BaseSearchField extends JPanel implements DynamicSearchField, DynamicSearchFieldListener, DocumentListener, MouseListener, ActionListener, FocusListener {

		/**
		 * Serializable UID of class
		 */
		private static final long serialVersionUID = 4275102627114999691L;

		protected JPopupMenu popup;
		protected DynamicSearchFieldListener listener;
		protected JTextField textField;
		protected final SidePanel sidePanel;
		protected final Color background;
		protected final Color foreground, disabledForeground;
		protected Timer timer;
		protected final Timer listenerTimer;
		protected int popupWidth = 0;
		protected int clickedComponent = 0;
		protected Point mousePressed = null;
		protected boolean displaysTitle;
		protected String title, originalValue;
		protected final TimeEditDefaultTextFilter filter;
		protected String lastSubmitValue;
		protected boolean hasPopupMenu;


		@Override
		public boolean hasDelayedPopupMenu() {
			return DynamicSearchFieldDefault.this.delayedPopupMenu;
		}


		public BaseSearchField(int minDimension, Color background, Color sideBackground, Color borderColor, Image lookup, Image clear, Image popup) {
			super();
			this.background = background;
			setLayout(new BorderLayout());

			// Initialize the input-field
			this.textField = new JTextField();
			// textField is assigned just above and displaysTitle is still false, so this reads the
			// field's empty text.
			this.originalValue = getValue();
			setBorder(BorderFactory.createLineBorder(borderColor, 1));
			this.textField.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
			this.foreground = this.textField.getForeground();
			this.disabledForeground = this.textField.getDisabledTextColor();
			this.title = "";
			this.displaysTitle = false;
			updateTitle(this.textField.hasFocus());

			this.filter = new TimeEditDefaultTextFilter();
			new TimeEditDocumentFilter(this.textField, this.filter);

			// Initialize auto-search timer, if requested
			if(DynamicSearchFieldDefault.this.SEARCH_AUTO_TIMEOUT > 0) {
				this.timer = new Timer(DynamicSearchFieldDefault.this.SEARCH_AUTO_TIMEOUT, this);
				this.timer.setRepeats(false);
			}
			else {
				this.timer = null;
			}

			// Delays the search triggered by the text-field's action event
			this.listenerTimer = new Timer(100, this);
			this.listenerTimer.setRepeats(false);

			// Initialize side-panel
			this.sidePanel = new SidePanel(this.textField, minDimension, background, null, null, lookup, clear, popup);
			this.sidePanel.addMouseListener(this);

			// Layout components
			add(this.textField, BorderLayout.CENTER);
			add(this.sidePanel, BorderLayout.EAST);

			// Set background-color
			Color color = this.textField.getBackground();
			if(color == null) {
				color = this.background;
			}
			setOpaque(color != null);
			if(color != null) {
				setBackground(color);
			}

			this.lastSubmitValue = getValue();

			toggleListeners(true);
		}


		/**
		 * Registers or unregisters this object as the document, action and focus listener of the
		 * text field. Calls must stay balanced, false before the change and true after it. Swing
		 * keeps a listener that is added twice and then delivers each event twice. With the
		 * listeners off, programmatic changes to the text, title, popup or caret raise no edits,
		 * Enter or focus actions.
		 */
		protected void toggleListeners(boolean enabled) {
			if(enabled) {
				// Register document-listener for changes
				textField.getDocument().addDocumentListener(this);
				textField.addActionListener(this);

				// Register focus-listener for text-field
				textField.addFocusListener(this);
			}
			else {
				// Unregister document-listener for changes
				textField.getDocument().removeDocumentListener(this);
				textField.removeActionListener(this);

				// Unregister focus-listener for text-field
				textField.removeFocusListener(this);
			}
		}


		/**
		 * Frees resources taken by the search-field
		 */
		public void free() {
			removeAll();
			DynamicUtilities.free(this.popup);
			this.popup = null;
			this.listener = null;
			this.textField = null;
			this.sidePanel.free();
			this.timer = null;
			this.mousePressed = null;
			this.title = null;
			this.originalValue = null;
		}


		public TimeEditDefaultTextFilter getFilter() {
			return this.filter;
		}


		/**
		 * Resizes component to fit the current screen resolution
		 */
		public void resizeComponent() {
			DynamicUtilities.resizeComponent(fontSize, lafInformer, textField);
		}


		/**
		 * Invoked when text-field gains focus
		 */
		public void focusGained(FocusEvent e) {
			updateTitle(true);
		}


		/**
		 * Invoked when text-field loses focus
		 */
		public void focusLost(FocusEvent e) {
			// The title is restored before action 1, so an empty field already reports an empty
			// value.
			updateTitle(false);

			// Focus-loss action
			actionPerformed(null, 1);
		}


		/**
		 * Updates text-field title depending on what is displayed in
		 * the component
		 * 
		 * @param focus
		 */
		protected void updateTitle(boolean focus) {
			// The title is a placeholder written into the text field itself. It is shown in the
			// disabled text colour only while the field is unfocused and empty. displaysTitle is
			// set before setText, so the document events see an empty value and the clear button
			// stays hidden. The text filter is switched off around both writes so it is not
			// applied to the title.
			if(focus) {
				if(this.displaysTitle) {
					this.displaysTitle = false;
					this.textField.setForeground(this.foreground);
					this.filter.setEnabled(false);
					this.textField.setText("");
					this.filter.setEnabled(true);
				}
			}
			else if((getValue() == null || getValue().equals(""))
			        && this.title != null && !this.title.equals("")) {
				this.displaysTitle = true;
				this.textField.setForeground(this.disabledForeground);
				this.filter.setEnabled(false);
				this.textField.setText(this.title);
				this.filter.setEnabled(true);
			}
		}


		/**
		 * Sets search-field title
		 * 
		 * @param title
		 *        Search-field title
		 */
		public void setTitle(String title) {
			toggleListeners(false);

			// A null title is treated as empty, and updateTitle never shows an empty title.
			if(title == null) {
				title = "";
			}
			if(!title.equals(this.title)) {
				this.title = title;
				updateTitle(this.textField.hasFocus());
			}

			toggleListeners(true);
		}


		/**
		 * Sets initial value of search-field.
		 * 
		 * @param value
		 *        Initial value of search-field
		 */
		public void setValue(String value) {
			toggleListeners(false);

			// Set value in input-field
			this.originalValue = getValue();
			// lastSubmitValue is taken from the text before the new value is written.
			this.lastSubmitValue = this.originalValue;
			String originalValue = this.originalValue;
			if(value == null) {
				value = "";
			}
			if(originalValue == null) {
				originalValue = "";
			}
			// Nothing is written when the value is unchanged, which leaves a shown title in place.
			if(!value.equals(originalValue)) {
				// Propagate changes
				if(this.displaysTitle) {
					this.displaysTitle = false;
					this.textField.setForeground(this.foreground);
				}
				this.originalValue = value;
				this.textField.setText(value);

				// Update display-title
				updateTitle(this.textField.hasFocus());

				// Show or not show clear-button depending on input
				this.sidePanel.setShowClear(this.originalValue != null && !this.originalValue.equals(""));
			}

			toggleListeners(true);
		}


		/**
		 * Returns current search-field value.
		 */
		public String getValue() {
			// While the title is shown the field reports an empty value, so the placeholder never
			// reaches listeners. After free the text field is null, and this also returns empty.
			return (this.displaysTitle || this.textField == null) ? "" : this.textField.getText();
		}


		/**
		 * Returns whether or not the search-field is enabled.
		 * 
		 * @return boolean
		 */
		public boolean isEnabled() {
			return this.textField.isEnabled();
		}


		/**
		 * Enables or disables the search-field.
		 * 
		 * @param enabled
		 *        Desired state of the search-field
		 */
		public void setEnabled(boolean enabled) {
			this.textField.setEnabled(enabled);
			this.sidePanel.setEnabled(enabled);
			Color color = this.textField.getBackground();
			if(color == null) {
				color = this.background;
			}
			setOpaque(color != null);
			if(color != null) {
				setBackground(color);
			}
		}


		/**
		 * Set whether or not the search-field should be focusable.
		 * 
		 * @param focusable
		 */
		public void setFocusable(boolean focusable) {
			this.textField.setFocusable(focusable);
		}


		/**
		 * Sets tool-tip text for the search-field
		 * 
		 * @param text
		 */
		public void setToolTipText(String text) {
			this.textField.setToolTipText(text);
		}


		/**
		 * Returns the font used by this search-field.
		 * 
		 * @return Font
		 */
		public Font getSearchFieldFont() {
			return this.textField.getFont();
		}


		/**
		 * Sets the font used by this search-field.
		 * 
		 * @param font
		 */
		public void setSearchFieldFont(Font font) {
			this.textField.setFont(font);
		}


		/**
		 * Sets whether or not the document should be editable.
		 * 
		 * @param flag
		 */
		public void setEditable(boolean flag) {
			this.textField.setEditable(flag);
			// A read-only field also stops taking focus, so it raises no focus-loss action.
			this.textField.setFocusable(flag);
		}


		/**
		 * Returns whether or not the document is editable
		 * 
		 * @return boolean
		 */
		public boolean isEditable() {
			return this.textField.isEditable();
		}


		/**
		 * Sets number of columns for the input-field.
		 * 
		 * @param columns
		 */
		public void setColumns(int columns) {
			this.textField.setColumns(columns);
		}


		/**
		 * Sets caret position
		 * 
		 * @param position
		 */
		public void setCaretPosition(int position) {
			toggleListeners(false);
			textField.setCaretPosition(position);
			toggleListeners(true);
		}


		/**
		 * Moves caret position
		 * 
		 * @param position
		 */
		public void moveCaretPosition(int position) {
			toggleListeners(false);
			textField.moveCaretPosition(position);
			toggleListeners(true);
		}


		/**
		 * Returns current caret position
		 * 
		 * @return int
		 */
		public int getCaretPosition() {
			return this.textField.getCaretPosition();
		}


		/**
		 * Returns caret position for the start of the selection.
		 * 
		 * @return int
		 */
		public int getSelectionStart() {
			return this.textField.getSelectionStart();
		}


		/**
		 * Returns caret position for the end of the selection.
		 * 
		 * @return int
		 */
		public int getSelectionEnd() {
			return this.textField.getSelectionEnd();
		}


		/**
		 * Explicitly sets focus on the input-field.
		 * 
		 * @return <code>true</code> if the request succeeds, and
		 *         <code>false</code> is the request is denied
		 */
		public boolean focusComponent() {
			return this.textField.requestFocusInWindow();
		}


		/**
		 * Sets popup-menu for the advanced search options
		 * 
		 * @param popup
		 *        Popup-menu with advanced options
		 */
		public void setPopupMenu(JPopupMenu popup) {
			toggleListeners(false);
			// True only when the menu goes from absent to present or back. Swapping one menu for
			// another leaves the popup button as it is. With delayed menus the button follows
			// setPopupMenu(boolean) instead.
			boolean hasChanged = this.popup == null ^ popup == null;
			this.popup = popup;

			// Display popup (if necessary)
			if(hasChanged & !DynamicSearchFieldDefault.this.delayedPopupMenu) {
				this.sidePanel.setShowPopup(this.popup != null);
				invalidate();
			}

			if(this.popup != null) {
				// Example: margins of 2 and 2 around a preferred width of 120 give a popupWidth of
				// 124.
				Insets margin = this.popup.getMargin();
				int width = margin.left;
				width += this.popup.getPreferredSize().width;
				width += margin.right;
				this.popupWidth = width;

				if(DynamicSearchFieldDefault.this.delayedPopupMenu) {
					showPopup();
				}

			}
			toggleListeners(true);
		}


		/**
		 * Adds a listener to the input-field
		 * 
		 * @param listener
		 */
		public void addDynamicSearchFieldListener(DynamicSearchFieldListener listener) {
			this.listener = listener;
		}


		/**
		 * Removes a listener from the input-field
		 * 
		 * @param listener
		 */
		public void removeDynamicSearchFieldListener(DynamicSearchFieldListener listener) {
			if(this.listener == listener) {
				this.listener = null;
			}
		}


		/**
		 * Invoked when a listener action construct has been performed
		 * 
		 * @param field
		 *        Field that caused a listener action construct
		 * @param action
		 *        Type of listener action construct that took place
		 */
		public void actionPerformed(DynamicSearchField field, int action) {
			// A pending auto-search is cancelled on every action. A search raised by Enter, focus
			// loss or the clear button is then not followed by a second one from the timer.
			if(this.timer != null && this.timer.isRunning()) {
				this.timer.stop();
			}
			if(this.listener != null) {
				// Search (0), clear (3) and popup (4) actions are always submitted
				boolean submit = action == 0 ||
				                 action == 3 ||
				                 action == 4;
				String value = getValue();
				// Focus loss (1) and auto-search (2) are submitted only when the text differs from
				// the last submitted value, with null counted as empty. Example: after "abc" is
				// submitted, typing and then deleting "d" before focus leaves raises nothing.
				if(!submit) {
					String originalValue = this.lastSubmitValue;
					if(value == null) {
						value = "";
					}
					if(originalValue == null) {
						originalValue = "";
					}
					submit = !value.equals(originalValue);
				}
				if(submit) {
					// Record the value actually submitted
					this.lastSubmitValue = value;
					this.listener.actionPerformed(null, action);
				}
			}
		}


		protected String handleUpdate() {
			// Every document change restarts the one-shot auto-search timer, so action 2 fires one
			// timeout after the last edit. Example: with a 500 ms timeout and keys at 0, 200 and
			// 400 ms, a single action comes near 900 ms. While the title is shown the text is
			// reported as empty.
			String value = this.textField.getText();
			if(this.displaysTitle) {
				value = "";
			}
			if(this.timer != null) {
				if(this.timer.isRunning()) {
					this.timer.restart();
				}
				else {
					this.timer.start();
				}
			}
			return value;
		}


		public void insertUpdate(DocumentEvent e) {
			String value = handleUpdate();
			this.sidePanel.setShowClear(value != null && !value.equals(""));
		}


		public void removeUpdate(DocumentEvent e) {
			String value = handleUpdate();
			this.sidePanel.setShowClear(value != null && !value.equals(""));
		}


		public void changedUpdate(DocumentEvent e) {}


		public void mouseClicked(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
		}


		public void mousePressed(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
			this.mousePressed = e.getPoint();
			this.clickedComponent = this.sidePanel.getClickedComponent(this.mousePressed);
		}


		public void mouseReleased(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
			// A click only counts when press and release land on the same button. It is ignored
			// while the menu is open, so the click that closes the menu does nothing else.
			if(this.mousePressed != null &&
			        this.clickedComponent != -1 &&
			        (this.popup == null || !this.popup.isVisible())) {
				Point mouse = e.getPoint();
				if(this.clickedComponent == this.sidePanel.getClickedComponent(mouse)) {
					if(this.clickedComponent == COMPONENT_SEARCH_BUTTON) {
						this.textField.requestFocus();
					}

					// Clicked on the 'clear'-button
					if(this.clickedComponent == COMPONENT_CLEAR_BUTTON) {
						// Emptying the text raises document events that hide the clear button and
						// start the auto-search timer. Action 3 then stops that timer and is
						// always submitted.
						this.textField.setText("");
						this.textField.requestFocus();
						if(this.listener != null) {
							actionPerformed(null, 3);
						}
					}
					// Clicked on the popup-menu button
					else if(this.clickedComponent == COMPONENT_POPUP_MENU) {
						showOrFetchPopup();
					}
				}
			}
		}


		public void showOrFetchPopup() {
			// With a delayed menu that is not loaded yet, action 4 asks the listener for it.
			// setPopupMenu(JPopupMenu) shows a delayed menu as soon as it is set. Otherwise any
			// existing menu is shown at once.
			if(hasDelayedPopupMenu() && this.popup == null && this.hasPopupMenu) {
				actionPerformed(null, 4);
			}
			else {
				showPopup();
			}
		}


		public void showPopup() {
			if(this.popup != null) {
				// popupWidth is the menu width including its margins. The menu therefore opens
				// below the field with its right edge on the field's right edge. Example: a field
				// 200 wide and a menu 124 wide put the menu at x 76.
				this.popup.show(this, getWidth() - this.popupWidth, getHeight());
			}
		}


		public void mouseEntered(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
		}


		public void mouseExited(MouseEvent e) {
			MouseEventUtil.updateMousePosition(e);
		}


		public void actionPerformed(ActionEvent e) {
			// Auto-search timeout, only while the field has focus
			if(e.getSource() == this.timer) {
				// The auto-search is dropped if focus has already left. Focus loss raises its own
				// action 1.
				if(this.textField.hasFocus()) {
					actionPerformed(null, 2);
				}
			}
			// Delayed search after the text-field's action event
			else if(e.getSource() == this.listenerTimer) {
				actionPerformed(null, 0);
			}
			else {
				// Any other source is the text field's own action event (Enter). It only restarts
				// the 100 ms timer, so repeated events inside that window collapse into one search
				// (0).
				this.listenerTimer.restart();
			}
		}


		/**
		 * Sets popup-menu for the advanced options
		 * 
		 * @param hasPopupMenu
		 *        Whether or not the menu has options
		 */
		public void setPopupMenu(boolean hasPopupMenu) {
			if(this.hasPopupMenu != hasPopupMenu) {
				this.sidePanel.setShowPopup(hasPopupMenu);
			}
			this.hasPopupMenu = hasPopupMenu;
		}


		@Override
		public void setPopupMenuChanged() {
			// Dropping the menu makes the next popup click fetch a new one with action 4 when the
			// menu is delayed.
			this.popup = null;
		}
	}
}
