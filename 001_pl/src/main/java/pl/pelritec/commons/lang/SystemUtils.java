/*
 * Opens a file or URL with the desktop's default application, using a different mechanism per OS:
 * rundll32 on Windows, the first launcher found with which on Linux, and com.apple.eio.FileManager
 * through reflection on macOS. Both launch methods follow this same shape, and any other OS gets
 * an unchecked exception. Messages for missing launchers come from a shared resource bundle. A
 * separate helper writes all system properties to the log in sorted order.
 */
package pl.pelritec.commons.lang;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa zawierająca pomocnicze metody systemowe m.in. służące do otwierania
 * plików w domyślnym edytorze i przeglądarce stron WWW.
 *  
 */
public class SystemUtils {

	private static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);

	/**
	 * Loaded during static initialization, so a missing bundle makes the whole class fail to
	 * initialize.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");
	
	/**
	 * Czy aplikacja jest uruchomiona jako applet przeglądarki
	 */
	public static boolean IS_APPLET = System.getProperty("browser") != null;
	
	/**
	 * Czy Java pochodzi od IBM
	 */
	public static boolean IS_JAVA_VENDOR_IBM = org.apache.commons.lang.SystemUtils.JAVA_VENDOR.equals("IBM Corporation");

	/**
	 * Otwiera podany plik w domyślnym edytorze.
	 * 
	 * @param file
	 *            plik do otwarcia
	 * @throws IOException
	 *             wyjątek w przypadku niepowodzenia
	 */
	public static void showFile(File file) throws IOException {
		showFile(file, false);
	}

	/**
	 * Otwiera podany plik w domyślnym edytorze.
	 * 
	 * @param file
	 *            plik do otwarcia
	 * @param waitForExit
	 *            czy czekać na zamknięcie edytora
	 * @throws IOException
	 *             wyjątek w przypadku niepowodzenia
	 */
	public static void showFile(File file, boolean waitForExit) throws IOException {
		// The array form of exec passes the absolute path as one argument even if it contains
		// spaces, and the shell opens it with its registered association.
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
			String[] commands = new String[] { "rundll32", "SHELL32.DLL,ShellExec_RunDLL", file.getAbsolutePath() };
			logger.debug("Wykonywanie polecenia: " + Arrays.toString(commands));
			Process process = Runtime.getRuntime().exec(commands);
			// waitFor tracks only the launched process; an interrupt is logged and the method then
			// returns normally.
			if (waitForExit) {
				try {
					process.waitFor();
				}
				catch (InterruptedException e) {
					logger.warn("", e);
				}
			}
		}
		else if (org.apache.commons.lang.SystemUtils.IS_OS_LINUX) {
			// Candidates are tried in order and the loop stops at the first one for which which
			// exits with 0, e.g. if xdg-open is absent but gnome-open exists, gnome-open is used.
			String viewers[] = { "xdg-open", "gnome-open", "kde-open", "konqueror" };
			String viewer = null;
			for (int i = 0; (i < viewers.length) && (viewer == null); i++) {
				// Any failure while probing a candidate, such as which itself being unavailable,
				// is ignored and counts as not found.
				try {
					if (Runtime.getRuntime().exec(new String[] { "which", viewers[i] }).waitFor() == 0)
						viewer = viewers[i];
				}
				catch (Exception e) {
				}
			}
			// When no candidate is found, an IOException with a localized message is thrown
			// instead of attempting a launch.
			if (viewer == null) {
				throw new IOException(bundle.getString("SystemUtils.couldNotFindViewer"));
			}
			logger.debug("Wykonywanie polecenia: " + viewer + " " + file.toString());
			Process process = Runtime.getRuntime().exec(new String[] { viewer, file.toString() });
			if (waitForExit) {
				try {
					process.waitFor();
				}
				catch (InterruptedException e) {
					logger.warn("", e);
				}
			}

		}
		else if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
			try {
				// Reflection keeps the Apple-only class out of compile-time dependencies; any
				// failure here is only logged, so on macOS this method does not throw.
				Class.forName("com.apple.eio.FileManager").getDeclaredMethod("openURL", new Class[] { String.class }).invoke(null, new Object[] { file.toURL().toString() });
			}
			catch (Exception e) {
				logger.error("Błąd podczas otwierania pliku " + file, e);
			}
		}
		else {
			// An unrecognized OS fails with an unchecked exception, not the declared IOException.
			throw new RuntimeException("Unsupported operation system: " + org.apache.commons.lang.SystemUtils.OS_NAME);
		}
	}

	/**
	 * Otwiera podany adres URL w domyślnej przeglądarce.
	 * 
	 * @param url
	 *            adres URL do otwarcia
	 * @throws IOException
	 *             wyjątek w przypadku niepowodzenia
	 */
	public static void launchBrowser(URL url) throws IOException {
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
			// Unlike showFile, this uses the single-string exec form, which splits the command on
			// whitespace.
			String command = "rundll32 url.dll,FileProtocolHandler \"" + url.toString() + "\"";
			Runtime.getRuntime().exec(command);
		}
		else if (org.apache.commons.lang.SystemUtils.IS_OS_LINUX) {
			// Same first-match probe with which as in showFile, over a list of browser names.
			String browsers[] = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
			String browser = null;
			for (int count = 0; count < browsers.length && browser == null; count++) {
				try {
					if (Runtime.getRuntime().exec(new String[] { "which", browsers[count] }).waitFor() == 0)
						browser = browsers[count];
				}
				catch (InterruptedException e) {
				}
			}
			if(browser == null)
			{
				throw new IOException(bundle.getString("SystemUtils.couldNotFindWebBrowser"));
			}
			// The browser process is not awaited; the method returns once it has been started.
			Runtime.getRuntime().exec(new String[] { browser, url.toString() });
		}
		else if (org.apache.commons.lang.SystemUtils.IS_OS_MAC) {
			try {
				Class.forName("com.apple.eio.FileManager").getDeclaredMethod("openURL", new Class[] { String.class }).invoke(null, new Object[] { url.toString() });
			}
			catch (Exception e) {
				logger.error("Błąd podczas otwierania strony " + url, e);
			}
		}
		else {
			throw new RuntimeException("Unsupported operation system: " + org.apache.commons.lang.SystemUtils.OS_NAME);
		}
	}

	/**
	 * Logs every system property as key=value, collected in a TreeSet so lines come out in string
	 * order and repeat identically across runs.
	 */
	public static void printSystemProperties() {
		logger.info("System properties:");
		Properties properties = System.getProperties();
		Enumeration<?> enumeration = properties.propertyNames();
		Set<String> sortedProps = new TreeSet<String>();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			String value = (String) properties.get(key);
			sortedProps.add(key + "=" + value);			
		}
		for (String temp: sortedProps) {
			logger.info(temp);
		}
	}

}
