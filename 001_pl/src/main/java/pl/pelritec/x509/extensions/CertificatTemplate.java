package pl.pelritec.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

/* 
 * oid dla Microsoft Certificat Template™
 */
public class CertificatTemplate extends V3Extension {

    private BMPString certificatTemplate = new CTBMPString();

    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.20.2",
            "CertificatTemplate");

    /**
     * Tworzy obiekt CertificatTemplate z domyslna wartoscia "DomainController"
     */
    public CertificatTemplate() {
        // The inner setValue widens each ASCII byte to two bytes, so "DomainController" becomes 32
        // bytes.
        this.certificatTemplate.setValue("DomainController");

        // Every construction registers this class for the OID, so parsed extensions with it come
        // back as CertificatTemplate.
        X509Extensions.register(oid, CertificatTemplate.class);
    }

    public CertificatTemplate(String certTemplate) {
        // this() runs first, so the default value is built and the registration happens before the
        // field is replaced.
        this();
        // The CTBMPString(String) constructor is used here, so the overriding setValue has run
        // only for the default value.
        this.certificatTemplate = new CTBMPString(certTemplate);

    }

    public String toString() {
        return this.certificatTemplate.toString();
    }

    public ASN1Object toASN1Object() {
        return this.certificatTemplate;
    }

    public void init(ASN1Object asn1object) {
        // Throws ClassCastException if the parsed value is not a BMPString.
        this.certificatTemplate = (BMPString) asn1object;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    class CTBMPString extends BMPString {

        public CTBMPString() {
            super();
        }

        public CTBMPString(String string) {
            super(string);
        }

        /**
         * Sets the given value to the string.
         * 
         * @param value
         *            the value, which must be a string; each of its ASCII
         *            bytes is stored as a two-byte character.
         */
        public void setValue(Object value) {
            byte[] unicodeValue;

            byte[] val;
            val = Util.toASCIIBytes((String) value);
            unicodeValue = new byte[val.length * 2];

            int i;
            for (i = 0; i != val.length; i++) {
                // For a byte value the shift by 8 gives 0 for 0..127 and 0xFF for negative bytes,
                // so ASCII text gets a zero high byte: 'A' becomes 00 41.
                unicodeValue[2 * i] = (byte) (val[i] >> 8);
                unicodeValue[2 * i + 1] = (byte) val[i];
            }
            // Save in byte array
            this.value = unicodeValue;
        }
    }

}
