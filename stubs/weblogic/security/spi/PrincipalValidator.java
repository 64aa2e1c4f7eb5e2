// Stand-in for the host's principal validator type.
package weblogic.security.spi;

public interface PrincipalValidator {
}
