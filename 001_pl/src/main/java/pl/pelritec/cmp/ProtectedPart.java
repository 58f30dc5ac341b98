/*
 * Pairs a PKIHeader with a PKIBody as the two-element SEQUENCE whose DER encoding PKIProtection
 * runs its MAC over. Encoding needs both parts, and decoding reads them by position.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/** 
 * ASN.1 Definition:
 * ProtectedPart ::= SEQUENCE {
 *           header             PKIHeader,
 *           body               PKIBody
 *      }
 */
public class ProtectedPart implements ASN1Type {

  private PKIHeader           header;
  private PKIBody             body;


  public ProtectedPart() {
  }


  public ProtectedPart(PKIHeader header, PKIBody body) {
    this.header = header;
    this.body = body;
  }


  public ProtectedPart(ASN1Object protectedPart) throws CodingException {
        decode(protectedPart);
  }


  public void setHeader(PKIHeader header) {
     this.header = header;
  }


  public PKIHeader getHeader() {
      return header;
  }


  public void setBody(PKIBody body) {
      this.body = body;
  }


  public PKIBody getBody() {
    return body;
  }


  /**
   * encode asn1 data - protected part object. 
   */
  public ASN1Object toASN1Object() throws CodingException {
     SEQUENCE sequence = new SEQUENCE();

     // Both parts are checked before anything is added, so a half-filled object never yields a
     // partial SEQUENCE.
     if (header==null || body==null)
        throw new CodingException("Header and body must be set.");

     sequence.addComponent(header.toASN1Object());
     sequence.addComponent(body.toASN1Object());

   return sequence;
  }


  /** 
   * decode from asn1 data - protected part object.
   */
  public void decode(ASN1Object protectedPart) throws CodingException {
     // Read by position, header at index 0 and body at index 1, with no type check before parsing.
     header = new PKIHeader(protectedPart.getComponentAt(0));
     body = new PKIBody(protectedPart.getComponentAt(1));
  }


  public String toString() {
    StringBuffer header = new StringBuffer("\nheader: ");
    // Both parts must be set, since each is dereferenced.
    header.append(getHeader().toString());
    StringBuffer body = new StringBuffer("\nbody: ");
    body.append(getBody().toString());
    String string = header.toString()+body.toString();


    return string;
  }


}
