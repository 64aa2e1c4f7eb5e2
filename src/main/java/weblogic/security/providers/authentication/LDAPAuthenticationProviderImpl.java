/*
 * Configures the LDAP authentication provider: initialize builds the security helper, loggers,
 * password validation service, control flag and one LDAPAtnDelegate, and both login module
 * configurations later hand that same delegate to the same login module class through their
 * options map. initialize must run before the other methods, which use its loggers, delegate and
 * helper. Which configuration was requested last decides the logger used when a principal
 * validator is created.
 */
package weblogic.security.providers.authentication;

import com.bea.common.engine.ServiceInitializationException;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.ExtendedSecurityServices;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;
import weblogic.security.providers.utils.Utils;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.IdentityAsserter;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.ProviderInitializationException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.utils.LdapAccountDelegate;

/**
 * This authentication provider uses an LDAP backing store for users
 * and groups.  Groups can be either static groups (an attribute in
 * the group entry contains a list of DNs of "members" of the group)
 * or dynamic groups (an attribute in the user entry contains a list
 * of DNs of groups to which the user belongs).  Dynamic groups can
 * also be modeled after searches through the set of user entries.
 */
public class LDAPAuthenticationProviderImpl implements AuthenticationProvider   {
		
    /**
     * Read from the MBean in initialize and passed to the login module as the string true or
     * false.
     */
    protected boolean propagateCauseForLoginException = false;
    protected LoggerSpi logATN = null;
    LoggerSpi logIA = null;
    protected LDAPAtnDelegate delegate;
    AuthenticationSecurityHelper securityHelper;
    /**
     * Default until initialize replaces it with the MBean's control flag.
     */
    protected AppConfigurationEntry.LoginModuleControlFlag loginControlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;

    // will be initialized correctly by call to getAssertionModuleConfiguration
    private boolean isIdentityAssertion = false;
    
    public void initialize(ProviderMBean mbean, SecurityServices securityServices) {
        // The casts require an LDAPAuthenticatorMBean and ExtendedSecurityServices, or a
        // ClassCastException is thrown.
        LDAPAuthenticatorMBean ldapMBean = (LDAPAuthenticatorMBean)mbean;

        ExtendedSecurityServices extendedSecurityServices = (ExtendedSecurityServices)securityServices;
        securityHelper = AuthenticationSecurityHelper.getInstance( ldapMBean );
        securityHelper.setExtendedSecurityServices( extendedSecurityServices );

        logATN = securityHelper.getATNServiceLogger();
        logIA = securityHelper.getIAServiceLogger();
      
        try {
            securityHelper.registerPasswordValidationService(
                    Utils.getPasswordValidationService(securityServices) );
        } catch (ServiceInitializationException e) {
            // A failed password validation service stops initialization with a
            // ProviderInitializationException carrying the cause message.
            String errorMessage = "Password validation service initialization failed: "
                    + e.getMessage();
            if (logATN != null && logATN.isDebugEnabled())
                logATN.debug(errorMessage);            
            throw new ProviderInitializationException(errorMessage);
        }
        
        
        loginControlFlag = Utils.getLoginModuleControlFlag(ldapMBean.getControlFlag());
        
    	propagateCauseForLoginException = ldapMBean.getPropagateCauseForLoginException();

        this.delegate = new LDAPAtnDelegate(ldapMBean);
        
        // Builds the account delegate for the authenticator caller from the same MBean and
        // delegate.
        LdapAccountDelegateImpl.createAccountDelegate(ldapMBean, delegate, LdapAccountDelegate.AtnDelegateCaller.Authenticator);
        
        if (logATN.isDebugEnabled())
            logATN.debug("Initialized LDAP authentication");
    }

    public String getDescription() {
        return "Weblogic LDAP Authentication provider, version 1.0";
    }

    public void shutdown() {
        if (logATN.isDebugEnabled())
        	logATN.debug("Shutting down LDAP Authentication - noop");
        // The delegate is closed only if initialize got far enough to create it; the helper is
        // released and cleared, so the provider needs initialize again before further use.
        if (delegate != null)  
        	delegate.close();
  	    securityHelper.releaseMe();
  	    securityHelper = null;
    }

    public AppConfigurationEntry getLoginModuleConfiguration() {
        HashMap optionsMap = new HashMap();
        // The delegate is passed to the login module under its class name.
        optionsMap.put(LDAPAtnDelegate.class.getName(), delegate);
        if (logATN.isDebugEnabled()) {
            optionsMap.put("debug", "true");
        }
        optionsMap.put("PropagateCauseForLoginException",propagateCauseForLoginException?"true":"false");

        // Resets the flag so a principal validator created after a login configuration logs
        // through the authentication logger.
        isIdentityAssertion = false;

        return new AppConfigurationEntry(
            "weblogic.security.providers.authentication.LDAPAtnLoginModuleImpl",
            loginControlFlag,
            optionsMap
            );
    }

    public AppConfigurationEntry getAssertionModuleConfiguration() {
	    HashMap optionsMap = new HashMap();
		optionsMap.put(LDAPAtnDelegate.class.getName(), delegate);
		// Marks the login module as running for identity assertion; unlike the login
		// configuration, PropagateCauseForLoginException is not passed.
		optionsMap.put("IdentityAssertion","true");		
		if (logATN.isDebugEnabled())
			optionsMap.put("debug", "true");

        isIdentityAssertion = true;

		return new AppConfigurationEntry(
    		"weblogic.security.providers.authentication.LDAPAtnLoginModuleImpl",
    		loginControlFlag,
            optionsMap
    		);
    }
 
    public PrincipalValidator getPrincipalValidator() {
        // Picks the identity assertion logger only when getAssertionModuleConfiguration was the
        // last configuration requested.
        LoggerSpi log = isIdentityAssertion ? logIA : logATN;
        if (log.isDebugEnabled()) {
        	log.debug("Creating principal validator");
        }
        return securityHelper.getPrincipalValidator();
    }

    /**
     * This provider supplies no identity asserter.
     */
    public IdentityAsserter getIdentityAsserter() {
    	return null;
    }
}
