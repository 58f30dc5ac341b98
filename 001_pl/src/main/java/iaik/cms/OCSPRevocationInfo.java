package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.InputStream;
import java.security.cert.Certificate;

/**
 * This class implements OCSP revocation information, see the specs for more details.
 */
public class OCSPRevocationInfo extends OtherRevocationInfo {

  /**
   * OID for OCSP revocation info.
   */
  public static ObjectID id_ri_ocsp_response = 
    new ObjectID("1.3.6.1.5.5.7.16.2", "id_ri_ocsp_response"); 

  /**
   * Holds the Basic OCSP Response. 
   */
  private BasicOCSPResponse basicResponse;

  /**
   * Create a new OCSPRevocationInfo object from the given ASN.1 object.
   * 
   * @param asn1 the ASN.1 OCSPResponse.
   * @throws CodingException if the given ASN.1 object does not represent
   *            a valid OCSPResponse.
   * @see OtherRevocationInfo#decode(ASN1Object)
   */
  public OCSPRevocationInfo(ASN1Object asn1)
      throws CodingException
  {
    // The inherited decoding is expected to call back into decode(ASN1Object) below, which fills
    // basicResponse; if it does not, getBasicResponse decodes lazily.
    super(id_ri_ocsp_response, asn1);
  }

  /**
   * Create a new OCSPRevocationInfo object from the given OCSP response.
   * 
   * @param response the OCSPResponse wrapping a BasicOCSPResponse.
   * @throws CodingException if the given OCSPResponse does not conform to the 
   *                  Basic OCSPResponse. 
   */
  public OCSPRevocationInfo(OCSPResponse response)
      throws CodingException
  {
    // The superclass stores and decodes the full OCSPResponse encoding before the status and type
    // are checked, so an unsuccessful response still fails construction with a CodingException.
    super(id_ri_ocsp_response, response.toASN1Object());
    
    checkResponse(response);
    
    // Safe to cast only because checkResponse has just confirmed the response type is
    // BasicOCSPResponse.
    this.basicResponse = (BasicOCSPResponse) response.getResponse();
  }
  
  /**
   * Create a new OCSPRevocationInfo object from the given DER input stream
   * containing an OCSP response.
   * 
   * @param in the input stream containing the OCSPResponse.
   * @throws CodingException if the given data do not represent a valid OCSP 
   *            response.
   */
  /*package*/ OCSPRevocationInfo(InputStream in)
      throws CodingException 
  {
    super(id_ri_ocsp_response, in);
  }

  /**
   * Create a new OCSPRevocationInfo object from the given byte array containing 
   * an OCSP response.
   * 
   * @param encodedOCSPResponse the byte array containing the OCSPResponse.
   * @throws CodingException if the given data do not represent a valid OCSP 
   *            response.
   */
  public OCSPRevocationInfo(byte[] encodedOCSPResponse)
      throws CodingException 
  {
    super(id_ri_ocsp_response, encodedOCSPResponse);
  }

  /**
   * Check the given OCSPResponse for status and type.
   *  
   * @param response the OCSPResponse to check.
   * @throws CodingException if the OCSP response's status if not successful
   *           or it does not wrap a Basic OCSP Response. 
   */
  private void checkResponse(OCSPResponse response) 
    throws CodingException 
  {
    // status 0: successful
    if (response.getResponseStatus() != 0) {
      // Any non-zero status means the response carries no response bytes to unwrap.
      throw new CodingException("Response status must be successful!");
    }
    
    // Only the Basic response type can be cast to BasicOCSPResponse below; other types are
    // rejected here.
    if (!BasicOCSPResponse.responseType.equals(response.getResponseType())) {
      throw new CodingException("Response type must be BasicOCSPResponse!");
    }
  }
  

  /**
   * Decode this object from the given ASN1Object.
   * 
   * @param object an OCSPResponse or a BasicOCSPResponse as ASN.1 SEQUENCE.
   * @throws CodingException if the object cannot be decoded.
   */
  public void decode(ASN1Object object)
      throws CodingException
  {
    super.decode(object);
    
    if (!object.isA(ASN.SEQUENCE)) {
      throw new CodingException("Invalid OCSPResponse! Must be ASN.1 SEQUENCE");
    }
    
    try {
      
      // A full OCSPResponse has exactly two components (status and tagged response bytes), so any
      // other count is treated as a bare BasicOCSPResponse.
      if (object.countComponents() == 2) {
        OCSPResponse response = new OCSPResponse(object);
        checkResponse(response);
        
        this.basicResponse = (BasicOCSPResponse) response.getResponse();
      }
      else {
        BasicOCSPResponse basicResponse = new BasicOCSPResponse();
        basicResponse.decode(object);
        
        this.basicResponse = basicResponse;
      }
      
    }
    catch (Exception e) {
      // All failures, including a ClassCastException from an unexpected response type, are
      // reported as CodingException with only the message text kept.
      throw new CodingException(e.toString());
    }
    
  }

  /**
   * Call this method to return the encapsulated BasicOCSPResponse.
   * 
   * @return the BasicOCSPResponse.
   */
  public BasicOCSPResponse getBasicResponse()
    throws CodingException
  {
    // Constructors that pass encoded data may leave basicResponse unset, so it is decoded on first
    // access from the stored encoding.
    if (this.basicResponse == null) {
      // decode it
      decode(toASN1Object());
    }
    
    return this.basicResponse;
  }

  public boolean isRevoked(Certificate cert) {
    // Revocation status cannot be queried through this class; callers must inspect
    // getBasicResponse themselves.
    throw new java.lang.RuntimeException("Method not supported!");
  }
  
  public String toString()
  {
    // Prefer the decoded response text; fall back to the generic form while nothing has been
    // decoded.
    if (this.basicResponse != null) {
      return this.basicResponse.toString();
    }
    
    return super.toString();
  }

}
