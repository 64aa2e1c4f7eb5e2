/*
 * Plugs the embedded LDAP store into the security framework as an authenticator and as a source of
 * password digests. initialize must run first. It wires the shared helper, the loggers and the
 * password validation service, loads the LDIF template, and builds the LDAP delegate that every
 * later call uses. The login and assertion configurations hand that same delegate to one login
 * module class and differ only in an identity-assertion option. The two digest methods read a
 * user's password through the delegate under the kernel identity, then hash it or derive a key
 * from it.
 */
package weblogic.security.providers.authentication;

import com.bea.common.engine.ServiceInitializationException;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.SecurityLogger;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.service.PasswordValidationService;
import com.bea.security.utils.wss.PasswordDigestUtils;

import java.security.AccessController;
import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.ldap.EmbeddedLDAP;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.providers.utils.Utils;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.DigestNotAvailableException;
import weblogic.security.spi.IdentityAsserter;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.ProviderInitializationException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.WSPasswordDigest;
import weblogic.security.utils.LdapAccountDelegate;
import weblogic.security.utils.ProviderUtils;

public class DefaultAuthenticationProviderImpl 
	implements AuthenticationProvider, WSPasswordDigest {

	/**
	 * Read from the MBean in initialize and passed to the login module as the string "true" or
	 * "false".
	 */
	private boolean propagateCauseForLoginException = false;
	LoggerSpi logATN = null;
	LoggerSpi logIA = null;
	EmbeddedLDAPAtnDelegate delegate;
	LdapAccountDelegate accountDelegate;
	AuthenticationSecurityHelper securityHelper;
	/**
	 * Stays REQUIRED until initialize replaces it with the flag mapped from the MBean's control
	 * flag setting.
	 */
	private AppConfigurationEntry.LoginModuleControlFlag loginControlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
	/**
	 * Kernel identity obtained once per class load; the digest methods use it as the subject when
	 * they read passwords through the delegate.
	 */
	private static final AuthenticatedSubject kernelId = (AuthenticatedSubject)AccessController
			.doPrivileged(PrivilegedActions.getKernelIdentityAction());
	/**
	 * Set by whichever configuration method ran last; getPrincipalValidator reads it only to pick
	 * a logger.
	 */
	private boolean isIdentityAssertion = false;

	public void initialize(ProviderMBean mbean, SecurityServices services) {
		
		ExtendedSecurityServices securityServices = (ExtendedSecurityServices)services;

        DefaultAuthenticatorMBean atnMBean =
            (DefaultAuthenticatorMBean)mbean;

        
        // The helper is kept in securityHelper so that shutdown can release it and
        // getPrincipalValidator can obtain the validator from it. Both loggers are read from it
        // after the security services are set.
        AuthenticationSecurityHelper helper =
            AuthenticationSecurityHelper.getInstance(atnMBean);

        securityHelper = helper;
        
        helper.setExtendedSecurityServices(securityServices);
        logATN = helper.getATNServiceLogger();
        logIA = helper.getIAServiceLogger();


        String domainName = helper.getDomainName();


        RealmMBean realmMBean = atnMBean.getRealm();

        //register the password validation service
		try {
			// If the validation service cannot be obtained, initialization stops with
			// ProviderInitializationException carrying the cause's message, and no delegate is
			// built.
			PasswordValidationService service = Utils
					.getPasswordValidationService(services);
			helper.registerPasswordValidationService(service);
		} catch (ServiceInitializationException sie) {
			String errorMessage = "Password validation service initialization failed: "
					+ sie.getMessage();
			if (logATN != null && logATN.isDebugEnabled()) {
				logATN.debug(errorMessage);
			}
			throw new ProviderInitializationException(errorMessage);
		}


        String realmName = realmMBean.getName();

        if (logATN.isDebugEnabled()) {
            logATN.debug("Default Authentication loading LDIF template");
        }

        ProviderUtils.loadLDIFAuthenticatorTemplate(domainName, realmMBean);

        loginControlFlag =
            ProviderUtils.getLoginModuleControlFlag(
                atnMBean.getControlFlag());
        
    	propagateCauseForLoginException = atnMBean.getPropagateCauseForLoginException();

        // The final false is the flag that the management-side class sets from whether the server
        // is the admin server; here it is always false.
        delegate = new EmbeddedLDAPAtnDelegate(atnMBean, atnMBean, realmName, domainName, false);
		accountDelegate = EmbeddedLdapAccountDelegateImpl.createAccountDelegate(
				atnMBean, atnMBean, realmName, domainName, false,
				delegate, LdapAccountDelegate.AtnDelegateCaller.Authenticator);
        

		// Runs only when digests are enabled on the MBean; getPasswordDigest and getDerivedKey
		// read the stored password back through the delegate.
		if (atnMBean.isPasswordDigestEnabled()) {
			EmbeddedLDAP.getEmbeddedLDAP().setPasswords2WayEncrypted();
		}

		if (logATN.isDebugEnabled()) {
			logATN.debug("Initialized Default authentication, realm = "
					+ realmName + ", domain = " + domainName);
		}
	}

    public String getDescription() {
        return "Weblogic Default Authentication provider, version 1.0";
    }

    public void shutdown() {
        if (logATN.isDebugEnabled()) {
            logATN.debug("Shutting down Default Authentication - noop");
        }
        // Releases the helper taken in initialize. The account delegate's registration is cleaned
        // up only if initialize got far enough to create it.
        securityHelper.releaseMe();
		if (accountDelegate != null)
			accountDelegate.cleanupRegister();
    }

    public AppConfigurationEntry getLoginModuleConfiguration() {

        // Options for the login module: the delegate keyed by the LDAPAtnDelegate class name, an
        // optional debug flag and the cause-propagation flag.
        HashMap map = new HashMap();
        map.put(LDAPAtnDelegate.class.getName(), delegate);

        if (logATN.isDebugEnabled()) {
            map.put("debug", "true");
        }

        // Records that password login was configured last, so the principal validator logs through
        // the authentication logger.
        isIdentityAssertion = false;
        map.put("PropagateCauseForLoginException", 
        		propagateCauseForLoginException ? "true" : "false");

        return new AppConfigurationEntry(
            "weblogic.security.providers.authentication.LDAPAtnLoginModuleImpl",
            loginControlFlag,
            map);
    }

    public AppConfigurationEntry getAssertionModuleConfiguration() {

        HashMap map = new HashMap();
        map.put(LDAPAtnDelegate.class.getName(), delegate);
        // Only the assertion configuration carries this option, which lets the same login module
        // class tell the two uses apart. Debug here follows the identity-assertion logger.
        map.put("IdentityAssertion", "true");
        isIdentityAssertion = true;

        if (logIA.isDebugEnabled()) {
            map.put("debug", "true");
        }

        return new AppConfigurationEntry(
            "weblogic.security.providers.authentication.LDAPAtnLoginModuleImpl",
            loginControlFlag,
            map);
    }

    public PrincipalValidator getPrincipalValidator() {
        // Uses the identity-assertion logger if getAssertionModuleConfiguration ran more recently
        // than getLoginModuleConfiguration, otherwise the authentication logger.
        LoggerSpi log = isIdentityAssertion ? logIA : logATN;
        if (log != null && log.isDebugEnabled()) {
            log.debug("Creating principal validator");
        }
        return securityHelper.getPrincipalValidator(); 
    }

    public IdentityAsserter getIdentityAsserter() {
        return null;
    }

	/**
	 * Looks up the user's password as the kernel identity, encodes it as UTF-8 and passes it, with
	 * the nonce and creation time, to PasswordDigestUtils. A null password and any other exception
	 * both end as a new DigestNotAvailableException. The exception thrown for null is caught by
	 * the catch below and rewrapped with its message.
	 */
	public byte[] getPasswordDigest(String userName, byte[] nonce,
			String createdAt) throws DigestNotAvailableException {
		try {
			String password = delegate.getPasswordForUser(kernelId,
					userName);
			if (password != null) {
				return PasswordDigestUtils.getPasswordDigest(nonce,
						createdAt, password
								.getBytes(PasswordDigestUtils.UTF_8));
			} else {
				if (logATN != null && logATN.isDebugEnabled()) {
					logATN
							.debug("Password returned from def atn is null.");
				}
				throw new DigestNotAvailableException(
						SecurityLogger.getUnableToGetDigest(userName));
			}
		} catch (Exception e) {
			if (logATN != null && logATN.isDebugEnabled()) {
				SecurityLogger.logStackTrace(logATN, e);
			}
			throw (new DigestNotAvailableException(e.getMessage()));
		}
	}

	/**
	 * Uses the same lookup and error handling as getPasswordDigest, but derives a key from the
	 * UTF-8 password with the given salt and iteration count.
	 */
	public byte[] getDerivedKey(String userName, byte[] salt, int iterationCount)
			throws DigestNotAvailableException {
		try {
			String password = delegate.getPasswordForUser(kernelId,
					userName);
			if (password != null) {
				return PasswordDigestUtils.getDerivedKey(salt, iterationCount,
						password.getBytes(PasswordDigestUtils.UTF_8));
			} else {
				if (logATN != null && logATN.isDebugEnabled()) {
					logATN
							.debug("Password returned from def atn is null.");
				}
				throw new DigestNotAvailableException(
						SecurityLogger.getUnableToGetDigest(userName));
			}
		} catch (Exception e) {
			if (logATN != null && logATN.isDebugEnabled()) {
				SecurityLogger.logStackTrace(logATN, e);
			}
			throw (new DigestNotAvailableException(e.getMessage()));
		}
	}
}
