// Stand-in for the host's provider services: what the host hands each provider at initialization.
package com.bea.common.security.legacy;

import com.bea.common.logger.internal.StderrLogger;
import com.bea.common.logger.spi.LoggerSpi;

public class HostSecurityServices implements ExtendedSecurityServices {
	public LoggerSpi getLogger(String name) {
		return new StderrLogger(name);
	}
}
