// Stand-in for the host's XML schema runtime. The compiled schema resources it would read are not
// part of the project, so it only records the holder class it was built for.
package com.bea.xbean.schema;

import com.bea.xml.SchemaTypeSystem;

public class SchemaTypeSystemImpl implements SchemaTypeSystem {
	private final Class holder;

	public SchemaTypeSystemImpl(Class holder) {
		this.holder = holder;
	}

	public String toString() {
		return getClass().getName() + " for " + holder.getName();
	}
}
