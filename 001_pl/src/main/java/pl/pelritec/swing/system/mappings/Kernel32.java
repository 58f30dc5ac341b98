package pl.pelritec.swing.system.mappings;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Mapowanie kernel32.dll; biblioteka ładowana przy pierwszym użyciu INSTANCE, więc tylko w systemie Windows.
 */
public interface Kernel32 extends Library {
	/**
	 * All calls go through one lock, so threads never call into kernel32 at the same time.
	 */
	Kernel32 INSTANCE = (Kernel32) Native.synchronizedLibrary((Library) Native.loadLibrary("kernel32", Kernel32.class));

	// DWORD WINAPI GetLastError(void);
	int GetLastError();
}
