/*
 * Builds a notice banner of 80-column lines on System.err when the constructor's guarded branch
 * runs, then checks expiry, which prints a second banner and throws RuntimeException once the
 * fixed date has passed. BaseProperties creates one instance in a static field, and main only
 * constructs an instance.
 */
package pl.pelritec.procertum;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Wyswietlenie ostrzezenia o wersji demonstracyjnej proCertum Java PKI API
 *
 *
 */
public class License {

    public License() {
        // Komunikat licencyjny jest wylaczony
        if (0 != 0) {
            // Each line is padded or centered to 80 characters with the repeat, center and
            // rightPad helpers so the frame lines up.
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.center("proCertum Java PKI API", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.rightPad(" Ta wersja proCertum Java PKI API jest licencjonowana do u\u017cytku edukacyjnego", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.rightPad(" i bada\u0144. Komercyjne wykorzystanie tego oprogramowania jest zabronione.", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.rightPad(" Wi\u0119cej informacji mo\u017cna uzyska\u0107 pod adresem e-mail: info@pki-vendor.example", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
            System.err.println(sb.toString());

            // The expiry check runs only after the banner has been printed.
            checkExpiration();
        }
    }

    /**
     * Weryfikacja waznosci licencji.
     */
    private void checkExpiration() {
        Calendar now = Calendar.getInstance();
        Calendar expirationDate = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays from the current clock, a moment
        // after now, so now is not after it on the expiry day itself and the check first fails the
        // following day.
        expirationDate.set(2014, Calendar.DECEMBER, 31);

        if (now.after(expirationDate)) {
            String msg = "!!! Licencja testowa proCertum Java PKI API wygas\u0142a !!!";

            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.center(msg, 80)).append(SystemUtils.LINE_SEPARATOR);
            sb.append(StringUtils.repeat("*", 80)).append(SystemUtils.LINE_SEPARATOR);
            System.err.println(sb);

            // The banner is printed before throwing, so the message shows even if the exception is
            // caught; the throw aborts the constructor.
            throw new RuntimeException(msg);
        }
    }

    /**
     * Uruchomienie licencji.
     * @param args brak parametrow.
     */
    public static void main(String[] args) {
        new License();
    }
}
