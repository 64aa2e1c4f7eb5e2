// Stand-in for the host's lookup of the interfaces that carry role info.
package weblogic.utils.codegen;

public interface RoleInfoImplementationFactory extends ImplementationFactory {
	String[] getInterfacesWithRoleInfo();

	String getRoleInfoImplementationFactoryTimestamp();
}
