package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The RevocationInfoChoices class is used to manage a vector of
 * RevocationInfoChoice objects. This objects represent a set of CRLs (or other
 * means of revocation status information).
 *
 * @see       RevocationInfoChoice
 * @see       OCSPRevocationInfo
 */
public class RevocationInfoChoices {

  /**
   * Debug flag.
   */
  private static boolean debugMode = false;


  /**
   * This container holds RevocationInfoChoice objects.
   */
  private Vector choices;


  /**
   * Activate debug mode if enabled.
   */
  static {
    // Debug output is on only when both the global CMS debug switch and this class's own flag are
    // true; with the local flag false this stays false regardless of the global setting.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /**
   * Create a new empty instance.
   */
  public RevocationInfoChoices() {
    choices = new Vector();
  }


  /**
   * Initializes an instance with data from an <code>InputStream</code>.
   *
   * @param in  the InputStream to parse.
   * @exception CMSParsingException  if the ASN.1 byte stream is not a valid
   *                                 RevocationInfoChoices type.
   * @exception IOException  if an error occurs while reading from the
   *                         InputStream.
   */
  public RevocationInfoChoices(InputStream in) throws CMSParsingException,
    IOException {

    // The empty vector must exist before decoding, because decoding appends every parsed choice to
    // it.
    this();
    decode(in);
  }


  /**
   * Initializes an instance with data from an <code>InputStream</code>.
   *
   * @param in  the InputStream to parse.
   * @exception CMSParsingException  if the ASN.1 byte stream is not a valid
   *                                 RevocationInfoChoices type.
   * @exception IOException  if an error occurs while reading from the
   *                         InputStream.
   */
  RevocationInfoChoices(InputStream in, boolean isImplicit) throws
    CMSParsingException, IOException {

    this();
    // Tagging mode is passed to each RevocationInfoChoice; the public stream constructor always
    // uses false.
    decodeChoices(in, isImplicit);
  }


  /**
   * Add a CRL to this CRLs.
   *
   * @param revocationInfo the CRL to be added.
   */
  public void addRevocationInfo(CRL revocationInfo) {

      // The CRL is wrapped in a RevocationInfoChoice so the container holds a single element type
      // that encoding and the type queries can rely on.
      RevocationInfoChoice revInfoChoice = new RevocationInfoChoice(revocationInfo);
      choices.addElement(revInfoChoice);
  }


  /**
   * Add a <code>RevocationInfoChoice</code> to this CRLs.
   *
   * @param revocationInfoChoice the revocation info choice object to add.
   */
  public void addRevocationInfoChoice(RevocationInfoChoice revocationInfoChoice) {
      // No null or duplicate check here, so a null choice added directly would later fail in the
      // type queries and in encoding.
      choices.addElement(revocationInfoChoice);
  }


  /**
   * Add the <code>RevocationInfoChoice[]</code> to this CRLs.
   * <code>null</code> entries in the supplied array are ignored.
   *
   * @param revocationInfoChoices an array with revocation info choice objects to add.
   */
  public void addRevocationInfoChoices(RevocationInfoChoice[] revocationInfoChoices) {

    RevocationInfoChoice ric;
    // A null array throws NullPointerException; only null entries inside the array are skipped.
    for (int i = 0; i < revocationInfoChoices.length; i++) {
      ric = revocationInfoChoices[i];
      if (ric != null) {
        addRevocationInfoChoice(ric);
      }
    }
  }


  /**
   * Add the <code>CRL[]</code> to this CRLs.
   * <code>null</code> entries in the supplied array are ignored.
   *
   * @param revocationInfos an array with revocation info objects to add.
   */
  public void addRevocationInfos(CRL[] revocationInfos) {

    CRL crl;
    // A null array throws NullPointerException; only null entries are skipped.
    for (int i = 0; i < revocationInfos.length; i++) {
      crl = revocationInfos[i];
      if (crl != null) {
        addRevocationInfo(crl);
      }
    }
  }


  /**
   * This method checks whether this contains any OCSPRevocationInfos.
   *
   * @return true if this contiains at least one OCSPRevocationInfo object,
   *   false otherwise.
   */
  public boolean containsOCSPRevocationInfos() throws CMSParsingException {

    // Choices of type 0 are never decoded here; only type 1 entries are inspected, and getCRL may
    // throw while decoding their content.
    Enumeration elements = choices.elements();
    RevocationInfoChoice ric;
    
    while(elements.hasMoreElements()) {
      ric = (RevocationInfoChoice)elements.nextElement();
      // type 1: other revocation info format
      if(ric.getType() == 1) {
        // A type 1 entry can hold an other format that is not OCSP, so the type check alone is not
        // enough.
        if(ric.getCRL() instanceof OCSPRevocationInfo) {
          return true;
        }
      }
    }
    
    return false;
  }


  /**
   * This method checks whether this contains OtherRevocationInfos.
   *
   * @return true if this contiains at least one OtherRevocationInfo object,
   *   false otherwise.
   */
  public boolean containsOtherRevocationInfos() {
    // Unlike containsOCSPRevocationInfos, this checks only the type number and never decodes any
    // entry.
    Enumeration elements = choices.elements();
    while(elements.hasMoreElements()) {
      // type 1: other revocation info format
      if(((RevocationInfoChoice)elements.nextElement()).getType() == 1) {
        return true;
      }
    }
    return false;
  }


  /**
   * This method checks whether this contains X.509 CRLs.
   *
   * @return true if this contiains at least one X509CRL object,
   *   false otherwise.
   */
  public boolean containsX509CRLs() {
    // Type 0 marks an X.509 CRL; the entry is not decoded.
    Enumeration elements = choices.elements();
    while(elements.hasMoreElements()) {
      // type 0: X.509 CRL
      if(((RevocationInfoChoice)elements.nextElement()).getType() == 0) {
        return true;
      }
    }
    return false;
  }


  /**
   * Counts the contained RevocationInfoChoices of the other revocation
   * info type.
   */
  private int countOtherRevocationInfos() {
    // Used only by toString; counts type 1 entries without decoding them.
    int count = 0;
    Enumeration elements = choices.elements();
    while(elements.hasMoreElements()) {
      if(((RevocationInfoChoice)elements.nextElement()).getType() == 1) {
          count++;
      }
    }
    return count;
  }


  /**
   * Decode the CRLs from an <code>InputStream</code>.
   *
   * @param in  the InputStream to read from.
   * @exception IOException  if an error occurs while reading from the
   *                         InputStream.
   * @exception CMSParsingException  if the ASN.1 byte stream is not a valid
   *                                 CRLs type.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    // The public entry point always decodes without implicit tagging.
    decodeChoices(in, false);
  }


  /**
   * Decode the CRLs from an <code>InputStream</code>.
   *
   * @param in  the InputStream to read from.
   * @exception IOException  if an error occurs while reading from the
   *                         InputStream.
   * @exception CMSParsingException  if the ASN.1 byte stream is not a valid
   *                                 CRLs type.
   */
  void decodeChoices(InputStream in, boolean isImplicit) throws IOException,
    CMSParsingException {
    // Make sure it's a DerInputStream
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    // The cast is valid because any other stream was wrapped just above.
    DerInputStream derIn = (DerInputStream) in;
    
    // readSet returns a stream limited to the SET contents, so the loop below ends at the end of
    // the SET and not at the end of the outer input.
    derIn = derIn.readSet();

    RevocationInfoChoice ric;
    int next = -1;
    // nextTag returns -1 when the SET contents are exhausted; each iteration must consume one
    // whole element, or the loop would not advance. Decoded choices are appended to any already
    // present, so calling decode twice accumulates entries.
    while (((next = derIn.nextTag()) > -1)) {
        ric = new RevocationInfoChoice(derIn, isImplicit);
        choices.addElement(ric);
    }
  }


  /**
   * Decode and return the OCSPRevocationInfo objects.
   *
   * @return the decoded OCSPRevocationInfo objects as an array 
   *   (non-null, maybe empty).
   * @exception CMSParsingException  if the ASN.1 byte stream is not a valid
   *                                 CRLs type.
   */
  public OCSPRevocationInfo[] getOCSPRevocationInfos() throws CMSParsingException {

    Vector oCSPRevocationInfosVector = new Vector();
    Enumeration elements = choices.elements();
    RevocationInfoChoice ric;
    CRL crl;

    while(elements.hasMoreElements()) {
      ric = (RevocationInfoChoice)elements.nextElement();
      // getCRL may decode the entry; a parsing failure here is passed to the caller as a checked
      // exception, unlike in the other getters.
      crl = ric.getCRL();
      if( crl instanceof OCSPRevocationInfo ) {
        oCSPRevocationInfosVector.addElement(crl);
      }
    }
    // The result array is sized exactly to the matches, so no entries are left null; with no
    // matches it has length 0.
    OCSPRevocationInfo[] oCSPRevocationInfos =
      new OCSPRevocationInfo[oCSPRevocationInfosVector.size()];
    oCSPRevocationInfosVector.copyInto(oCSPRevocationInfos);
    return oCSPRevocationInfos;
  }


  /**
   * Decode and return the OtherRevocationInfo objects.
   *
   * @return the decoded OtherRevocationInfo objects as an array 
   *   (non-null, maybe empty).
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {

    Vector otherRevocationInfosVector = new Vector();
    Enumeration elements = choices.elements();
    RevocationInfoChoice ric;
    CRL crl;

    try {    
      while(elements.hasMoreElements()) {
        ric = (RevocationInfoChoice)elements.nextElement();
        crl = ric.getCRL();
        if( crl instanceof OtherRevocationInfo ) {
          otherRevocationInfosVector.addElement(crl);
        }
      }
    } catch(CMSParsingException cmspe) {
      // The method signature has no checked exception, so a decoding failure surfaces as an
      // unchecked CMSRuntimeException.
      throw new CMSRuntimeException(cmspe.toString());
    }
    
    OtherRevocationInfo[] otherRevocationInfos =
      new OtherRevocationInfo[otherRevocationInfosVector.size()];
    otherRevocationInfosVector.copyInto(otherRevocationInfos);
    return otherRevocationInfos;
  }


  /**
   * Return the RevocationInfoChoice (as an array) contained in this object.
   *
   * @return the current RevocationInfoChoices (non-null, maybe empty).
   */
  public RevocationInfoChoice[] getRevocationInfoChoices() {

    RevocationInfoChoice[] revocationInfoChoices =
      new RevocationInfoChoice[choices.size()];
    // The returned array is a new array, so changing it does not change this container; the choice
    // objects themselves are shared.
    choices.copyInto(revocationInfoChoices);
    return revocationInfoChoices ;
  }


  /**
   * Return the revocation info objects (as an array) contained in this object.
   *
   * @return the decoded Revocation Infos (non-null, maybe empty).
   */
  public CRL[] getRevocationInfos() {

    // The array is sized from the vector before iterating; the hasMoreElements guard avoids an
    // exception if the vector shrinks during the loop, leaving the remaining slots null.
    int numRevocationInfo = choices.size();
    CRL[] revocationInfos = new CRL[numRevocationInfo];

    Enumeration revocationInfoElements = choices.elements();
    // copy choices to array
    for (int i = 0; i < numRevocationInfo; i++) {
      if (revocationInfoElements.hasMoreElements()) {
        try {
          revocationInfos[i] = ((RevocationInfoChoice)
            revocationInfoElements.nextElement()).getCRL();
        } catch(CMSParsingException cmspe) {
          // A decoding failure of any entry aborts the whole call as an unchecked exception.
          throw new CMSRuntimeException(cmspe.toString());
        }
      }
    }
    return revocationInfos;
  }


  /**
   * Find the CRL issued by the specified Issuer DN.
   *
   * @param issuer  the Issuer DN of the CRL to return.
   * @return the requested CRL or <code>null</code> if none is available.
   */
  public X509CRL getX509CRL(Name issuer) {
    Enumeration revocationInfoElements = choices.elements();
    CRL crl;

    try {
      while(revocationInfoElements.hasMoreElements()) {
        // Every entry is decoded until a match is found, so an undecodable entry before the match
        // makes the lookup fail.
        crl = ((RevocationInfoChoice)revocationInfoElements.nextElement()).getCRL();
        if(crl instanceof X509CRL) {
          X509CRL x509crl = (X509CRL)crl;
          // The first CRL with an equal issuer is returned; later ones from the same issuer are
          // not reachable through this method.
          if(x509crl.getIssuerDN().equals(issuer)) {
            return x509crl;
          }
        }
      }
    } catch(CMSParsingException cmspe) {
      throw new CMSRuntimeException(cmspe.toString());
    }
    return null;
  }


  /**
   * Decode and return the CRLs.
   *
   * @return the decoded CRLs as an array (non-null, maybe empty).
   */
  public X509CRL[] getX509CRLs() {

    Vector x509crlsVector = new Vector();
    Enumeration elements = choices.elements();
    RevocationInfoChoice ric;
    CRL crl;

    try {    
      while(elements.hasMoreElements()) {
        ric = (RevocationInfoChoice)elements.nextElement();
        crl = ric.getCRL();
        if( crl instanceof X509CRL ) {
          x509crlsVector.addElement(crl);
        }
      }
    } catch(CMSParsingException cmspe) {
      // Decoding failures become unchecked here because the method declares no checked exception.
      throw new CMSRuntimeException(cmspe.toString());
    }
    
    X509CRL[] crls = new X509CRL[x509crlsVector.size()];
    x509crlsVector.copyInto(crls);
    return crls;
  }


  /**
   * Checks whether this collection of CRLs is empty.
   * 
   * @return boolean true, if CRLs collection is empty.
   */
  public boolean isEmpty() {
    return choices.isEmpty();
  }

  /**
   * Remove all RevocationInfos from this CRLs.
   */
  public void removeAllRevocationInfos() {
    choices.removeAllElements();
  }

  /**
   * Set choices CRLs choices.
   *
   * @param choices the RevocationInfoChoices.
   */
  public void setRevocationInfoChoices(RevocationInfoChoice[] choices) {

    // The old entries are cleared before the new array is checked, so a null array leaves this
    // container empty and then throws NullPointerException.
    this.choices.clear();
    addRevocationInfoChoices(choices);
  }


  /**
   * Set the revocation info objects to this CRLs.
   *
   * @param crls an array with revocation info objects to add.
   */
  public void setRevocationInfos(CRL[] crls) {
    
    // first remove existing choices.
    choices.removeAllElements();
    // add revocation info objects 
    addRevocationInfos(crls);
  }


  /**
   * Returns the total number of CRLs contained in this CRLs.
   *
   * @return the number of CRLs.
   */
  public int size() {
      return choices.size();
  }


  /**
   * Get the ASN.1 structure of this RevocationInfoChoices
   * @return the created ASN1Object representing this RevocationInfoChoices.
   * @exception CodingException if an error occurs while creating the ASN.1
   *                            structure.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // The choices are written as a SET in insertion order; no sorting into DER SET OF order
    // happens here.
    ConstructedType cmsCRLs = new SET();
    Enumeration elements = choices.elements();
    while (elements.hasMoreElements()) {
      cmsCRLs.addComponent(
        ((RevocationInfoChoice)elements.nextElement()).toASN1Object());
    }
    return cmsCRLs;
  }


  /**
   * Returns a string representation of this CRLs.
   *
   * @return a string representation of this object.
   */
  public String toString() {

     StringBuffer out = new StringBuffer();
     // Only the counts are printed, never the CRL contents.
     out.append("RevocationInfos: " + choices.size());
     out.append(" -- " + countOtherRevocationInfos() +
                    " other revocation info(s)\n");
     return out.toString();
  }


  /**
   * Write the ASN.1 DER encoded form to an <code>OutputStream</code>.
   *
   * @param out  the OutputStream to write to.
   * @exception IOException  if an error occurs while writting to the
   *                         OutputStream.
   */
  public void writeTo(OutputStream out) throws IOException {
    // DER encode CRLs and write result to output stream
    try {
      // The encoding is written directly to the stream; a CodingException is rethrown as
      // IOException to fit the declared signature.
      DerCoder.encodeTo(toASN1Object(), out);
    } catch(CodingException ce) {
      throw new IOException(ce.toString());
    }
  }
}
