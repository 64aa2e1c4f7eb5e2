package weblogic.security.providers.authentication;

/**
 * Configuration of an authenticator whose login failures may carry their cause.
 */
public interface LoginExceptionPropagatorMBean {
	boolean getPropagateCauseForLoginException();
}
