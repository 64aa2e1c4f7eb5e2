// Stand-in for the host's XML schema runtime: a compiled schema type system.
package com.bea.xml;

public interface SchemaTypeSystem {
}
