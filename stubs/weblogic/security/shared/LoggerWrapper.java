// Stand-in for the host's named debug logger: the host's logger of that name (standard error,
// debug when the system property "security.debug" is set).
package weblogic.security.shared;

import com.bea.common.logger.internal.StderrLogger;

public class LoggerWrapper {
	private final StderrLogger logger;

	private LoggerWrapper(String name) {
		logger = new StderrLogger(name);
	}

	public static LoggerWrapper getInstance(String name) {
		return new LoggerWrapper(name);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String message) {
		logger.debug(message);
	}
}
