// Stand-in for the host's configuration change listener.
package weblogic.descriptor;

public interface BeanUpdateListener {
	void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException;

	void activateUpdate(BeanUpdateEvent event);

	void rollbackUpdate(BeanUpdateEvent event);
}
