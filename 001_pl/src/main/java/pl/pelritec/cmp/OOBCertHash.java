/*
 * Builds and parses an ASN.1 SEQUENCE that holds a hash value as a BIT STRING, optionally preceded
 * by a hash algorithm and a CertId. toASN1Object writes the optional parts as context-specific
 * tags 0 and 1 ahead of the hash. decode reads them back in that same order, so the two methods
 * must change together.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import pl.pelritec.crmf.CertId;

public class OOBCertHash
  implements ASN1Type
{
  private AlgorithmID hashAlg;
  private CertId certId;
  private BIT_STRING hashVal;

  public OOBCertHash()
  {
  }

  /**
   * Leaves hashAlg and certId null; set them with the setters before encoding if they are wanted.
   */
  public OOBCertHash(BIT_STRING a_hashVal)
  {
    this.hashVal = a_hashVal;
  }

  public OOBCertHash(ASN1Object a_oOBCertHash) throws CodingException {
    decode(a_oOBCertHash);
  }

  public void setHashAlg(AlgorithmID a_hashAlg) {
    this.hashAlg = a_hashAlg;
  }

  public void setCertId(CertId a_certId) {
    this.certId = a_certId;
  }

  public BIT_STRING getHashVal()
  {
    return this.hashVal;
  }

  public AlgorithmID getHashAlg()
  {
    return this.hashAlg;
  }

  public CertId getCertId()
  {
    return this.certId;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE ocsb = new SEQUENCE();

    if (this.hashAlg != null) {
      ocsb.addComponent(new CON_SPEC(0, this.hashAlg.toASN1Object()));
    }
    if (this.certId != null) {
      ocsb.addComponent(new CON_SPEC(1, this.certId.toASN1Object()));
    }
    ocsb.addComponent(this.hashVal);

    return ocsb;
  }

  /**
   * Reads the optional tags 0 and then 1 by position, advancing pos only on a match. Example: for
   * a SEQUENCE of [1] certId and a BIT STRING, index 0 fails the tag 0 test, then matches tag 1 so
   * pos becomes 1, and hashVal is read from index 1.
   */
  public void decode(ASN1Object a_oOBCertHash) throws CodingException {
    int pos = 0;
    int size = a_oOBCertHash.countComponents();

    if ((pos < size) && ((a_oOBCertHash.getComponentAt(pos) instanceof CON_SPEC))) {
      CON_SPEC temp = (CON_SPEC)a_oOBCertHash.getComponentAt(pos);
      if (temp.getAsnType().getTag() == 0) {
        this.hashAlg = new AlgorithmID((ASN1Object)temp.getValue());
        pos++;
      }
    }
    if ((pos < size) && ((a_oOBCertHash.getComponentAt(pos) instanceof CON_SPEC))) {
      CON_SPEC temp = (CON_SPEC)a_oOBCertHash.getComponentAt(pos);
      if (temp.getAsnType().getTag() == 1) {
        this.certId = new CertId((ASN1Object)temp.getValue());
        pos++;
      }
    }
    // Whatever sits at pos is cast to BIT_STRING, so any other type there ends decoding with a
    // ClassCastException.
    this.hashVal = ((BIT_STRING)a_oOBCertHash.getComponentAt(pos));
  }

  public String toString() {
    StringBuffer toReturn = new StringBuffer();
    StringBuffer tempHashAlg = new StringBuffer("\nhashAlg: ");

    // A failure while formatting an optional part is swallowed, leaving just its label.
    if (this.hashAlg != null)
      try {
        tempHashAlg.append(this.hashAlg.toString());
      }
      catch (Exception ex)
      {
      }
    StringBuffer tempCertId = new StringBuffer("\ncertId: ");

    if (this.certId != null) {
      try {
        tempCertId.append(this.certId.toString());
      }
      catch (Exception ex)
      {
      }
    }
    StringBuffer tempHashVal = new StringBuffer("\nhashVal: ");
    // hashVal is read without a null check, so it must be set before printing.
    tempHashVal.append(this.hashVal.toString());

    return tempHashAlg.toString() + tempCertId.toString() + tempHashVal.toString();
  }
}
