package pl.pelritec.util;

import java.lang.reflect.Field;

/**
 * Zapis pól obiektów przez refleksję.
 */
public class FieldUtils {

	/**
	 * Writes the named field, searched in the object's class and its superclasses; with forceAccess
	 * non-public fields are written too.
	 */
	public static void writeField(Object target, String fieldName, Object value, boolean forceAccess) throws IllegalAccessException {
		// Stops at the first class declaring the name, so a subclass field hides a same-named
		// superclass field.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				if (forceAccess) {
					field.setAccessible(true);
				}
				// Without forceAccess, a non-public field throws IllegalAccessException here
				// instead of the search going on upward.
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("Nie znaleziono pola " + fieldName + " w " + target.getClass());
	}
}
