package se.jaldenex.calwindow.color;

import java.awt.Color;

public interface ColorPrefs {

	/** @return	Background of the window and the calendar, or null to keep the default */
	public Color getBackground();

	/** @return	Background of the belowbar, or null to keep the default */
	public Color getBelowbarBackground();

	/** @return	Background of the sidebar, or null to keep the default */
	public Color getSidebarBackground();

	/** @return	Color of the border lines between the parts of the window */
	public Color getBorderLineColor();

	/** @return	Background of an expand pane header */
	public Color getExpandBackground();

	/** @return	Text color of an expand pane header */
	public Color getExpandForeground();

	/** @return	Color of the separator lines of an expand pane */
	public Color getExpandSeparatorColor();

	/** @return	Background of a tab */
	public Color getTabBackground();

	/** @return	Text color of a tab */
	public Color getTabForeground();

	/** @return	Background of the selected tab */
	public Color getTabSelectedBackground();

	/** @return	Text color of the selected tab */
	public Color getTabSelectedForeground();

	/** @return	Color of the line marking the selected tab */
	public Color getTabSelectedLineColor();

	/** @return	Background of every other row of a list */
	public Color getListAltBackground();

	/** @return	Background of the image of dragged list rows */
	public Color getListDragBackgroundColor();

	/** @return	Text color of the image of dragged list rows */
	public Color getListDragForegroundColor();

	/** @return	Border color of the image of dragged list rows */
	public Color getListDragBorderColor();

	/** @return	Border color of a search field */
	public Color getSearchFieldBorderColor();

	/** @return	Background of the sides of a search field */
	public Color getSearchFieldSideBackground();

	/** @return	Border color of the info bar */
	public Color getInfoBorderColor();

	/** @return	Background of the search field of the info bar */
	public Color getInfoSearchBackground();

	/** @return	Text color of the search field of the info bar */
	public Color getInfoSearchForeground();

	/** @return	Background of the info bar */
	public Color getInfoBackground();

	/** @return	Text color of the info bar */
	public Color getInfoForeground();

	/** @return	Background of the info bar for an error */
	public Color getInfoErrorBackground();

	/** @return	Text color of the info bar for an error */
	public Color getInfoErrorForeground();

	/** @return	Background of the info bar for a warning */
	public Color getInfoWarningBackground();

	/** @return	Text color of the info bar for a warning */
	public Color getInfoWarningForeground();

	/** @return	Background of the info bar for an information */
	public Color getInfoInfoBackground();

	/** @return	Text color of the info bar for an information */
	public Color getInfoInfoForeground();

	/** @return	Background of the info bar for a confirmation */
	public Color getInfoConfirmationBackground();

	/** @return	Text color of the info bar for a confirmation */
	public Color getInfoConfirmationForeground();

}
