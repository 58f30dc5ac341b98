package pl.pelritec.procertum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extended key usage extension. The ExtendedKeyUsage extension indicates one
 * or more purposes for which the certified public key may be used, in addition
 * to or in place of the basic purposes indicated in the key usage extension.
 *
 *
 */
public class ExtendedKeyUsage extends iaik.x509.extensions.ExtendedKeyUsage {

    /**
     * OID dla logowania na karte inteligentna.
     */
    public static final iaik.asn1.ObjectID smartCardLogon = new iaik.asn1.ObjectID(
            "1.3.6.1.4.1.311.20.2.2", "Logowanie karty inteligentnej");

    /**
     * Creates a new ExtendedKeyUsage with no OIDs within.
     */
    public ExtendedKeyUsage() {
    }
    /**
     * Creates a new ExtendedKeyUsage with exactly one OID within.
     * @param usage one OID within the extended key usages.
     */
    public ExtendedKeyUsage(iaik.asn1.ObjectID usage) {
        super(usage);
    }

    /**
     * Creates a new ExtendedKeyUsage containing the given OIDs.
     * @param usages the ObjectIDs of an ExtendedKeyUsage
     */
    public ExtendedKeyUsage(iaik.asn1.ObjectID[] usages) {
        super(usages);
    }

    /**
     * Each string must be dotted OID notation, because it is turned into an ObjectID before its
     * name is looked up in the default locale.
     */
    public static String[] getDescriptions(String[] usages) {
        List descriptions = new ArrayList();
        for (int i = 0; i < usages.length; i++) {
            descriptions.add(ObjectID.getFriendlyName(new iaik.asn1.ObjectID(usages[i])));
        }
        return (String[]) descriptions.toArray(new String[descriptions.size()]);
    }

    /**
     * Generuje opisy uprawnien przemawiajace do czlowieka
     * @param usages identyfikatory uprawnien
     * @return opisy uprawnien
     */
    public static String[] getDescriptions(iaik.asn1.ObjectID[] usages) {
        return getDescriptions(usages, Locale.getDefault());
    }

    /**
     * Generuje opisy uprawnien w danym jezyku
     * @param usages identyfikatory uprawnien
     * @param locale jezyk opisow; null oznacza domyslny
     * @return opisy uprawnien
     */
    public static String[] getDescriptions(iaik.asn1.ObjectID[] usages, Locale locale) {
        // A null locale means the JVM default locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        List descriptions = new ArrayList();
        for (int i = 0; i < usages.length; i++) {
            descriptions.add(ObjectID.getFriendlyName(usages[i], locale));
        }
        return (String[]) descriptions.toArray(new String[descriptions.size()]);
    }
}
