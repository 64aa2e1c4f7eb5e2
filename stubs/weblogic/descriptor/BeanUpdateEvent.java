// Stand-in for the host's configuration change event: the changed bean and its changed properties.
package weblogic.descriptor;

/**
 * isDynamic always gives true in this stub; the host's answer varies by property.
 */
public class BeanUpdateEvent {
	private final Object sourceBean;
	private final PropertyUpdate[] updates;

	public BeanUpdateEvent(Object sourceBean, PropertyUpdate[] updates) {
		this.sourceBean = sourceBean;
		this.updates = updates;
	}

	public Object getSourceBean() {
		return sourceBean;
	}

	public PropertyUpdate[] getUpdateList() {
		return updates;
	}

	public static class PropertyUpdate {
		private final String propertyName;

		public PropertyUpdate(String propertyName) {
			this.propertyName = propertyName;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public boolean isDynamic() {
			return true;
		}
	}
}
