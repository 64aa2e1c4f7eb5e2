// Stand-in for the services the host hands a provider at initialization.
package weblogic.security.spi;

public interface SecurityServices {
}
