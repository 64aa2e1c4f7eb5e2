// Stand-in for the host's resource: toString() gives its identifier, getParentResource() the
// enclosing resource or null at the top.
package weblogic.security.spi;

public interface Resource {
	Resource getParentResource();
}
