package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.service.LDAPSSLSocketFactoryLookupService;
import com.bea.common.security.service.PasswordValidationService;
import com.bea.common.security.service.ValidationFailedException;

import java.util.HashMap;
import java.util.Map;

import weblogic.management.security.ProviderMBean;
import weblogic.management.utils.InvalidParameterException;
import weblogic.security.spi.PrincipalValidator;

/**
 * Access to the host services of one provider. There is one instance per provider configuration,
 * so every class working for the provider finds the services its provider set up.
 */
public class AuthenticationSecurityHelper {

	private static final Map<ProviderMBean, AuthenticationSecurityHelper> instances =
			new HashMap<ProviderMBean, AuthenticationSecurityHelper>();

	private final ProviderMBean mbean;
	private ExtendedSecurityServices services;
	private LoggerSpi atnLogger;
	private LoggerSpi iaLogger;
	private PasswordValidationService passwordValidationService;

	private AuthenticationSecurityHelper(ProviderMBean mbean) {
		this.mbean = mbean;
	}

	public static AuthenticationSecurityHelper getInstance(ProviderMBean mbean) {
		synchronized (instances) {
			AuthenticationSecurityHelper helper = instances.get(mbean);
			if (helper == null) {
				helper = new AuthenticationSecurityHelper(mbean);
				instances.put(mbean, helper);
			}
			return helper;
		}
	}

	/**
	 * Drops this provider's instance; the next getInstance for the configuration makes a new one.
	 */
	public void releaseMe() {
		synchronized (instances) {
			if (instances.get(mbean) == this) {
				instances.remove(mbean);
			}
		}
	}

	public void setExtendedSecurityServices(ExtendedSecurityServices services) {
		this.services = services;
		this.atnLogger = services.getLogger("SecurityAtn");
		this.iaLogger = services.getLogger("SecurityAtnIA");
	}

	public LoggerSpi getATNServiceLogger() {
		return atnLogger;
	}

	public LoggerSpi getIAServiceLogger() {
		return iaLogger;
	}

	public void registerPasswordValidationService(PasswordValidationService service) {
		this.passwordValidationService = service;
	}

	/**
	 * Checks the password with the registered validation service; a rejected password throws
	 * InvalidParameterException.
	 */
	public void validatePassword(String user, String password) throws InvalidParameterException {
		if (passwordValidationService == null) {
			return;
		}
		try {
			passwordValidationService.validate(user, password);
		} catch (ValidationFailedException e) {
			throw new InvalidParameterException(e);
		}
	}

	public LDAPSSLSocketFactoryLookupService getLDAPSSLSocketFactoryLookupService() {
		return services == null ? null : services.getLDAPSSLSocketFactoryLookupService();
	}

	public PrincipalValidator getPrincipalValidator() {
		return services.getPrincipalValidator();
	}

	public String getDomainName() {
		return services.getDomainName();
	}
}
