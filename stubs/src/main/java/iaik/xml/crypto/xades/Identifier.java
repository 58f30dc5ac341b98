// Stand-in for the crypto library's XAdES Identifier type (iaik.xml.crypto.xades): a URI or OID and its qualifier.
package iaik.xml.crypto.xades;

public interface Identifier {
    String getURI();

    Qualifier getQualifier();

    /** The Qualifier attribute of an OID written as a URI or URN. */
    enum Qualifier {
        OID_AS_URI("OIDAsURI"), OID_AS_URN("OIDAsURN");

        private final String value;

        Qualifier(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }

        public static Qualifier of(String value) {
            for (Qualifier q : values()) {
                if (q.value.equals(value)) {
                    return q;
                }
            }
            return null;
        }
    }
}
