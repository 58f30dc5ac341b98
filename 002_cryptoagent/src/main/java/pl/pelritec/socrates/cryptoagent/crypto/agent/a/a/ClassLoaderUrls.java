/*
 * Returns the URLs that a class loader loads classes from. A URLClassLoader exposes them directly;
 * for the JDK built-in loaders and the JNLP loader, the method reads the private ucp field and
 * then that object's path list through sun.misc.Unsafe. Any other loader type, or any reflection
 * failure, yields an empty Optional.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.a.a;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

public class ClassLoaderUrls {

	private static final Logger log = LoggerFactory.getLogger(ClassLoaderUrls.class);

	/**
	 * classLoader must not be null: a null fails instanceof and then throws at getClass().
	 */
	public static Optional<URL[]> getUrls(final ClassLoader classLoader) {
		if (classLoader instanceof URLClassLoader) {
			return Optional.ofNullable(((URLClassLoader) classLoader).getURLs());
		} else if (classLoader.getClass().getName().startsWith("jdk.internal.loader.ClassLoaders$")) {
			try {
				// Unsafe is fetched from its private static field because Unsafe.getUnsafe refuses
				// callers outside the bootstrap loader.
				Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
				theUnsafeField.setAccessible(true);
				Unsafe theUnsafe = (Unsafe) theUnsafeField.get((Object)null);

				// The built-in loader declares "ucp" on its own class or inherits it, depending on
				// the runtime, while the JNLP loader always inherits it.
				Field ucpField;
				try {
					ucpField = classLoader.getClass().getDeclaredField("ucp");
				} catch (NoSuchFieldException e) {
					ucpField = classLoader.getClass().getSuperclass().getDeclaredField("ucp");
				}
				// Reading by field offset bypasses the access checks that setAccessible would meet
				// on JDK-internal classes.
				long ucpFieldOffset = theUnsafe.objectFieldOffset(ucpField);

				Object ucpObject = theUnsafe.getObject(classLoader, ucpFieldOffset);
				Field path_field = ucpField.getType().getDeclaredField("path");
				long path_offset = theUnsafe.objectFieldOffset(path_field);

				ArrayList<URL> path = (ArrayList<URL>) theUnsafe.getObject(ucpObject, path_offset);
				// The list is copied into a new array, so later classpath changes don't alter the
				// returned result.
				return Optional.of(path.toArray(new URL[path.size()]));
			} catch (Exception e) {
				log.error("", e);
				return Optional.empty();
			}
		} else if (classLoader.getClass().getName().startsWith("com.sun.jnlp.JNLPClassLoader")) {
			try {
				Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");
				theUnsafeField.setAccessible(true);
				Unsafe theUnsafe = (Unsafe) theUnsafeField.get((Object)null);

				// Here ucp is looked up on the superclass only.
				Field ucpField = classLoader.getClass().getSuperclass().getDeclaredField("ucp");
				long ucpFieldOffset = theUnsafe.objectFieldOffset(ucpField);

				Object ucpObject = theUnsafe.getObject(classLoader, ucpFieldOffset);
				Field path_field = ucpField.getType().getDeclaredField("path");
				long path_offset = theUnsafe.objectFieldOffset(path_field);

				ArrayList<URL> path = (ArrayList<URL>) theUnsafe.getObject(ucpObject, path_offset);
				return Optional.of(path.toArray(new URL[path.size()]));
			} catch (Exception e) {
				log.error("", e);
				return Optional.empty();
			}
		} else {
			return Optional.empty();
		}
	}
}
