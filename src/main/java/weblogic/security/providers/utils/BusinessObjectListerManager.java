package weblogic.security.providers.utils;

/**
 * Registers listers over store objects in the one ListerManager registry.
 */
public class BusinessObjectListerManager extends ListerManager {
}
