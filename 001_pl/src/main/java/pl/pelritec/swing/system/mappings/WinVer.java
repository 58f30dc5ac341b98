package pl.pelritec.swing.system.mappings;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;

/**
 * Declares ANSI entry points only, so file names and sub-block paths are passed as single-byte
 * strings in the platform code page.
 */
@Deprecated
public interface WinVer extends Library {
	/*
	 * DWORD WINAPI GetFileVersionInfoSizeA( _In_ LPCSTR lptstrFilename, 
	 * _Inout_opt_ LPDWORD lpdwHandle );
	 */
	public int GetFileVersionInfoSizeA(String filename, Pointer handle);
	
    /*
     * BOOL WINAPI GetFileVersionInfo( _In_ LPCSTR lptstrFilename, 
     * _Reserved_ DWORD dwHandle, _In_ DWORD dwLen, _Out_       LPVOID lpData );
     */
    public boolean GetFileVersionInfoA(String filename, int zero, int size, Buffer readInfoBytes);

    /*
     * BOOL WINAPI VerQueryValue( _In_  LPCVOID pBlock, 
     * _In_  LPCSTR lpSubBlock, _Out_ LPVOID *lplpBuffer, _Out_ PUINT puLen );
     */
    public boolean VerQueryValueA(Buffer readInfoBytes,
            String path, PointerByReference buffer, IntByReference len);
}
