package pl.pelritec.util;

/**
 * Ładowanie klas po nazwie.
 */
public class ClassUtils {

	/**
	 * Loads the class through the context class loader, falling back to this class's loader.
	 */
	public static Class<?> getClass(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// true runs the class's static initialisers while loading; the context loader may be null.
		return Class.forName(className, true, loader != null ? loader : ClassUtils.class.getClassLoader());
	}
}
