// Stand-in for the host's resources: the identifier is a list of key=value pairs joined by commas,
// e.g. "type=<eis>,application=payroll,module=ledger,eis=hrdb"; the parent drops the last pair, and a
// single pair has no parent.
package weblogic.security.service;

import weblogic.security.spi.Resource;

public class HostResource implements Resource {
	private final String id;

	public HostResource(String id) {
		this.id = id;
	}

	public Resource getParentResource() {
		int i = id.lastIndexOf(',');
		return i < 0 ? null : new HostResource(id.substring(0, i));
	}

	public String toString() {
		return id;
	}
}
