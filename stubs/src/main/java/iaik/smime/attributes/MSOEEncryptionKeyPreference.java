// Stand-in for the crypto library's iaik.smime.attributes.MSOEEncryptionKeyPreference: Microsoft Outlook's encryption-key-preference attribute (1.3.6.1.4.1.311.16.4), an IssuerAndSerialNumber.
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;

public class MSOEEncryptionKeyPreference extends AttributeValue {
  public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.16.4", "MSOEEncryptionKeyPreference");
  private IssuerAndSerialNumber issuerAndSerialNumber;

  public MSOEEncryptionKeyPreference() { }
  public MSOEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerialNumber) { this.issuerAndSerialNumber = issuerAndSerialNumber; }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() { return issuerAndSerialNumber; }
  public ObjectID getAttributeType() { return oid; }
  public boolean multipleAllowed() { return false; }
  public void decode(ASN1Object obj) throws CodingException { issuerAndSerialNumber = new IssuerAndSerialNumber(obj); }
  public ASN1Object toASN1Object() { return issuerAndSerialNumber.toASN1Object(); }
  public String toString() { return String.valueOf(issuerAndSerialNumber); }
}
