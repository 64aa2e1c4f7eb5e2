// Stand-in for the host's identity asserter type.
package weblogic.security.spi;

public interface IdentityAsserter {
	/** The callback handler that gives the asserted user's name to the authenticators' assertion login modules. */
	javax.security.auth.callback.CallbackHandler assertIdentity(String type, Object token) throws IdentityAssertionException;
}
