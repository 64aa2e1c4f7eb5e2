/*
 * Maps security provider MBean interface class names to the names of their BeanInfo implementation
 * classes, and separately lists the interfaces that carry role information. Both tables are filled
 * once, in the static block, when the class loads. After that they are only read, through the
 * lookup methods of the shared instance that getInstance returns. getImplementationClassName looks
 * up one name, while getInterfaces and getInterfacesWithRoleInfo copy the whole key set or list
 * into new arrays. Every name in the role list is also a key in the map.
 */
package weblogic.management.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import weblogic.utils.codegen.ImplementationFactory;
import weblogic.utils.codegen.RoleInfoImplementationFactory;

public class CSSWLSECURITYPROVIDERSBeanInfoFactory implements RoleInfoImplementationFactory {
	
	/*
	 * Static Class Initialization
	 */
	 
	private static final Map interfaceMap = new HashMap(40);
	/**
	 * Sized for exactly the 11 names added below, so the list's backing array is never grown.
	 */
	private static final ArrayList roleInfoList = new ArrayList(11);
	/**
	 * The instance keeps no state of its own, so every call on it reads the same static tables.
	 * Class initialization finishes, static block included, before code outside the class can call
	 * getInstance, so callers always see the tables fully filled.
	 */
	private static final CSSWLSECURITYPROVIDERSBeanInfoFactory SINGLETON =
			new CSSWLSECURITYPROVIDERSBeanInfoFactory();

