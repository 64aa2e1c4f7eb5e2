// Stand-in for the host's refusal of a configuration change.
package weblogic.descriptor;

public class BeanUpdateRejectedException extends Exception {
	public BeanUpdateRejectedException(String msg) {
		super(msg);
	}
}
