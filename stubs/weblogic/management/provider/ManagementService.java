// Stand-in for the host's management service: runtime and property access of the running server,
// giving the domain name and whether this server is the admin server, as the host configured them
// with setServer.
package weblogic.management.provider;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class ManagementService {
	private static volatile String domainName;
	private static volatile boolean adminServer;

	/** Host start-up: the domain this server runs in and whether it is the domain's admin server. */
	public static void setServer(String domain, boolean admin) {
		domainName = domain;
		adminServer = admin;
	}

	public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject kernelId) {
		return new RuntimeAccess();
	}

	public static PropertyService getPropertyService(AuthenticatedSubject kernelId) {
		return new PropertyService();
	}

	public static class RuntimeAccess {
		public String getDomainName() {
			return domainName;
		}

		public boolean isAdminServer() {
			return adminServer;
		}
	}

	public static class PropertyService {
		public boolean isAdminServer() {
			return adminServer;
		}
	}
}