	// Static Initialization block
	static {
		// Each value is its key with ImplBeanInfo appended, for example
		// ...audit.DefaultAuditorMBean maps to ...audit.DefaultAuditorMBeanImplBeanInfo. Keys must
		// be fully qualified names, because lookups compare the whole string exactly. HashMap
		// rounds the requested capacity of 40 up to a table of 64 slots, with a resize threshold
		// of 48, so the 40 entries put here cause no rehash.
		interfaceMap.put("weblogic.security.providers.audit.DefaultAuditorMBean", "weblogic.security.providers.audit.DefaultAuditorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.ActiveDirectoryAuthenticatorMBean", "weblogic.security.providers.authentication.ActiveDirectoryAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.CustomDBMSAuthenticatorMBean", "weblogic.security.providers.authentication.CustomDBMSAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.DBMSAuthenticatorMBean", "weblogic.security.providers.authentication.DBMSAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.DefaultAuthenticatorMBean", "weblogic.security.providers.authentication.DefaultAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.DefaultIdentityAsserterMBean", "weblogic.security.providers.authentication.DefaultIdentityAsserterMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.IPlanetAuthenticatorMBean", "weblogic.security.providers.authentication.IPlanetAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.LDAPAuthenticatorMBean", "weblogic.security.providers.authentication.LDAPAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.LDAPX509IdentityAsserterMBean", "weblogic.security.providers.authentication.LDAPX509IdentityAsserterMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.LoginExceptionPropagatorMBean", "weblogic.security.providers.authentication.LoginExceptionPropagatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.NegotiateIdentityAsserterMBean", "weblogic.security.providers.authentication.NegotiateIdentityAsserterMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.NovellAuthenticatorMBean", "weblogic.security.providers.authentication.NovellAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.OpenLDAPAuthenticatorMBean", "weblogic.security.providers.authentication.OpenLDAPAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.OracleInternetDirectoryAuthenticatorMBean", "weblogic.security.providers.authentication.OracleInternetDirectoryAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.OracleVirtualDirectoryAuthenticatorMBean", "weblogic.security.providers.authentication.OracleVirtualDirectoryAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.ReadOnlySQLAuthenticatorMBean", "weblogic.security.providers.authentication.ReadOnlySQLAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.SQLAuthenticatorMBean", "weblogic.security.providers.authentication.SQLAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authentication.WindowsNTAuthenticatorMBean", "weblogic.security.providers.authentication.WindowsNTAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authorization.DefaultAdjudicatorMBean", "weblogic.security.providers.authorization.DefaultAdjudicatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authorization.DefaultAuthorizerMBean", "weblogic.security.providers.authorization.DefaultAuthorizerMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.authorization.DefaultRoleMapperMBean", "weblogic.security.providers.authorization.DefaultRoleMapperMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.credentials.DefaultCredentialMapperMBean", "weblogic.security.providers.credentials.DefaultCredentialMapperMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.credentials.PKICredentialMapperMBean", "weblogic.security.providers.credentials.PKICredentialMapperMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.pk.CertificateRegistryMBean", "weblogic.security.providers.pk.CertificateRegistryMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.pk.DefaultKeyStoreMBean", "weblogic.security.providers.pk.DefaultKeyStoreMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.pk.GroupCertRegManagerMBean", "weblogic.security.providers.pk.GroupCertRegManagerMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.pk.WebLogicCertPathProviderMBean", "weblogic.security.providers.pk.WebLogicCertPathProviderMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.realmadapter.RealmAdapterAdjudicatorMBean", "weblogic.security.providers.realmadapter.RealmAdapterAdjudicatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.realmadapter.RealmAdapterAuditorMBean", "weblogic.security.providers.realmadapter.RealmAdapterAuditorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.realmadapter.RealmAdapterAuthenticatorMBean", "weblogic.security.providers.realmadapter.RealmAdapterAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.realmadapter.RealmAdapterAuthorizerMBean", "weblogic.security.providers.realmadapter.RealmAdapterAuthorizerMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.SAMLAuthenticatorMBean", "weblogic.security.providers.saml.SAMLAuthenticatorMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.SAMLCredentialMapperMBean", "weblogic.security.providers.saml.SAMLCredentialMapperMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.SAMLCredentialMapperV2MBean", "weblogic.security.providers.saml.SAMLCredentialMapperV2MBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.SAMLIdentityAsserterMBean", "weblogic.security.providers.saml.SAMLIdentityAsserterMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.SAMLIdentityAsserterV2MBean", "weblogic.security.providers.saml.SAMLIdentityAsserterV2MBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.registry.SAMLAssertingPartyRegistryMBean", "weblogic.security.providers.saml.registry.SAMLAssertingPartyRegistryMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.registry.SAMLPartnerRegistryMBean", "weblogic.security.providers.saml.registry.SAMLPartnerRegistryMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.saml.registry.SAMLRelyingPartyRegistryMBean", "weblogic.security.providers.saml.registry.SAMLRelyingPartyRegistryMBeanImplBeanInfo");
		interfaceMap.put("weblogic.security.providers.utils.CertRegManagerMBean", "weblogic.security.providers.utils.CertRegManagerMBeanImplBeanInfo");


		// Only authentication providers are listed here. Their insertion order is kept in the
		// array that getInterfacesWithRoleInfo returns. Adding a name here without a matching map
		// entry above would break the rule that every role-info interface also has an
		// implementation class name.
		roleInfoList.add("weblogic.security.providers.authentication.ActiveDirectoryAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.DefaultAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.IPlanetAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.LDAPAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.NovellAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.OpenLDAPAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.OracleInternetDirectoryAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.OracleVirtualDirectoryAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.ReadOnlySQLAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.SQLAuthenticatorMBean");
		roleInfoList.add("weblogic.security.providers.authentication.WindowsNTAuthenticatorMBean");
	};
	
	/*
	 * Implementation of ImplementationFactory Interface
	 */
	
	public final static ImplementationFactory getInstance() {
		// Returns the same object on every call; the return type is the wider
		// ImplementationFactory, so callers that need the role-info methods must cast.
		return SINGLETON;
	}
	
	public String getImplementationClassName(String interfaceClassName) {
		// Returns null for any name that is not a key, including a null argument, which HashMap
		// accepts as a lookup key. Callers must check for null before loading the class.
		return ((String) interfaceMap.get(interfaceClassName));
	}

	public String[] getInterfaces() {
		// The array follows the HashMap's iteration order, not the order of the puts above, so
		// callers must not rely on its ordering. Each call builds a new array, so changing it
		// leaves the map untouched.
		Set interfaceSet = interfaceMap.keySet();
		return ((String[]) interfaceSet.toArray(new String[interfaceSet.size()]));
	}

	/*
	 * Implementation of the RoleInfoImplementationFactory Interface
	 */
	
	public String[] getInterfacesWithRoleInfo() {
		// Returns the 11 names in insertion order, in a new array on each call, so callers cannot
		// change the shared list through it.
		return ((String[]) roleInfoList.toArray(new String[roleInfoList.size()]));
	}

	public String getRoleInfoImplementationFactoryTimestamp() {
		// Returns a fixed string that does not depend on either table, so it stays the same when
		// entries are added or removed above.
		return "1370056071000";
	}
}
