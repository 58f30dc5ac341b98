/*
 * On IBM Java runtimes, defines a class from embedded Base64 bytecode directly in the system class
 * loader under the name org.apache.xerces.impl.Version, reaching non-public ClassLoader methods
 * through reflection. installAllFixes is the entry point and runs just this step; on other vendors
 * nothing happens. It has to run before that loader has loaded a class of that name, because a
 * second definition in the same loader fails with LinkageError, which reflection wraps and this
 * code rethrows as RuntimeException.
 */
package pl.pelritec.commons.lang;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.Base64;

public class VMRuntime {

	private static final Logger logger = LoggerFactory.getLogger(VMRuntime.class);	
	
	/**
	 * Base64 text whose decoded bytes are passed unchanged to defineClass as the class file.
	 */
	private static String replacementClassData =
		"yv66vgAAADEAFAcAAgEAHm9yZy9hcGFjaGUveGVyY2VzL2ltcGwvVmVyc2lvbgcABAEAEGphdmEvbGFuZy9P" +
		"YmplY3QBAAY8aW5pdD4BAAMoKVYBAARDb2RlCgADAAkMAAUABgEAD0xpbmVOdW1iZXJUYWJsZQEAEkxvY2Fs" +
		"VmFyaWFibGVUYWJsZQEABHRoaXMBACBMb3JnL2FwYWNoZS94ZXJjZXMvaW1wbC9WZXJzaW9uOwEACmdldFZl" +
		"cnNpb24BABQoKUxqYXZhL2xhbmcvU3RyaW5nOwgAEQEADlhlcmNlcy1KIDIuNy4wAQAKU291cmNlRmlsZQEA" +
		"DFZlcnNpb24uamF2YQAhAAEAAwAAAAAAAgABAAUABgABAAcAAAAvAAEAAQAAAAUqtwAIsQAAAAIACgAAAAYA" +
		"AQAAAAYACwAAAAwAAQAAAAUADAANAAAACQAOAA8AAQAHAAAAIwABAAAAAAADEhCwAAAAAgAKAAAABgABAAAA" +
		"DwALAAAAAgAAAAEAEgAAAAIAEw==";
	
	/**
	 * Na maszynie wirtualnej IBM podmienia w systemowym class loaderze klasę
	 * org.apache.xerces.impl.Version na wersję zapisaną w kodzie bajtowym
	 * powyżej.
	 */
	@SuppressWarnings("unchecked")
	public static void fixIBMRuntimeForIAIK() throws RuntimeException {
		if(SystemUtils.IS_JAVA_VENDOR_IBM) {
			try {
				logger.debug("Pobieranie SystemClassLoader'a");
				ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
				if(systemClassLoader == null){
					throw new RuntimeException("systemClassLoader is null");
				}
				
				logger.debug("Pobieranie klasy ClassLoader");
				// Walks exactly three superclasses up from the loader's concrete class to reach
				// the class that declares the methods used below; a shorter chain yields null or a
				// NullPointerException, both ending in the RuntimeException below.
				Class classLoaderClass = systemClassLoader.getClass().getSuperclass().getSuperclass().getSuperclass();

				if(classLoaderClass == null){
					throw new RuntimeException("classLoaderClass is null");
				}

				logger.debug("Pobieranie metody ClassLoader.getDefaultProtectionDomain()");
				Method getDefaultProtectionDomain =  classLoaderClass.getDeclaredMethod("getDefaultProtectionDomain", (Class[]) null);
				
				// Needed because the method is not public; the returned domain is reused so the
				// new class shares the loader's default protection domain.
				getDefaultProtectionDomain.setAccessible(true);
				
				logger.debug("Pobieranie obiektu ProtectionDomain");					
				ProtectionDomain protectionDomain = (ProtectionDomain) getDefaultProtectionDomain.invoke(systemClassLoader, (Object[]) null);
				
				if(protectionDomain == null){
					throw new RuntimeException("protectionDomain is null");
				}
				
				logger.debug("Pobieranie metody defineClass");
				// The ByteBuffer overload is looked up, which is why the decoded bytes are wrapped
				// rather than passed as an array.
				Method defineClassMethod = classLoaderClass.getDeclaredMethod("defineClass", new Class[] {
						String.class, ByteBuffer.class, ProtectionDomain.class});

				if(defineClassMethod == null){
					throw new RuntimeException("defineClassMethod is null");
				}

				defineClassMethod.setAccessible(true);
				
				ByteBuffer classBytes = ByteBuffer.wrap(Base64.decode(replacementClassData));

				logger.debug("Podmienianie klasy org.apache.xerces.impl.Version");
				defineClassMethod.invoke(systemClassLoader, new Object[] {
						"org.apache.xerces.impl.Version", classBytes,
						protectionDomain });

			} catch (Exception ex){
				// Every failure, including reflective lookup errors, is rethrown unchecked with
				// the original exception as cause.
				throw new RuntimeException("Nie udało się zamienić implementacji klasy org.apache.xerces.impl.Version", ex);
			}
		}
	}
	
	public static void installAllFixes(){
		fixIBMRuntimeForIAIK();
	}
	
}
