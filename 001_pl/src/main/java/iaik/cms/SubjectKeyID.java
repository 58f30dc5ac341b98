/*
 * Holds a certificate's subject key identifier bytes and matches them against other identifiers or
 * certificates. The bytes come from a constructor argument, from decode reading an ASN.1 value, or
 * from the SubjectKeyIdentifier extension of a certificate. toASN1Object wraps them as an OCTET
 * STRING. equals accepts this type or the extension object itself, and identifiesCert reads the
 * extension from a candidate certificate and compares bytes.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Certificate identifier based on the subject key identifier of a certificate.
 */


public class SubjectKeyID
implements CertificateIdentifier
{

  /**
   * Constants for debug output.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * The byte-array constructor and the getter pass this array through without copying; it stays
   * null after the no-argument constructor until decode is called.
   */
  private byte[] keyIdentifier;

  public SubjectKeyID(){}

  public SubjectKeyID(ASN1Object subjKeyID) throws CodingException {
    decode(subjKeyID);
  }

  public SubjectKeyID(X509Certificate cert) throws X509ExtensionException {
    setFromCertificate(cert);
  }

  public SubjectKeyID(byte[] subjKeyID){
    keyIdentifier = subjKeyID;
  }

  public void decode(ASN1Object o) throws CodingException{

    // The cast requires the object's value to be a byte array; any other value type fails with
    // ClassCastException.
    keyIdentifier = (byte[])o.getValue();

  }

  public boolean equals(Object o){

    if(this == o){
      return true;
    }

    byte[] toCompare = null;

    if( o instanceof SubjectKeyID ){
      toCompare = ((SubjectKeyID)o).getKeyIdentifier();
    } else if( o instanceof SubjectKeyIdentifier ){
      toCompare = ((SubjectKeyIdentifier)o).get();
    } else {

      return false;

    }

    // equality is indicated here if keyIDs are equal or both are null
    if(keyIdentifier == null || toCompare == null){
      return keyIdentifier == null && toCompare == null;
    } else {
      return CryptoUtils.equalsBlock(keyIdentifier, toCompare);
    }

  }

  public int getKeyIdType(){
    return 1;
  }

  public String getKeyIdTypeName(){
    return "SubjectKeyIdentifier";
  }

  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  private byte[] extractKeyIdentifier(X509Certificate cert) throws X509ExtensionException{

    SubjectKeyIdentifier subjKeyID = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
    // A certificate lacking the extension fails here, so the certificate constructor throws
    // instead of leaving a null identifier.
    if(subjKeyID == null){
      throw new X509ExtensionException(
          "No SubjectKeyIdentifier extension included in given cert!");
    }
    return subjKeyID.get();
  }

  public int hashCode(){
    // Derived from the same bytes that equals compares.
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Returns true if this identifier identifies the given certificate, else false.
   */
  public boolean identifiesCert(X509Certificate cert){
    try{
      byte[] keyID = extractKeyIdentifier(cert);
      // An instance with a null identifier never identifies any certificate.
      if (keyIdentifier != null && keyID != null){
        return (CryptoUtils.equalsBlock(keyIdentifier, keyID));
      }
    }catch (X509ExtensionException ex){
      // certificate without usable extension is not identified
    }
    return false;
  }

  private void setFromCertificate(X509Certificate cert)
  throws X509ExtensionException, IllegalArgumentException{

    keyIdentifier = extractKeyIdentifier(cert);
  }

  public ASN1Object toASN1Object(){
    ASN1Object keyID = null;
    try{
      // If creation fails, the caller receives null instead of an exception.
      keyID = ASN.create(ASN.OCTET_STRING, keyIdentifier);
    }catch( InstantiationException ex ){
      // null is returned
    }
    return keyID;
  }

  public String toString(){
    return Util.toString(keyIdentifier);
  }



}
