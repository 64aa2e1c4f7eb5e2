/*
 * Builds one schema type system when the class is initialized, by loading the implementation class
 * reflectively and constructing it with this holder class as the argument, and exposes it as the
 * public static typeSystem.
 */
package talletix.system.s60A7E23A944C4BA20464D9F1116FB0CB;

import java.lang.reflect.Constructor;

import com.bea.xml.SchemaTypeSystem;

public class TypeSystemHolder
{
    
    private TypeSystemHolder() { }
    
    public static final SchemaTypeSystem typeSystem = loadTypeSystem();
    
    private static final SchemaTypeSystem loadTypeSystem()
    {
        String name = "com.bea.xbean.schema.SchemaTypeSystemImpl";
        try
        {
            // Passing the holder's own class loader makes the implementation class resolve from
            // the same loader as this class, not from whichever loader made the call.
            Class<?> clazz = Class.forName(name, true, TypeSystemHolder.typeSystemHolderClass().getClassLoader());
            @SuppressWarnings("unchecked")
            Constructor<? extends SchemaTypeSystem> constructor = (Constructor<? extends SchemaTypeSystem>)clazz.getConstructor(Class.class);
            return constructor.newInstance(TypeSystemHolder.typeSystemHolderClass());
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new RuntimeException("Cannot load com.bea.xbean.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", cnfe);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not instantiate SchemaTypeSystemImpl (" + e.toString() + "): is the version of xbean.jar correct?", e);
        }
    }

    static Class<?> classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Turns the checked exception into an unchecked error, so callers need no try block.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(cnfe));
        }
    }

    // Lazily resolved reference to this class, used for its class loader and as the constructor argument
    private static Class<?> typeSystemHolderClass;
    /**
     * First called while typeSystem is being initialized; the cached field has no initializer of
     * its own, so the value stored here is not reset to null afterwards.
     */
    static Class<?> typeSystemHolderClass()
    {
        if (typeSystemHolderClass == null)
            typeSystemHolderClass = classForName("talletix.system.s60A7E23A944C4BA20464D9F1116FB0CB.TypeSystemHolder");
        return typeSystemHolderClass;
    }
}
