package pl.pelritec.swing.system.mappings;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

public interface NativeUtils extends Library {
	/**
	 * Native.synchronizedLibrary serialises every call through this shared instance, so callers on
	 * different threads never enter the native library at the same time.
	 */
	NativeUtils INSTANCE = (NativeUtils) Native.synchronizedLibrary((Library) Native.loadLibrary("NativeUtils", NativeUtils.class));

	// bool GetAppVersion(_In_ WCHAR* appName, _Inout_ BYTE* file_pack_version);
	boolean GetAppVersion(WString appName, byte[] file_pack_version);

	// int SendEmail(_In_ wchar_t* to, _In_ wchar_t* subject, _Inout_ wchar_t**
	// attachments, _In_ int attachments_len)
	int SendEmail(WString to, WString subject, WString[] attachments, int attachments_len);

}
