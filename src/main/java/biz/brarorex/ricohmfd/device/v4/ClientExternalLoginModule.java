/*
 * Grants device function permissions to a login session through the device SDK's external login
 * hooks. The device first calls initialize, which stores the Subject it is given, and then login,
 * which adds a principal and a Credential to that Subject. The copy permission depends on the user
 * details held by ClientGlobal, and the product-id permission depends on ClientConfig and on
 * whether the SDK offers setProductId. If initialize has not run first, login builds the
 * credential but returns false without attaching it. abort, commit and logout only log and return
 * false.
 */
package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jp.co.velralio.dsdk.auth.CopyPermission;
import jp.co.velralio.dsdk.auth.Credential;
import jp.co.velralio.dsdk.auth.DocServerPermission;
import jp.co.velralio.dsdk.auth.ExtApplicationPermission;
import jp.co.velralio.dsdk.auth.FaxPermission;
import jp.co.velralio.dsdk.auth.LoginException;
import jp.co.velralio.dsdk.auth.PrintPermission;
import jp.co.velralio.dsdk.auth.ScanPermission;
import jp.co.velralio.dsdk.auth.Subject;
import jp.co.velralio.dsdk.auth.external.ExternalCallbackHandler;
import jp.co.velralio.dsdk.auth.external.ExternalLoginModule;
import jp.co.velralio.dsdk.auth.external.ExternalPrincipal;

import org.apache.log4j.Logger;

/**
 * Login module that grants device function permissions to the logged-in user.
 *
 */
public class ClientExternalLoginModule implements ExternalLoginModule {

    private static final Logger logger = Logger.getLogger(ClientExternalLoginModule.class);

    /**
     * Set by initialize and null until then; login adds its principal and credential to this
     * Subject's sets.
     */
    private Subject _subject;

    public ClientExternalLoginModule() {
    }

    @Override
    public boolean abort() throws LoginException {
        // abort, commit and logout have no state to undo and always return false.
        logger.debug("ext-login-module: abort");
        return false;
    }

    @Override
    public boolean commit() throws LoginException {
        logger.debug("ext-login-module: commit");
        return false;
    }

    @Override
    public boolean login() throws LoginException {
        logger.debug("ext-login-module: login");

        // Every login produces a principal with the same fixed user id, whatever the logged-in
        // user is.
        ExternalPrincipal user = new ExternalPrincipal();
        user.setUserId("122337");

        logger.debug("Login userId: " + user.getUserId());

        // Setup credentials.
        CopyPermission copyPermission;
        // Global client permissions
        ClientGlobal clientGlobal = ClientGlobal.getInstance();
        // May be null when no user details are held; the check below treats null like a user who
        // may copy in colour.
        ServerConnection.UserDetails ud = clientGlobal.getLoggedInUserDetails();
        logger.debug("Enabling copier for: " + ud);

        // Use monochrome copier for users without permissions.
        if (ud == null || ud.canColorCopy) {
            copyPermission = new CopyPermission();
        }
        else {
            copyPermission = new CopyPermission("MONOCHRO_COPY");
        }

        Credential cred = new Credential();

        cred.addFunctionPermissions(copyPermission);
        // Document server, scan, print and fax are granted unconditionally, independent of the
        // user details.
        cred.addFunctionPermissions(new DocServerPermission());
        cred.addFunctionPermissions(new ScanPermission());
        cred.addFunctionPermissions(new PrintPermission());
        cred.addFunctionPermissions(new FaxPermission());


        // Setup up ext-application permissions.
        ExtApplicationPermission extAppPerm1 = new ExtApplicationPermission();
        // Extension applications 1, 2 and 3 each need their own permission object, since each
        // carries one application number.
        extAppPerm1.setApplicationNumber(1);
        cred.addFunctionPermissions(extAppPerm1);

        ExtApplicationPermission extAppPerm2 = new ExtApplicationPermission();
        extAppPerm2.setApplicationNumber(2);
        cred.addFunctionPermissions(extAppPerm2);

        ExtApplicationPermission extAppPerm3 = new ExtApplicationPermission();
        extAppPerm3.setApplicationNumber(3);
        cred.addFunctionPermissions(extAppPerm3);

        try {
            /*
             * Grant permissions for the configured product ids. setProductId is looked up
             * reflectively because older SDKs do not provide it.
             */
            ExtApplicationPermission extAppPerm4 = new ExtApplicationPermission();
            ClientConfig clientConfig = ClientConfig.getInstance();
            // The configured ids are copied into an ArrayList because the reflective lookup below
            // asks for setProductId(ArrayList) exactly.
            ArrayList<String> productIds= new ArrayList<String>(clientConfig.getPermissionProductIds());
            logger.debug("Enable perms for applications: " + productIds);
            // If the method is absent, the NoSuchMethodException is caught and extAppPerm4 is
            // never added. Any other failure, such as an exception from invoke or from
            // ClientConfig, lands in the Throwable catch. Login continues in both cases.
            Method setProductId = extAppPerm4.getClass().getMethod("setProductId", ArrayList.class);
            setProductId.invoke(extAppPerm4, productIds);
            cred.addFunctionPermissions(extAppPerm4);
        } catch (NoSuchMethodException e) {
            logger.debug("Unable to setup product id permissions. Old SDK?");
        } catch (Throwable t) {
            logger.debug("Unable to setup product id permissions. " + t.getMessage(), t);
        }

        // This check comes after the credential is built, so with no Subject the whole credential
        // is discarded.
        if (_subject == null) {
            logger.debug("Subject not initialized, cannot login");
            return false;
        }

        _subject.getPrincipals().add(user);
        _subject.getPublicCredentials().add(cred);

        logger.debug("Authorized subject: " + _subject);
        logger.debug("Authorized user: " + user);

        // Only logs the Subject's principals; nothing here changes the outcome.
        for (Iterator<?> iter = _subject.getPrincipals().iterator(); iter.hasNext();) {
            final Object principal = iter.next();
            if (principal instanceof ExternalPrincipal) {
                logger.debug("Ext Principal: " + principal);
            }
            else {
                logger.debug("Something else: " + principal);
            }
        }
        return true;
    }

    @Override
    public void initialize(Subject subject, ExternalCallbackHandler callbackHandler, Map sharedState, Map options) {
        logger.debug("ext-login-module: initialize");
        // subject is dereferenced for logging before it is stored, so a null subject throws here
        // rather than leaving _subject null.
        logger.debug("subject: principals: " + subject.getPrincipals() + " pub-cred:" + subject.getPublicCredentials());
        logger.debug("callback: " + callbackHandler);
        logger.debug("shared-state: " + sharedState);
        logger.debug("options: " + options);

        _subject = subject;
    }

    @Override
    public boolean logout() throws LoginException {
        logger.debug("ext-login-module: logout");
        return false;
    }

}
