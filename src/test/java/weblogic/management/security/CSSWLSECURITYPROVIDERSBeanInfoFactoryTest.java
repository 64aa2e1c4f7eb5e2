/*
 * Checks the provider BeanInfo factory as the host reaches it. The class is loaded by name and its
 * static getInstance is called reflectively. The factory is then asked for interface-to-BeanInfo
 * mappings, for unknown and null names, and for its role-info lists.
 */
package weblogic.management.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CSSWLSECURITYPROVIDERSBeanInfoFactoryTest {
	// The host finds the factory by name and asks it for BeanInfo class names.
	@Test
	void mapsInterfacesToBeanInfoNames() throws Exception {
		// getInstance is static, so invoke takes null as its target; the cast ties the reflective
		// result to the compiled type.
		CSSWLSECURITYPROVIDERSBeanInfoFactory factory = (CSSWLSECURITYPROVIDERSBeanInfoFactory) Class
				.forName("weblogic.management.security.CSSWLSECURITYPROVIDERSBeanInfoFactory").getMethod("getInstance").invoke(null);
		assertEquals("weblogic.security.providers.authentication.LDAPAuthenticatorMBeanImplBeanInfo",
				factory.getImplementationClassName("weblogic.security.providers.authentication.LDAPAuthenticatorMBean"));
		assertNull(factory.getImplementationClassName("no.such.FooMBean"));
		assertNull(factory.getImplementationClassName(null));
		assertEquals(40, factory.getInterfaces().length);
		// The role-info list is a subset of the interfaces, 11 of the 40. It is checked at both
		// ends by order, then by containment in the full list.
		String[] roleInfo = factory.getInterfacesWithRoleInfo();
		assertEquals(11, roleInfo.length);
		assertEquals("weblogic.security.providers.authentication.ActiveDirectoryAuthenticatorMBean", roleInfo[0]);
		assertEquals("weblogic.security.providers.authentication.WindowsNTAuthenticatorMBean", roleInfo[10]);
		assertTrue(Arrays.asList(factory.getInterfaces()).containsAll(Arrays.asList(roleInfo)));
		assertEquals("1370056071000", factory.getRoleInfoImplementationFactoryTimestamp());
	}
}
