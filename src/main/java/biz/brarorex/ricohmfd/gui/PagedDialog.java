package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Paging dialog.
 * Displays a collection of items page by page, with paging controls
 * on the right side of the window.
 */
public abstract class PagedDialog extends BaseDialog {
	
    static final Logger logger = Logger.getLogger(PagedDialog.class);
	
    /**
     * The width of the paging control (up/down buttons + page label)
     */
    protected final int PAGING_CONTROL_WIDTH = 48 + getSpace() + getBorderSpace();

    /**
     * After initial construction, this will indicate the page number being displayed, from 0 .. 
     */
	private int _currentPage = 0;
	
	/**
	 * The number of items to display per page, default is 5
	 */
	private int _itemsPerPage = 5;
	
	/**
	 * The number of pages for the current item count and items per page
	 * Recalculated every time an item count or items per page is changed.
	 */
	private int _pageCount;
	
	/**
	 * The number of items in the collection
	 */
	private int _itemCount;

	/**
	 * The label showing the current page number
	 */
	private Label _pageLabel;
	
	/**
	 * Buttons to move to the next and previous page.
	 */
	private Button _nextButton, _prevButton;
	
	/**
	 * Constructor
	 * @param parent Parent window
	 */
	public PagedDialog(Window parent) {
		super(parent);
		
	}

	/**
	 * This code should update the button labels and any other elements
	 * displayed on the dialog as a result of changing the selected page.
	 * 
	 * @param page The page number, 0..n
	 * @param startItemIndex The start index, 0-based within the item collection
	 * @param endItemIndex The end index, 0-based within the item collection
	 */
	protected abstract void redrawPage(int page, int startItemIndex, int endItemIndex);
	
	
	/**
	 * Adds paging controls (ie the up/down buttons and page label) at
	 * the right side of the window, using the default positions.
	 */
	protected void addPagingControls() {
		// -1 selects the default top and bottom positions.
		addPagingControls(-1, -1); 
	}
	
