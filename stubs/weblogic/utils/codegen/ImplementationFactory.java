// Stand-in for the host's code-generation lookup: maps an interface name to its implementation class name.
package weblogic.utils.codegen;

public interface ImplementationFactory {
	String getImplementationClassName(String interfaceClassName);

	String[] getInterfaces();
}
