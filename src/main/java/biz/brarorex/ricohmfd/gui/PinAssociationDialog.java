/*
 * Collects a new PIN for a card number or ID, entered twice, and checks that both entries are
 * non-blank and equal. It then asks the server to reset the PIN and logs the user in with the same
 * number and PIN. _isId chooses ID or card for every server call and display label. The OK button
 * and the hard Enter key share one listener that sends any thrown error to the controller's
 * restart. The user name and auto-released job count from the login go to the controller.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A simple dialog that asks users to enter a new PIN for a card or ID,
 * stores it on the server and then logs the user in with it.
 */
public class PinAssociationDialog extends BaseDialog {

    private final static Logger logger = Logger.getLogger(PinAssociationDialog.class);
    
    private LabelArea _longTextLabel;
    private TextField _pin1Field;
    private TextField _pin2Field;
    /**
     * True selects the ID server calls and ID wording; false selects the card ones.
     */
    private boolean _isId;
    private String _cardNumber = "";
    
	/**
	 * Used in the title, the prompt and the log lines, so all of them switch together with _isId.
	 */
	private String getDisplayName() {
		return _isId ? ClientConfig.getString("PinAssociationDialog.id") : ClientConfig.getString("PinAssociationDialog.card");
	}

    
    /**
     * Constructor
     */
    public PinAssociationDialog(Window parent, String cardNumber, boolean isId) {
        super(parent, false);

        _isId = isId;
        _cardNumber = cardNumber;
        
		final int width = getWidth();

		// Shared by the hard Enter key and the OK button, so both take the same path. Any
		// Throwable, including a failed server call, restarts the controller with the message.
		ActionListener okListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					okPressed();
				} catch (Throwable e) {
					getController().restartDueToError("Error occurred processing get PIN. " + e.getMessage(), e);
				}
			}
		};

		addHardKeyEnterListener(okListener);
		addTitleBar(ClientConfig.getString("PinAssociationDialog.associate-pin") + " " + getDisplayName());
		addFooterBar();
		addExitButton();
		setExitButtonText(ClientConfig.getString("AuthIDAndPinDialog.cancel"));

		int currentY = getTitleBarHeight() + getBorderSpace();
		
		_longTextLabel = newLabelArea(null);
		_longTextLabel.setBounds(getBorderSpace(), currentY, width - 2 * getBorderSpace(), currentY - getSpace() - getButtonHeight() - getBorderSpace());
		add(_longTextLabel);
		_longTextLabel.addText(ClientConfig.getString("PinAssociationDialog.associate-pin-with") + " "+ getDisplayName() + ".");
		
		currentY += 3 * _longTextLabel.getHeight() + getSpace();
		
		_pin1Field = new TextField(this, ClientConfig.getString("PinAssociationDialog.new-pin"), true);
		_pin1Field.layout(this, getBorderSpace(), currentY, width - getBorderSpace() * 2, getButtonHeight());
		// Hard-key input goes to the first field; the confirm field is not wired to the hard keys
		// here.
		_pin1Field.acceptInputFromHardKeys();
		currentY += getButtonHeight() + getSpace();

		_pin2Field = new TextField(this, ClientConfig.getString("PinAssociationDialog.confirm-pin"), true);
		_pin2Field.layout(this, getBorderSpace(), currentY, width - getBorderSpace() * 2, getButtonHeight());
		currentY += getButtonHeight() + getSpace();

		// The hard Reset key clears both entries so the user starts the pair over.
		addHardKeyResetListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				_pin1Field.setText( "" );
				_pin2Field.setText( "" );
			}
		} );

		Button b = newButton(ClientConfig.getString("ok"));
		// Right-aligns the 200-wide button inside the border: with a width of 640 and a border of
		// 10, x is 430 and the button ends at 630.
		b.setBounds(width - 200 - getBorderSpace(), currentY, 200, getButtonHeight());
		b.setShape(BUTTON_SHAPE_GREEN);
		b.addActionListener(okListener);
		add(b);

    }

    /**
     * Called when the user presses OK
     */
    protected void okPressed() {
        reportActivity("button: ok");
		String pin1 = _pin1Field.getText();
		String pin2 = _pin2Field.getText();

        // StringUtils.isBlank treats null, empty and whitespace-only text as blank, so a PIN of
        // spaces is refused here.
        if (StringUtils.isBlank(pin1) || StringUtils.isBlank(pin2)) {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(
                ClientConfig.getString("PinAssociationDialog.missing-pin"),
                ClientConfig.getString("PinAssociationDialog.pin-both"));
            return;
        }
        
        // An exact, case-sensitive comparison; the dialog stays open for another try.
        if (!pin1.equals(pin2)) {
            MessageDialog md = new MessageDialog(this);
            md.showMessage(
                ClientConfig.getString("PinAssociationDialog.pin-mismatch"),
                ClientConfig.getString("PinAssociationDialog.pin-same"));
            return;   
        }
        
        ServerConnection conn = getController().getConnection();
        // The reply is read by key: "status" decides success, and "statusMessage" is shown only on
        // failure.
        Hashtable r  = _isId ? conn.resetUserIDPin( _cardNumber, pin1 ) : conn.resetUserCardPin( _cardNumber, pin1 );
        String status = (String) r.get("status");
        String errorMsg = (String) r.get("statusMessage");

        // Gives the failure dialog some text when the server sends no message.
        if (StringUtils.isBlank(errorMsg)) {
        	errorMsg = ClientConfig.getString("PinAssociationDialog.pin-unknown-error");
        }
        logger.debug("resetUserCardPin " + getDisplayName() + ": " + status);
        // Any status other than exactly "SUCCESS", including a missing one, stops here before any
        // login attempt.
        if( !( "SUCCESS".equals( status ) ) ) {
            MessageDialog md = new MessageDialog( this );
            md.showMessage(
                    ClientConfig.getString("PinAssociationDialog.invalid-pin"),
                    errorMsg );
            return;
        }

    	if (logger.isDebugEnabled()) {
    		logger.debug(ClientConfig.getString("PinAssociationDialog.pin-attempting")+ " "+ getDisplayName() +": " + _cardNumber + ClientConfig.getString("PinAssociationDialog.pin-masked"));
    	}

    	/*
    	 * Authenticate the user with the ID/card and the new PIN to log them in.
    	 */
    	r  = _isId ? conn.authenticateUserWithID(_cardNumber, pin1) : conn.authenticateUserWithCard(_cardNumber, pin1);
    	// Logs in with the PIN that was just stored, so a rejection here means the reset succeeded
    	// but login did not.
    	status = (String) r.get("status");
    	logger.debug("authenticateUserWithCard "+ getDisplayName() +": " + status);

    	if (!("SUCCESS".equals(status))) {
    		MessageDialog md = new MessageDialog(this);
    		md.showMessage(
    				ClientConfig.getString("PinAssociationDialog.pin-rejected"),  
    				ClientConfig.getString("PinAssociationDialog.pin-auth-fail")+"\n \n" + ClientConfig.getString("PinAssociationDialog.error") + " = " + status);
    		return;
    	}

    	String authUser = (String) r.get("userName");
    	Integer arj = (Integer) r.get("autoReleasedJobs");
    	// A missing count is taken as 0 jobs released.
    	final int autoReleasedJobs = arj == null ? 0 : arj.intValue();
    	
    	logger.debug("logonPressed + " + autoReleasedJobs + " autoReleasedJobs");
    	
    	// Passes the user name returned by the server, not the card number or ID that was entered.
    	getController().userAuthenticated(authUser, "", autoReleasedJobs);
    	return;
    }

    /**
     * Reports the waiting state to the device after the dialog is shown, and returns true on every
     * call.
     */
    public boolean showAndStart() {
        logger.debug("Showing the card association username dialog");
        show();
        getController().updateDeviceStatusSafe(
                false, false, 
                "Awaiting user to select card association.");
        return true;
    }
    
}
