package weblogic.security.providers.utils;

import com.bea.common.engine.ServiceInitializationException;
import com.bea.common.logger.spi.LoggerSpi;
import com.bea.common.security.legacy.ExtendedSecurityServices;
import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;
import com.bea.common.security.service.PasswordValidationService;
import com.bea.common.store.bootstrap.BootStrapService;
import com.bea.common.store.service.StoreService;

import java.io.File;
import java.security.Principal;

import javax.security.auth.Subject;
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

	public static BootStrapService getBootStrapService(ExtendedSecurityServices services) {
		return services.getBootStrapService();
	}

	public static StoreService getStoreService(ExtendedSecurityServices services) {
		return services.getStoreService();
	}

	public static LegacyEncryptorSpi getLegacyEncryptorSpi(ExtendedSecurityServices services) {
		return services.getLegacyEncryptorSpi();
	}

	/**
	 * A Subject for logging: "Subject: n" and one line per principal with its class and name; null for
	 * a null subject.
	 */
	public static String displaySubject(Subject subject) {
		if (subject == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer("Subject: ");
		buf.append(subject.getPrincipals().size()).append("\n");
		for (Object o : subject.getPrincipals().toArray()) {
			Principal p = (Principal) o;
			buf.append("\tPrincipal = ").append(p.getClass()).append("(\"");
			if (p.getName() != null) {
				buf.append(p.getName());
			}
			buf.append("\")\n");
		}
		return buf.toString();
	}

	/**
	 * The application named by a resource identifier's "application=" pair, or null. Identifiers are
	 * key=value pairs joined by commas.
	 */
	public static String getApplication(String resourceId) {
		for (String pair : resourceId.split(",")) {
			if (pair.trim().startsWith("application=")) {
				return pair.trim().substring("application=".length());
			}
		}
		return null;
	}

	/** The resource identifier with its application pair naming the given application. */
	public static String setApplication(String resourceId, String application) {
		String[] pairs = resourceId.split(",", -1);
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].trim().startsWith("application=")) {
				pairs[i] = pairs[i].substring(0, pairs[i].indexOf("application=")) + "application=" + application;
			}
		}
		return String.join(",", pairs);
	}

	/**
	 * The existing file at the location as given, else under the server directory, else under the root
	 * directory; null when there is none.
	 */
	public static File getFile(String location, String serverDirectory, String rootDirectory) {
		File[] candidates = { new File(location), new File(serverDirectory, location), new File(rootDirectory, location) };
		for (File f : candidates) {
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}
}
