package pl.pelritec.swing.system;

import com.sun.jna.Native;
import com.sun.jna.WString;

import pl.pelritec.swing.system.mappings.Kernel32;
import pl.pelritec.swing.system.mappings.NativeUtils;

public class VersionChecker {

	/**
	 * Moduł pobierający wersję DLL.
	 * Zwraca obiekt DLLVersion. Jeżeli nie udało się pobrać numeru wersji biblioteki,
	 * metoda isOK() zwróci false. Jeżeli plik nie istnieje w systemie, 
	 * method getError() zwróci wartość 2.
	 * 
	 * @param dllName nazwa biblioteki DLL
	 * @return wersja biblioteki lub obiekt z kodem błędu
	 */
	public static DLLVersion getVersion(String dllName){
		// Serialises the native version lookup across all threads so GetLastError is read right
		// after this thread's own failed call.
		synchronized (DLLVersion.class) {
			// The native call writes a null-terminated version string into this 64-byte buffer.
			byte cb[]=new byte[64];
			DLLVersion version=null;
			if (NativeUtils.INSTANCE.GetAppVersion(new WString(dllName), cb)){
				// Throws IllegalArgumentException if the returned text does not have exactly four
				// dot-separated parts.
				version = new DLLVersion(Native.toString(cb)); 
				version.setOk(true);
			}
			else {
				version = new DLLVersion();
				version.setOk(false);		
				// Must come straight after the failed native call, before anything else can
				// overwrite the last error code.
				version.setError(Kernel32.INSTANCE.GetLastError());
			}
			return version;
		}
	}
}
