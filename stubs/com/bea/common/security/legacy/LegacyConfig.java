// Stand-in for the host's legacy configuration: the domain name, the domain's root directory and this
// server's name.
package com.bea.common.security.legacy;

public class LegacyConfig {
	private String domainName = "mydomain";

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/** The domain's root directory: the working directory. */
	public String getRootDirectory() {
		return System.getProperty("user.dir");
	}

	public String getServerName() {
		return "myserver";
	}
}
