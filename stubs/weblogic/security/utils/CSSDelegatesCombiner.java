// Stand-in for the host's registry of account delegates, by provider configuration and caller kind.
package weblogic.security.utils;

import java.util.HashMap;
import java.util.Map;

import weblogic.management.security.ProviderMBean;

public class CSSDelegatesCombiner {
	private static final CSSDelegatesCombiner INSTANCE = new CSSDelegatesCombiner();
	private final Map<ProviderMBean, Map<LdapAccountDelegate.AtnDelegateCaller, LdapAccountDelegate>> delegates =
			new HashMap<ProviderMBean, Map<LdapAccountDelegate.AtnDelegateCaller, LdapAccountDelegate>>();

	public static CSSDelegatesCombiner getInstance() {
		return INSTANCE;
	}

	public synchronized void putDelegate(ProviderMBean mbean, LdapAccountDelegate delegate,
			LdapAccountDelegate.AtnDelegateCaller caller) {
		Map<LdapAccountDelegate.AtnDelegateCaller, LdapAccountDelegate> byCaller = delegates.get(mbean);
		if (byCaller == null) {
			byCaller = new HashMap<LdapAccountDelegate.AtnDelegateCaller, LdapAccountDelegate>();
			delegates.put(mbean, byCaller);
		}
		byCaller.put(caller, delegate);
	}

	public synchronized void delDelegate(ProviderMBean mbean, LdapAccountDelegate.AtnDelegateCaller caller) {
		Map<LdapAccountDelegate.AtnDelegateCaller, LdapAccountDelegate> byCaller = delegates.get(mbean);
		if (byCaller == null) return;
		byCaller.remove(caller);
		if (byCaller.isEmpty()) delegates.remove(mbean);
	}

	/** The delegate registered for the provider by the caller kind, or null. */
	public synchronized LdapAccountDelegate getDelegate(ProviderMBean mbean, LdapAccountDelegate.AtnDelegateCaller caller) {
		Map<LdapAccountDelegate.AtnDelegateCaller, LdapAccountDelegate> byCaller = delegates.get(mbean);
		return byCaller == null ? null : byCaller.get(caller);
	}
}
