// Stand-in for the host's identity asserter type.
package weblogic.security.spi;

public interface IdentityAsserter {
}
