// Stand-in for the crypto library's iaik.asn1.ObjectID: an OBJECT IDENTIFIER with a registered name; encoding via BouncyCastle.
package iaik.asn1;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class ObjectID extends ASN1Object {
  private static final Map<String, String[]> NAMES = new HashMap<String, String[]>();
  private String id;

  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "CMS data");
  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "PKCS#7 data");
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "CMS signedData");
  public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "CMS envelopedData");
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "CMS digestedData");
  public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "CMS encryptedData");
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "Receipt");
  public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "CMS authenticatedData");
  public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "TSTInfo");
  public static final ObjectID cms_authEnvelopedData = new ObjectID("1.2.840.113549.1.9.16.1.23", "CMS authEnvelopedData");
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress");
  public static final ObjectID unstructuredName = new ObjectID("1.2.840.113549.1.9.2", "unstructuredName");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "ContentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "MessageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "SigningTime");
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "Countersignature");
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");
  public static final ObjectID receiptRequest = new ObjectID("1.2.840.113549.1.9.16.2.1", "ReceiptRequest");
  public static final ObjectID securityLabel = new ObjectID("1.2.840.113549.1.9.16.2.2", "SecurityLabel");
  public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "MLExpansionHistory");
  public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "ContentHints");
  public static final ObjectID msgSigDigest = new ObjectID("1.2.840.113549.1.9.16.2.5", "MsgSigDigest");
  public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "ContentIdentifier");
  public static final ObjectID equivalentLabels = new ObjectID("1.2.840.113549.1.9.16.2.9", "EquivalentLabels");
  public static final ObjectID contentReference = new ObjectID("1.2.840.113549.1.9.16.2.10", "ContentReference");
  public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "SMIMEEncryptionKeyPreference");
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "SigningCertificate");
  public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "TimeStampToken");
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID surName = new ObjectID("2.5.4.4", "surName", "SN");
  public static final ObjectID serialNumber = new ObjectID("2.5.4.5", "serialNumber", "SERIALNUMBER");
  public static final ObjectID country = new ObjectID("2.5.4.6", "countryName", "C");
  public static final ObjectID locality = new ObjectID("2.5.4.7", "localityName", "L");
  public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "stateOrProvinceName", "ST");
  public static final ObjectID streetAddress = new ObjectID("2.5.4.9", "streetAddress", "STREET");
  public static final ObjectID organization = new ObjectID("2.5.4.10", "organizationName", "O");
  public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnitName", "OU");
  public static final ObjectID title = new ObjectID("2.5.4.12", "title", "T");
  public static final ObjectID postalAddress = new ObjectID("2.5.4.16", "postalAddress");
  public static final ObjectID givenName = new ObjectID("2.5.4.42", "givenName", "GN");
  public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1", "dateOfBirth");
  public static final ObjectID placeOfBirth = new ObjectID("1.3.6.1.5.5.7.9.2", "placeOfBirth");
  public static final ObjectID gender = new ObjectID("1.3.6.1.5.5.7.9.3", "gender");
  public static final ObjectID countryOfCitizenship = new ObjectID("1.3.6.1.5.5.7.9.4", "countryOfCitizenship");
  public static final ObjectID countryOfResidence = new ObjectID("1.3.6.1.5.5.7.9.5", "countryOfResidence");
  public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");
  public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");

  public ObjectID() { asnType = ASN.ObjectID; }
  public ObjectID(String id) { this(); this.id = id; }
  public ObjectID(String id, String name) { this(id, name, null); }
  public ObjectID(String id, String name, String shortName) {
    this(id);
    if (name != null) register(id, name, shortName);
  }

  public static synchronized void register(String id, String name, String shortName) {
    NAMES.put(id, new String[] { name, shortName });
  }
  private static synchronized String[] names(String id) { return NAMES.get(id); }

  public String getID() { return id; }
  public String getName() { String[] n = names(id); return n == null ? id : n[0]; }
  public String getShortName() { String[] n = names(id); return n == null || n[1] == null ? getName() : n[1]; }
  public String getNameAndID() { String[] n = names(id); return n == null ? id : n[0] + " (" + id + ")"; }
  public Object getValue() { return id; }
  public void setValue(Object v) { id = (String) v; }
  byte[] contents() throws IOException { return DerCoder.contentsOf(new DERObjectIdentifier(id)); }

  public boolean equals(Object o) { return o instanceof ObjectID && id.equals(((ObjectID) o).id); }
  public int hashCode() { return id.hashCode(); }
  public String toString() { String[] n = names(id); return n == null ? id : n[0]; }
}
