package weblogic.security.providers.utils;

import com.bea.common.engine.ServiceInitializationException;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.service.PasswordValidationService;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.security.service.ContextHandler;
import weblogic.security.spi.SecurityServices;

/**
 * Helpers shared by the providers.
 */
public class Utils {

	/**
	 * System property that turns on the debug logging of the login modules' context handlers.
	 */
	public static final String LOG_CONTEXT_HANDLER_PROP = "weblogic.security.providers.utils.logContextHandler";

	public static boolean logContextHandlerEnabled() {
		return Boolean.getBoolean(LOG_CONTEXT_HANDLER_PROP);
	}

	/**
	 * Writes every name and value of the context handler to the debug log.
	 */
	public static void logContextHandler(String prefix, LoggerSpi log, ContextHandler contextHandler) {
		if (log == null || !log.isDebugEnabled()) {
			return;
		}
		if (contextHandler == null) {
			log.debug(prefix + ": no context handler");
			return;
		}
		String[] names = contextHandler.getNames();
		for (int i = 0; names != null && i < names.length; i++) {
			log.debug(prefix + ": " + names[i] + "=" + contextHandler.getValue(names[i]));
		}
	}

	public static PasswordValidationService getPasswordValidationService(SecurityServices services)
			throws ServiceInitializationException {
		if (!(services instanceof ExtendedSecurityServices)) {
			throw new ServiceInitializationException("No extended security services");
		}
		return ((ExtendedSecurityServices) services).getPasswordValidationService();
	}

	/**
	 * Maps "REQUIRED", "REQUISITE", "SUFFICIENT" and "OPTIONAL", in any case, to the JAAS flag;
	 * anything else gives REQUIRED.
	 */
	public static AppConfigurationEntry.LoginModuleControlFlag getLoginModuleControlFlag(String flag) {
		if ("REQUISITE".equalsIgnoreCase(flag)) {
			return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
		}
		if ("SUFFICIENT".equalsIgnoreCase(flag)) {
			return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
		}
		if ("OPTIONAL".equalsIgnoreCase(flag)) {
			return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
		}
		return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
	}
}
