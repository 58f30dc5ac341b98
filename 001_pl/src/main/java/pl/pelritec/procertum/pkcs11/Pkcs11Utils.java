package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.util.SystemUtils;

/**
 * Narzędzia do wyszukiwania sterowników PKCS#11.
 *
 */
public class Pkcs11Utils {

	private static final Logger log = LoggerFactory.getLogger(Pkcs11Utils.class);

	private static final String CRYPTO_CARD_SUITE_DIR = "CryptoTech" + File.separator + "CryptoCard";

	private Pkcs11Utils() {
	}

	/**
	 * Katalog instalacji pakietu CryptoCard Suite: najpierw w "Program Files (x86)", potem w
	 * "Program Files".
	 *
	 * @return katalog pakietu; gdy żaden nie istnieje, katalog w "Program Files (x86)"
	 */
	public static File getCryptoCardSuiteHome() {
		String x86 = System.getenv("ProgramFiles(x86)");
		String programFiles = System.getenv("ProgramFiles");
		// The fallbacks are used when the environment variable is not set.
		File x86Home = new File(x86 != null ? x86 : "c:\\Program Files (x86)", CRYPTO_CARD_SUITE_DIR);
		File home = new File(programFiles != null ? programFiles : "c:\\Program Files", CRYPTO_CARD_SUITE_DIR);
		// The plain Program Files directory is chosen only when the x86 directory is missing and
		// it exists.
		return !x86Home.isDirectory() && home.isDirectory() ? home : x86Home;
	}

	/**
	 * Pozostawia sterowniki, których pliki istnieją: podane jako ścieżka albo odnalezione po nazwie
	 * (w katalogu roboczym i na java.library.path).
	 *
	 * @param driverNames nazwy lub ścieżki sterowników
	 * @return ścieżki istniejących sterowników
	 */
	public static List<String> getOnlyExistingDrivers(List<String> driverNames) {
		List<String> result = new ArrayList<String>();
		for (String driver : driverNames) {
			// An existing file path is kept as given. Any other entry is looked up by name, and
			// missing drivers are dropped. Order and duplicates are kept.
			String path = new File(driver).isFile() ? driver : SystemUtils.findLibraryPathByName(driver);
			if (path != null) {
				result.add(path);
			} else {
				log.debug("Sterownik {} nie istnieje", driver);
			}
		}
		return result;
	}

	/**
	 * C_InitPIN w sesji SO: nadaje nowy PIN użytkownika. Wywoływane wprost w bibliotece sterownika,
	 * bo opakowanie PKCS#11 tej funkcji nie udostępnia.
	 */
	public static void initPIN(String driverPath, Session session, char[] newPin) throws PKCS11Exception {
		// The length passed is in bytes, not chars: a 2-char PIN "ąb" is 3 bytes in UTF-8.
		byte[] pin = new String(newPin).getBytes(StandardCharsets.UTF_8);
		call(driverPath, "C_InitPIN", new NativeLong(session.getSessionHandle()), pin, new NativeLong(pin.length));
	}

	/**
	 * C_SetPIN: zmienia PIN zalogowanego w sesji użytkownika (lub SO).
	 */
	public static void setPIN(String driverPath, Session session, char[] oldPin, char[] newPin) throws PKCS11Exception {
		byte[] oldBytes = new String(oldPin).getBytes(StandardCharsets.UTF_8);
		byte[] newBytes = new String(newPin).getBytes(StandardCharsets.UTF_8);
		// Both PINs are encoded the same way as in initPIN, so they match a PIN set there.
		call(driverPath, "C_SetPIN", new NativeLong(session.getSessionHandle()), oldBytes, new NativeLong(oldBytes.length), newBytes, new NativeLong(newBytes.length));
	}

	private static void call(String driverPath, String function, Object... args) throws PKCS11Exception {
		// The driver function is looked up by name and called with C argument order. Session
		// handles and lengths are passed as NativeLong.
		long rv = ((NativeLong) NativeLibrary.getInstance(driverPath).getFunction(function).invoke(NativeLong.class, args)).longValue();
		// In PKCS#11, 0 is CKR_OK. Any other return value is thrown with that code.
		if (rv != 0) {
			throw new PKCS11Exception(rv);
		}
	}
}
