// Stand-in for the crypto library's iaik.cms.KeyIdentifier: a CMS key identifier (CHOICE types numbered as below).
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

public interface KeyIdentifier {
  int ISSUER_AND_SERIALNUMBER = 0;
  int SUBJECT_KEY_ID = 1;
  int RECIPIENT_KEY_ID = 2;
  int KEK_ID = 3;
  int ORIGINATOR_PUBLIC_KEY = 4;

  void decode(ASN1Object obj) throws CodingException;
  int getKeyIdType();
  String getKeyIdTypeName();
  ASN1Object toASN1Object() throws CodingException;
}