	/**
	 * Adds paging controls (ie the up/down buttons and page label) at
	 * the right side of the window.  The page label is vertically centred
	 * between the buttons.  Values <= 0 use the default positions.
	 * @param startYPos The top of the area in which to locate the paging controls
	 * @param maxYPos The bottom of the area in which to locate the paging controls
	 */
	protected void addPagingControls(int startYPos, int maxYPos) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Adding paging controls. ypos: " + startYPos + ", max ypos: " + maxYPos);
		}
		
		final int iconWidth = 48;
		final int iconHeight = 48;
        final ImageIcon upIcon = loadIconFromFile("page-up.bmp");
        final ImageIcon downIcon = loadIconFromFile("page-down.bmp");

		final int yPos;
        if (startYPos <= 0) {
            yPos = getTitleBarHeight() + getSpace();        
        } else {
            yPos = startYPos;
        }
		// Centres the 48-pixel icon in the right column. With a column 66 wide, the icon is inset
		// by 9.
		final int xPos = getWidth() - PAGING_CONTROL_WIDTH + (PAGING_CONTROL_WIDTH - iconWidth) / 2;
		
        // Falls back to a text button when the icon cannot be loaded.
        if (upIcon != null) {
        	_prevButton = newImageButton(upIcon);
        } else {
        	_prevButton = newButton(ClientConfig.getString("PagedDialog.up"));
        }
        
        _prevButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Any failure while paging is passed to the controller's restart rather than
            	// thrown out of the listener.
            	try {
	                reportActivity("button: prev");
	                previousPage();
            	} catch (Throwable ex) {
            		getController().restartDueToError("Error showing previous page: " + ex.getMessage(), ex);
            	}
            }
        });
        _prevButton.setBounds(xPos, yPos, iconWidth, iconHeight);
        add(_prevButton);

        int yPosBottomButton;
        if (maxYPos > 0) {
            yPosBottomButton = maxYPos - iconHeight;
        } else {
            // The default bottom keeps a footer-height margin plus spacing above the window edge.
            yPosBottomButton = getHeight() - FOOTER_HEIGHT - iconHeight - getSpace();
        }
        
        if (downIcon != null) {
        	_nextButton = newImageButton(downIcon);
        } else {
        	_nextButton = newButton(ClientConfig.getString("PagedDialog.down"));
        }
        _nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	try {
	                reportActivity("button: next");
	                nextPage();
            	} catch (Throwable ex) {
            		getController().restartDueToError("Error showing next page: " + ex.getMessage(), ex);
            	}
            }
        });
        _nextButton.setBounds(xPos, yPosBottomButton, iconWidth, iconHeight);
        add(_nextButton);
        
        // Vertically centres the label on the span from the top of the up button to the bottom of
        // the down button. With buttons at 60 and 400 and a label height of 40, the label top is
        // 234, so its centre is 254.
        int startLabelY = (_nextButton.getY() + _prevButton.getY() + iconHeight - getButtonHeight()) / 2; 
        
        _pageLabel = newLabel("");
        _pageLabel.setAttributeColor(newAttributeColor(Color.BLACK, BACKGROUND_COLOR));
        _pageLabel.setBounds(xPos, startLabelY, iconWidth - 8, getButtonHeight());
        _pageLabel.setHorizontalAlignment(HorizontalAlignment.CENTER);
        add(_pageLabel);
        
        logger.debug("Completed adding paging controls");
	}
	
	/**
	 * Sets the item count for the collection
	 * 
	 * @param count The number of items in the collection
	 */
	protected void setItemCount(int count) {
		// Negative counts are treated as an empty collection.
		_itemCount = Math.max(0, count);
		recalcPageCount();
	}
	
	/**
	 * Sets the number of items to display per page.  Must be > 0
	 * 
	 * @param itemsPerPage The number of items per page
	 */
	protected void setItemsPerPage(int itemsPerPage) {
		// Keeps the divisor in recalcPageCount non-zero.
		_itemsPerPage = Math.max(1, itemsPerPage);
		recalcPageCount();
	}
	
	/**
	 * Recalculates _pageCount based on _itemCount and _itemsPerPage
	 */
	private void recalcPageCount() {
		// An empty collection still has one page, so page 0 is valid and the label reads "1/1". 12
		// items at 5 per page give 3 pages, and 10 give 2.
		if (_itemCount == 0) {
			_pageCount = 1;
		} else if (_itemCount % _itemsPerPage == 0) {
			_pageCount = _itemCount / _itemsPerPage;
		} else {
			_pageCount = _itemCount / _itemsPerPage + 1;
		}
	}
	
	/**
	 * Called to display a new page
	 * 
	 * @param pageNo The page number to display, starting at 0
	 */
	protected void displayPage(int pageNo) {

		// addPagingControls must have run first, because the controls below are dereferenced. The
		// clamp covers an item count that has shrunk since the page was chosen.
		_currentPage = normalizePageNo(pageNo); // Just in case
		
		int startItemIndex = _currentPage * _itemsPerPage;
		// The end index is inclusive. For page 2 of 12 items at 5 per page it is min(15, 12) - 1 =
		// 11. An empty collection gives -1.
		int endItemIndex = Math.min(startItemIndex + _itemsPerPage, _itemCount) - 1;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Displaying page: " + _currentPage + " StartIndex: " + startItemIndex + " EndIndex: " + endItemIndex);
		}
		
		// At the first or last page the button is hidden as well as disabled.
		_prevButton.setEnabled(_currentPage > 0);
		_prevButton.setVisible(_currentPage > 0);
		_prevButton.repaint();
		
		_nextButton.setEnabled(_currentPage < _pageCount - 1);
		_nextButton.setVisible(_currentPage < _pageCount - 1);
		_nextButton.repaint();
		
		_pageLabel.setText((_currentPage + 1) + "/" + _pageCount);
		// A single page shows no page number.
		_pageLabel.setVisible(_pageCount > 1);
		_pageLabel.repaint();

		// Callback to redraw the page
		redrawPage(_currentPage, startItemIndex, endItemIndex);
	}
	
	/**
	 * Displays the next page
	 */
	protected void nextPage() {
		// On the last page normalisation returns the same page, so nothing is redrawn.
		int newPage = normalizePageNo(_currentPage + 1);
		if (newPage != _currentPage) {
			displayPage(newPage);
		}
	}
	
	/**
	 * Displays the previous page
	 */
	protected void previousPage() {
		int newPage = normalizePageNo(_currentPage - 1);
		if (newPage != _currentPage) {
			displayPage(newPage);
		}
	}

	/**
	 * Ensures the pageNo range is valid.
	 * 
	 * @param pageNo The current page number
	 * @return The page number clamped to the range of valid pages
	 */
	private int normalizePageNo(int pageNo) {
		// The outer max keeps the result at 0 when _pageCount is still 0, before any item count is
		// set, where the inner min alone would give -1.
		return Math.max(0, Math.min(Math.max(0, pageNo), _pageCount - 1));
	}
}
