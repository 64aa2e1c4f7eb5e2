// Stand-in for the host's failure to start a service.
package com.bea.common.engine;

public class ServiceInitializationException extends Exception {
	public ServiceInitializationException(String msg) {
		super(msg);
	}
}
