/*
 * Holds a salt, two AlgorithmIDs and an iteration count, and converts them to and from a
 * four-element ASN.1 SEQUENCE in the order salt, owf, iterationCount, mac. The encoder and decoder
 * rely on that fixed order, so it must match on both sides.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class PBMParameter
  implements ASN1Type
{
  private OCTET_STRING salt;
  private AlgorithmID owf;
  private INTEGER iterationCount;
  private AlgorithmID mac;

  public PBMParameter()
  {
  }

  public PBMParameter(OCTET_STRING a_salt, AlgorithmID a_owf, INTEGER a_iterationCount, AlgorithmID a_mac)
  {
    this.salt = a_salt;
    this.owf = a_owf;
    this.iterationCount = a_iterationCount;
    this.mac = a_mac;
  }

  public PBMParameter(ASN1Object a_pBMParameter) throws CodingException {
    decode(a_pBMParameter);
  }
  public OCTET_STRING getSalt() {
    return this.salt; } 
  public AlgorithmID getOwf() { return this.owf; } 
  public INTEGER getIterationCount() { return this.iterationCount; } 
  public AlgorithmID getMac() { return this.mac; }

  /**
   * owf and mac are dereferenced here, so a null in either throws NullPointerException; all four
   * fields must be set before encoding.
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE pbsb = new SEQUENCE();
    pbsb.addComponent(this.salt);
    pbsb.addComponent(this.owf.toASN1Object());
    pbsb.addComponent(this.iterationCount);
    pbsb.addComponent(this.mac.toASN1Object());

    return pbsb;
  }

  /**
   * Reads by fixed index 0 to 3 with no count check, so the input must have at least four
   * elements, with an OCTET_STRING at index 0 and an INTEGER at index 2, or the casts throw
   * ClassCastException.
   */
  public void decode(ASN1Object a_pBMParameter) throws CodingException {
    this.salt = ((OCTET_STRING)a_pBMParameter.getComponentAt(0));
    this.owf = new AlgorithmID(a_pBMParameter.getComponentAt(1));
    this.iterationCount = ((INTEGER)a_pBMParameter.getComponentAt(2));
    this.mac = new AlgorithmID(a_pBMParameter.getComponentAt(3));
  }

  /**
   * Every getter result is dereferenced, so all four fields must be set before printing.
   */
  public String toString() {
    StringBuffer tempSalt = new StringBuffer("\nsalt: ");
    tempSalt.append(getSalt().toString());
    StringBuffer tempOwf = new StringBuffer("\nowf: ");
    tempOwf.append(getOwf().toString());
    StringBuffer tempIterationCount = new StringBuffer("\niterationCount: ");
    // Prints the number held by the INTEGER rather than the ASN.1 object's own text form.
    tempIterationCount.append(getIterationCount().getValue().toString());
    StringBuffer tempMac = new StringBuffer("\nmac: ");
    tempMac.append(getMac().toString());

    String toReturn = tempSalt.toString() + tempOwf.toString() + tempIterationCount.toString() + tempMac.toString();
    return toReturn;
  }
}
