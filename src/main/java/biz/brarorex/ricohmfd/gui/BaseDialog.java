/*
 * Base class for the device's panel dialogs. It builds the common layout: a background with a
 * banner and title, a footer with the version, a status line and an optional admin-login button,
 * and a row of top-right buttons ending in a logout button. Every size comes in a large and a
 * small form, and ClientConfig.isDevicePanelSmall() picks one on each call. It also supplies
 * styled factories for buttons and labels, word-wrapping for LabelArea text, listeners for
 * hardware keys, and shortcuts to the Controller and config singletons. The constructors position
 * the dialog and set up the shared title colour, and subclasses then call the add* builders and
 * implement showAndStart.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.AttributeColor;
import jp.co.velralio.dsdk.panel.Button.Shape;
import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Dialog;
import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.ImageAttribute;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Pattern;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.WindowOpenException;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;

public abstract class BaseDialog extends Dialog {

	private static final Logger logger = Logger.getLogger(BaseDialog.class);

	/**
	 * Paired large/small pixel sizes; getSpace, getBorderSpace, getButtonHeight and
	 * getTitleBarHeight choose between each pair on every call, so layout follows the current
	 * panel setting.
	 */
	private static final int SPACE = 15;

	private static final int SPACE_SMALL = 10;

	private static final int BORDER_SPACE = 45;

	private static final int BORDER_SPACE_SMALL = 20;

	private static final int BUTTON_HEIGHT = 50;

	private static final int BUTTON_HEIGHT_SMALL = 34;

	public static final int LABEL_HEIGHT = 22;

	/**
	 * Assumed average glyph widths used to turn pixels into character counts and back; text is
	 * never measured, so sizes derived from them are estimates.
	 */
	private static final int CHAR_WIDTH_LARGE = 8;

	private static final int CHAR_WIDTH_SMALL = 6;

	private static final int TITLE_BAR_HEIGHT = 80;

	private static final int TITLE_BAR_HEIGHT_SMALL = 48;

	public static final int FOOTER_HEIGHT = 16;

	/**
	 * Shared by all dialogs and left null until the first constructor runs setWindowDefaults,
	 * because the header font colour is read from ClientConfig at runtime.
	 */
	private static AttributeColor TITLE_TEXT_COLOR;

	/**
	 * Used as the background half of the attribute colours for buttons, plain labels and the title
	 * text.
	 */
	protected static final Color TRANSPARENT = new Color(255, 0, 255);

	protected static final Color BACKGROUND_COLOR = new Color(239, 239, 239);

	protected static final AttributeColor BUTTON_COLOR = newAttributeColor(
			Color.BLACK, TRANSPARENT);

	/**
	 * Aliases over panel shapes; BUTTON_SHAPE_NONE maps to Shape.BGW, while Shape.NONE is exposed
	 * as BUTTON_SHAPE_NO_BORDER.
	 */
	protected static final Shape BUTTON_SHAPE_NONE = Shape.BGW;

	protected static final Shape BUTTON_SHAPE_NO_BORDER = Shape.NONE;

	protected static final Shape BUTTON_SHAPE_GRAY = Shape.COL_XB_C_01B;

	protected static final Shape BUTTON_SHAPE_BLUE = Shape.COL_XB_C_02B;

	protected static final Shape BUTTON_SHAPE_RED = Shape.COL_XB_C_03B;

	protected static final Shape BUTTON_SHAPE_GREEN = Shape.COL_XB_C_04B;

	/**
	 * Null until addExitButton runs, and a later call replaces it; setExitButtonText does nothing
	 * while it is null.
	 */
	private Button _exitBtn;

	private Label _titleLabel;

	/**
	 * Null until addFooterBar runs, so getFooterStatus returns null before then.
	 */
	private Label _footerStatus;

	/**
	 * Each constructor aligns the dialog with its parent and then makes sure the shared title
	 * colour exists, so addTitleBar can use it.
	 */
	public BaseDialog(Window window) {
		super(window);
		RicohUtils.setToSamePosition(window, this);
		setWindowDefaults();
	}

	public BaseDialog(Frame frame) {
		super(frame);
		RicohUtils.setToSamePosition(frame, this);
		setWindowDefaults();
	}

	public BaseDialog(Window window, boolean modal) {
		super(window, modal);
		RicohUtils.setToSamePosition(window, this);
		setWindowDefaults();
	}

	public BaseDialog(Frame frame, boolean modal) {
		super(frame, modal);
		RicohUtils.setToSamePosition(frame, this);
		setWindowDefaults();
	}

	/**
	 * The lock on BaseDialog.class makes the null check and assignment one step across every
	 * dialog, so the title colour is built only once even if dialogs are constructed concurrently.
	 */
	private synchronized void setWindowDefaults() {
		synchronized (BaseDialog.class) {
			if (TITLE_TEXT_COLOR == null) {
				ClientConfig conf = ClientConfig.getInstance();
				Color bgColor = TRANSPARENT;
				Color fontColor = conf.getHeaderFontColor();
				TITLE_TEXT_COLOR = newAttributeColor(fontColor, bgColor);
			}
		}
	}

	/**
	 * Writes to standard output rather than the logger, but only when debug logging is enabled.
	 */
	static void debugDumpColor(String name, Color color) {
		if (logger.isDebugEnabled()) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println(name + ": " + color.getRed() + " "
					+ color.getGreen() + " " + color.getBlue());
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}

	/**
	 * For example, this gives 10 px on a small panel and 15 px otherwise.
	 */
	static int getSpace() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? SPACE_SMALL
				: SPACE;
	}

	static int getBorderSpace() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? BORDER_SPACE_SMALL
				: BORDER_SPACE;
	}

	static int getButtonHeight() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? BUTTON_HEIGHT_SMALL
				: BUTTON_HEIGHT;
	}

	static int getTitleBarHeight() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? TITLE_BAR_HEIGHT_SMALL
				: TITLE_BAR_HEIGHT;
	}

	/**
	 * Fills the whole dialog with a solid pattern whose foreground and background are both
	 * BACKGROUND_COLOR, then paints the banner at the origin and places the title label. It reads
	 * the dialog's current width and height, so the size must be set before the call.
	 */
	protected void addTitleBar(String title) {
		Pattern pattern = new Pattern(0, 0, getWidth(), getHeight(), Pattern.Type.ALL1);
		pattern.setAttributeColor(newAttributeColor(BACKGROUND_COLOR,
				BACKGROUND_COLOR));
		add(pattern);
		if (ClientConfig.getInstance().isDevicePanelSmall()) {
			// If the image is missing or fails to load, loadIconFromFile returns null and
			// paintIcon draws nothing, so the title still appears over the plain background.
			ImageIcon bannerLogo = loadIconFromFile("header-small.jpg");
			paintIcon(bannerLogo, this, 0, 0);
			int labelButtonY = 22;
			int labelButtonX = 40;
			_titleLabel = new Label(title);
			// On a small panel the bounds are x 40, y 22, width getWidth()-20-40 and height
			// 48/2+10 = 34; the large branch gives x 75, y 36, width getWidth()-45-75 and height
			// 80/2+15 = 55.
			_titleLabel.setBounds(labelButtonX, labelButtonY, getWidth()
					- getBorderSpace() - labelButtonX, getTitleBarHeight() / 2
					+ getSpace());
			_titleLabel.setFont(Font.F12);
			_titleLabel.setAttributeColor(TITLE_TEXT_COLOR);
			add(_titleLabel);
		} else {
			ImageIcon bannerLogo = loadIconFromFile("header.jpg");
			paintIcon(bannerLogo, this, 0, 0);
			int labelButtonY = 36;
			int labelButtonX = 75;
			_titleLabel = new Label(title);
			_titleLabel.setBounds(labelButtonX, labelButtonY, getWidth()
					- getBorderSpace() - labelButtonX, getTitleBarHeight() / 2
					+ getSpace());
			_titleLabel.setFont(Font.F16);
			_titleLabel.setAttributeColor(TITLE_TEXT_COLOR);
			add(_titleLabel);
		}

		// Size diagnostics are logged only when running in the emulator.
		if(RicohUtils.runningInEmulator()) {
			logger.debug(new StringBuffer("Screen size (W x H): ").append(getWidth()).append(" x ").append(getHeight()).toString());
			logger.debug(new StringBuffer("Title bar size (W x H): ").append(getWidth()).append(" x ").append(getTitleBarHeight()).toString());
			logger.debug(new StringBuffer("Remaining size (W x H): ").append(getWidth()).append(" x ").append(getHeight()-getTitleBarHeight()).toString());
		}
	}

	protected void addFooterBar() {
		addFooterBar(false);
	}

	/**
	 * Lays out the version text on the left, a red centred status label beside it, and, if
	 * requested, an admin-login text button in the bottom-right corner.
	 */
	protected void addFooterBar(boolean showAdminLogin) {
		ClientConfig conf = ClientConfig.getInstance();
		logger.debug("Add footer");
		AttributeColor footerLabelColor = newAttributeColor(new Color(0x77,
				0x77, 0x77), BACKGROUND_COLOR);
		Font footerFont = Font.F12;
		final int labelSize = FOOTER_HEIGHT;
		// A null or blank version becomes "", which gives the version label a width of 0.
		String appVersion = StringUtils.isBlank(conf.getAppVersion())?"":conf.getAppVersion();
		int versionLabelWidth = appVersion.length() * CHAR_WIDTH_SMALL; 
		Label versionLabel = newLabel(appVersion);
		versionLabel.setFont(footerFont);
		versionLabel.setAttributeColor(footerLabelColor);
		// The version label sits 1 px higher than the status label beside it.
		versionLabel.setBounds(
				getSpace(),
				getHeight() - labelSize - 1, 
				versionLabelWidth, 
				labelSize);
		add(versionLabel);
		
		_footerStatus = new Label("");
		_footerStatus.setAttributeColor(newAttributeColor(Color.RED, BACKGROUND_COLOR));
		_footerStatus.setFont(footerFont);
		_footerStatus.setHorizontalAlignment(HorizontalAlignment.CENTER);
		// The status label starts right after the version label and is as wide as the remaining
		// space minus another versionLabelWidth, so it is centred. With width 800, space 15 and
		// version "1.2.3" (5×6 = 30 px), it spans x 45 to 755.
		_footerStatus.setBounds(
				versionLabel.getX() + versionLabelWidth,
				getHeight() - labelSize, 
				getWidth() - 2 * getSpace() - 2 * versionLabelWidth, 
				labelSize);
		add(_footerStatus);

		if (showAdminLogin) {
			logger.debug("Show admin login button");
			Button adminLoginButton = newButton(ClientConfig.getString("admin-login"));
			adminLoginButton.setFont(footerFont);
			adminLoginButton.setShape(Shape.NONE);
			adminLoginButton.setAttributeColor(footerLabelColor);
			// Width is the label length × 6 × 1.5, truncated; an 11-character label gives 99 px.
			int buttonWidth = (int)(adminLoginButton.getLabel().length() * CHAR_WIDTH_SMALL * 1.5);  
			int buttonHeight = 20;
			adminLoginButton.setBounds(
					getWidth() - buttonWidth, 
					getHeight() - buttonHeight,
					buttonWidth, 
					buttonHeight);
			adminLoginButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Presses are ignored while a card-reader login is running; otherwise activity
					// is reported before the controller starts the admin login.
					if(Controller.getInstance().isCardReaderLoginInProgress()) {
						logger.debug("Card login in progress, ignore press of 'Admin Login'");
						return;
					}
					reportActivity("button: admin login");
					Controller.getInstance().adminLogin();				
				}
			});
			add(adminLoginButton);
		}
		logger.debug("Completed footer");
	}

	/**
	 * Resolves loc against the install directory and returns null when the file does not exist or
	 * when anything is thrown. Failures are logged only at debug level.
	 */
	protected static ImageIcon loadIconFromFile(String loc) {
		ImageIcon iconLogo = null;
		try {
			String installDir = ClientConfig.getInstance()
					.getInstallDirectory();
			File file = new File(installDir, loc);
			logger.debug(new StringBuffer("Loading file from: ").append(file.getAbsolutePath()).toString());			
			if (!file.exists()) {
				logger.debug(new StringBuffer("The icon logo '").append(file.getAbsolutePath()).append("' could not be found/loaded.").toString());
			} else {
				long start = System.currentTimeMillis();
				URL url = new URL("file:///" + file.getAbsolutePath());
				iconLogo = new ImageIcon(url);
				long stop = System.currentTimeMillis();
				logger.debug(new StringBuffer("Loaded image: ").append(loc).append(" Took: ").append(stop-start).append(" ms").toString());
			}
		} catch (Throwable e) {
			iconLogo = null;
			logger.debug(new StringBuffer("Error fetching icon logo: ").append(
					loc).append(".").append(e.getMessage()).toString(), e);
		}
		return iconLogo;
	}

	/**
	 * Clips the drawn area to the component's bounds. For example, an 800-px-wide image at x 0 on
	 * a 480-px-wide dialog is painted 480 px wide. Returns false for a null image or when painting
	 * throws.
	 */
	protected static boolean paintIcon(ImageIcon img, Component component,
			int x, int y) {
		if (img == null)
			return false;
		try {
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			
			if(x + img.getWidth() > component.getWidth()) {
				imgWidth = component.getWidth() - x;
				logger.debug(new StringBuffer("Crop image width: ").append(imgWidth).toString());
			} 
			if(y + img.getHeight() > component.getHeight()) {
				imgHeight = component.getHeight() - y;
				logger.debug(new StringBuffer("Crop image height: ").append(imgHeight).toString());
			}
			img.paintIcon(component, x, y, imgWidth, imgHeight, new ImageAttribute());
			return true;
		} catch (Throwable e) {
			logger.debug(new StringBuffer("Error drawing icon logo. ").append(e.getMessage()).toString(), e);
			return false;
		}
	}

	/**
	 * Gray-shaped, winking button with black text over TRANSPARENT, using the shared BUTTON_COLOR.
	 */
	protected static Button newButton(String label) {
		Button button = new Button(label);
		button.setWink(true);
		button.setFont(Font.F16);
		button.setShape(BUTTON_SHAPE_GRAY);
		button.setAttributeColor(BUTTON_COLOR);
		return button;
	}

	protected static Button newImageButton(ImageIcon icon) {
		// Text colour and background are both BACKGROUND_COLOR, and the shape has no border, so
		// only the icon stands out.
		Button button = new Button("", icon);
		button.setFont(Font.F16);
		button.setShape(BUTTON_SHAPE_NO_BORDER);
		button.setAttributeColor(newAttributeColor(BACKGROUND_COLOR,
				BACKGROUND_COLOR));
		return button;
	}

	protected static Label newLabel(String label) {
		Label result = new Label(label);
		result.setFont(Font.F16);
		result.setAttributeColor(newAttributeColor(Color.BLACK, TRANSPARENT));
		return result;
	}

	protected static LabelArea newLabelArea(String[] labels) {
		// A null array yields an empty LabelArea.
		LabelArea result = labels == null ? new LabelArea() : new LabelArea(
				labels);
		result.setFont(Font.F16);
		result.setAttributeColor(newAttributeColor(Color.BLACK, TRANSPARENT));
		return result;
	}

	protected String[] splitTextForLabelArea(LabelArea labelArea, String s) {
		return splitTextForWidth(labelArea.getWidth(), s);
	}

	protected void splitAndAddTextToLabelArea(LabelArea labelArea, String s) {
		addTextToLabelArea(labelArea, splitTextForLabelArea(labelArea, s));
	}

	/**
	 * Integer division truncates, so 300 px gives 37 large characters here and 50 small ones in
	 * calcWidthInSmallChars.
	 */
	protected static int calcWidthInChars(int widthPixels) {
		return widthPixels / CHAR_WIDTH_LARGE;
	}

	protected static int calcWidthInSmallChars(int widthPixels) {
		return widthPixels / CHAR_WIDTH_SMALL;
	}

	protected static int calcWidthInPixels(int widthChars) {
		return widthChars * CHAR_WIDTH_LARGE;
	}

	/**
	 * Breaks text into display lines for a pixel width. Null or empty input gives an empty array,
	 * and each explicit newline starts a new line, with blank lines kept. Every line is trimmed
	 * and short ones pass unchanged. Longer lines are word-wrapped, and wrapLongWords is true, so
	 * a single word longer than a line is cut.
	 */
	protected String[] splitTextForWidth(int width, String s) {
		if (s == null) {
			return new String[0];
		}
		int charsPerLine = calcWidthInChars(width);
		// The line length never falls below 20 characters; for example, width 100 gives 12
		// characters, which is raised to 20.
		if (charsPerLine < 20)
			charsPerLine = 20;
		List lines = new ArrayList();
		String[] newLineSplit = StringUtils.splitPreserveAllTokens(s, '\n');
		for (int i = 0; i < newLineSplit.length; i++) {
			String lineIn = StringUtils.trimToEmpty(newLineSplit[i]);
			// Add the whole line (pre-split)
			if (lineIn.length() <= charsPerLine) {
				lines.add(lineIn);
				continue;
			} else {
				// line is too long, wrap it
				String tmp = WordUtils.wrap(lineIn, charsPerLine, "\n", true);
				String[] tmpSplit = StringUtils.splitPreserveAllTokens(tmp,
						'\n');
				for (int j = 0; j < tmpSplit.length; j++) {
					lines.add(tmpSplit[j]);
				}
			}
		}
		// Convert back to array
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
			result[i] = (String) lines.get(i);
		return result;
	}

	protected void addTextToLabelArea(LabelArea labelArea, String[] text) {
		// A null or empty array is a no-op; otherwise the lines are appended in order.
		if (text == null || text.length == 0)
			return;
		for (int i = 0; i < text.length; i++) {
			labelArea.addText(text[i]);
		}
	}

	protected void removeTextFromLabelArea(LabelArea labelArea) {
		// The row count is read once, and index 0 is removed that many times, so later rows move
		// up to index 0 in turn.
		int rows = labelArea.getRows();
		for (int i = 0; i < rows; i++) {
			labelArea.removeText(0);
		}
	}

	protected void addExitButton() {
		addExitButton(null, null);
	}

	protected void addExitButton(Button additionalButton) {
		addExitButton(null,
				additionalButton == null ? null
						: new Button[] { additionalButton });
	}

	protected void addExitButton(Button[] additionalButtons) {
		addExitButton(null, additionalButtons);
	}

	/**
	 * Places buttons from the right edge leftwards in the title bar: the additional buttons first,
	 * each forced to the green shape, then the logout button to their left. On a large 800-px
	 * dialog with one additional button, that button is at x 660 and logout at 530, with y =
	 * (80-50)/2 = 15.
	 */
	protected void addExitButton(ActionListener customListener,
			Button[] additionalButtons) {
		final int buttonSpace = 5;
		final int buttonWidth = 125;
		int buttonY = (getTitleBarHeight() - getButtonHeight()) / 2;
		int currentLeft = getWidth() - buttonWidth - getSpace();
		if (additionalButtons != null) {
			for (int i = 0; i < additionalButtons.length; i++) {
				Button additionalBtn = additionalButtons[i];
				additionalBtn.setBounds(currentLeft, buttonY, buttonWidth,
						getButtonHeight());
				additionalBtn.setShape(BUTTON_SHAPE_GREEN);
				add(additionalBtn);
				currentLeft -= buttonWidth + buttonSpace;
			}
		}
		_exitBtn = new Button(ClientConfig.getString("logout"));
		_exitBtn.setFont(Font.F16);
		_exitBtn.setShape(BUTTON_SHAPE_RED);
		_exitBtn.setAttributeColor(BUTTON_COLOR);
		_exitBtn.setWink(true);
		_exitBtn.setBounds(currentLeft, buttonY, buttonWidth, getButtonHeight());
		// A custom listener replaces the default controller exit. The same listener also runs when
		// the key listener below sees key code 88 released.
		final ActionListener actionListener = customListener == null ? new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				logger.debug("Logout pressed");
				getController().userRequestedExit();
			}
		}
				: customListener;
		_exitBtn.addActionListener(actionListener);
		addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
				if (event.getKeyCode() == 88) {
					// Inside the anonymous class `this` is the KeyListener, so the event's source
					// is the listener, not the dialog.
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}

			public void keyTyped(KeyEvent event) {
			}
		});
		add(_exitBtn);
	}

	/**
	 * A null text becomes an empty label.
	 */
	public void setExitButtonText(String text) {
		if (_exitBtn != null) {
			_exitBtn.setLabel(StringUtils.trimToEmpty(text));
			_exitBtn.repaint();
		}
	}

	/**
	 * Empty hook that subclasses can override.
	 */
	public void stopNow() {
	}

	public abstract boolean showAndStart();

	/**
	 * If the sleep is interrupted, it returns early and sets the interrupt flag again so callers
	 * can still see it.
	 */
	protected void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * For example, a component at y 100 with height 50 gives 165 on a large panel.
	 */
	protected int yPosBelow(Component c) {
		return c.getY() + c.getHeight() + getSpace();
	}

	/**
	 * Skipped when no controller instance is available.
	 */
	public void reportActivity(String reason) {
		Controller controller = getController();
		if (controller != null)
			getController().reportActivity(reason);
	}

	public Controller getController() {
		return Controller.getInstance();
	}

	public ClientConfig getClientConfig() {
		return ClientConfig.getInstance();
	}

	public ServerConnection getConnection() {
		return getController().getConnection();
	}

	public ClientGlobal getClientGlobal() {
		return ClientGlobal.getInstance();
	}

	void logComponentPositions() {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Component positions for: ").append(this).toString());
			Component[] components = getComponents();
			for (int i = 0; i < components.length; i++) {
				Component comp = components[i];
				logger.debug(comp);
			}
		}
	}

	/**
	 * Unlike the reset and exit listeners, this one fires from keyTyped rather than keyReleased. A
	 * null listener registers nothing.
	 */
	protected void addHardKeyEnterListener(
			final ActionListener actionListener) {
		if (actionListener == null)
			return;
		addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
			}

			public void keyTyped(KeyEvent event) {
				if (event.getKeyCode() == 11) {
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}
		});
	}

	protected void addHardKeyResetListener(final ActionListener actionListener) {
		if (actionListener == null)
			return;
		addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
			}

			public void keyReleased(KeyEvent event) {
				// Reports activity and beeps before calling the listener.
				if (event.getKeyCode() == 12) {
					reportActivity("key release");
					RicohUtils.keyPressBeep(BaseDialog.this);
					actionListener.actionPerformed(new ActionEvent(this));
				}
			}

			public void keyTyped(KeyEvent event) {
			}
		});
	}

	// create attribute color
	protected static AttributeColor newAttributeColor(Color fg, Color bg) {
		// Returns a new instance on each call, so changing one component's colours does not affect
		// others built by this method.
		AttributeColor attributeColor = new AttributeColor();
		attributeColor.setColor(AttributeColor.Attribute.FG, fg);
		attributeColor.setColor(AttributeColor.Attribute.BG, bg);
		return attributeColor;
	}

	public Label getFooterStatus() {
		return _footerStatus;
	}
	
	public void dispose() {
		super.dispose();
		logger.debug(new StringBuffer("Dispose complete: ").append(this).toString());
	}
	
	public void show() throws WindowOpenException {
		super.show();
		logger.debug(new StringBuffer("Show complete: ").append(this).toString());
	}

	public String toString() {
		// Drops the package prefix for shorter log lines; for example,
		// "biz.brarorex.ricohmfd.gui.SomeDialog@1f" becomes "SomeDialog@1f". Classes in other
		// packages keep their full name.
		String s = super.toString();
		String PACKAGE = "biz.brarorex.ricohmfd.gui.";
		if (s.startsWith(PACKAGE))
			return s.substring(PACKAGE.length());
		return s;
	}
}
