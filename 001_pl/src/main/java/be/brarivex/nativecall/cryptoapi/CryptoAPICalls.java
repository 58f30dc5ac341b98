/*
 * Java bindings to Windows CryptoAPI functions whose bodies live in the native library
 * "cryptoapi4java". The first successful constructor call loads that library and records it in a
 * static flag, so later instances return at once. The native methods are instance methods, so the
 * library is loaded before any of them can be reached. They pass handles and pointers as plain int
 * values: an int returned by one call, such as CryptAcquireContextW or CryptCreateHash, goes in as
 * the hProv or hHash argument of another. Every failure surfaces as a CryptoAPIException.
 */
package be.brarivex.nativecall.cryptoapi;

import be.brarivex.utils.NativeLoader;
import be.brarivex.utils.OperatingSystem;

public class CryptoAPICalls {

	/**
	 * Shared by all instances and set to true only after the library loads, so a failed load
	 * leaves it false and the next constructor tries again.
	 */
	private static boolean _initialized = false;

	public CryptoAPICalls() throws CryptoAPIException {
		// Once the library is loaded, this returns before the platform check runs again.
		if (_initialized)
			return;
		// The check runs before any load attempt, so no native load is tried on other systems.
		if (!OperatingSystem.isWindows()) {
			throw new CryptoAPIException("CryptoAPICalls only available on Windows.");
		}
		try {
			NativeLoader.loadLibrary("cryptoapi4java");
			// Set after loadLibrary returns, so an exception from the load never marks the library
			// as loaded.
			_initialized = true;
		} catch (Exception e) {
			// Any load failure is wrapped, and the original exception is kept as the cause.
			throw new CryptoAPIException(e);
		}
	} // CryptoAPICalls

	/**
	 * Calling any native method before its library is loaded fails at the JVM level with
	 * UnsatisfiedLinkError; the constructor rules this out because an instance exists only after a
	 * load.
	 */
	public native void CryptFindCertificateKeyProvInfo(int pCert, int dwFlags) throws CryptoAPIException;

	public native int CryptAcquireContextW(String szContainer, String szProvider, int dwProvType, int dwFlags)
			throws CryptoAPIException;

	public native void CryptReleaseContext(int phProv) throws CryptoAPIException;

	public native int CryptGetUserKey(int hProv, int dwKeySpec) throws CryptoAPIException;

	public native void CryptDestroyKey(int keyPtr) throws CryptoAPIException;

	public native byte[] CryptGetKeyParam(int hKey, int dwPath) throws CryptoAPIException;

	public native byte[] CryptDecrypt(int hKey, int hHash, boolean isFinal, int dwFlags, byte[] in)
			throws CryptoAPIException;

	/**
	 * Unlike CryptDecrypt, this takes an explicit inDataSize next to the input array.
	 */
	public native byte[] CryptEncrypt(int hKey, int hHash, boolean isFinal, int dwFlags, byte[] in, int inDataSize)
			throws CryptoAPIException;

	public native int CryptCreateHash(int hProv, int algId, int key) throws CryptoAPIException;

	public native void CryptDestroyHash(int phHash) throws CryptoAPIException;

	public native void CryptHashData(int hHash, byte[] data, int flags) throws CryptoAPIException;

	public native byte[] CryptSignHash(int hHash, int dwKeySpec, int flags) throws CryptoAPIException;

	public native byte[] CryptSetHashParam(int hHash, int dwParam, byte[] value) throws CryptoAPIException;

	public native byte[] CryptGetHashParam(int hHash, int dwParam) throws CryptoAPIException;

	public native void CertCloseStore(int phCertStore, int dwFlags) throws CryptoAPIException;

	public native int CertEnumCertificatesInStore(int hCertStore, int pPrevCertContext) throws CryptoAPIException;

	public native int CertDuplicateCertificateContext(int pCertContext) throws CryptoAPIException;

	/**
	 * Every argument is an int here, including the store provider, so each must already be a
	 * native value or address.
	 */
	public native int CertOpenStore(int lpszStoreProvider, int dwMsgAndCertEncodingType, int _hCryptProv, int dwFlags,
			int pvPara) throws CryptoAPIException;

	public native void CertFreeCertificateContext(int pCertContext) throws CryptoAPIException;

	public native String CertGetNameStringW(int pCertContext, int dwType, int dwFlags, int pvTypePara)
			throws CryptoAPIException;

	public native void CertVerifyRevocation(int dwEncodingType, int dwRevType, int rgvContext, int rgvEncoded,
			int fRevCheckingEnabled, int pCrlPara, int pCrlStatus) throws CryptoAPIException;

	/**
	 * Returns several ints at once as an array.
	 */
	public native int[] CryptAcquireCertificatePrivateKey(int pCert, int dwFlags) throws CryptoAPIException;

	public native byte[] CryptGetProvParam(int hProv, int dwParam, int dwFlags) throws CryptoAPIException;

	public native void CryptSetProvParam(int hProv, int dwParam, int pbData, int dwFlags) throws CryptoAPIException;

	public native byte[] CertGetCertificateContextProperty(int CertContext, int propId) throws CryptoAPIException;

	public native void CertFreeCertificateContextProperty() throws CryptoAPIException;

	public native int CryptRetrieveObjectByUrlW(String pszURL, String pszObjectOid, int dwRetrievalFlags,
			int dwTimeout, int ppvObject, int hAsyncRetrieve, int pCredentials) throws CryptoAPIException;

	public native String CertNameToStrW(int pLocalTime, int dwCertEncodingType, int dwStrType)
			throws CryptoAPIException;

	public native int CertGetCertificateChain(int hChainEngine, int pLocalTime, int hAdditionalStore,
			int pCertificateID, int flags, int pCurrentState) throws CryptoAPIException;

	public native void CertFreeCertificateChain(int pCertificateID) throws CryptoAPIException;

	public native byte[] CryptExportKey(int hKey, int hExpKey, int balobTyperidx, int dwFlags)
			throws CryptoAPIException;
}
