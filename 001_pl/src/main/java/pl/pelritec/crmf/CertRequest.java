package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

/**
 * CertRequest as described in RFC 2511 (CRMF specification)<p>.
 * <code>
 * CertRequest ::= SEQUENCE {<br>
 *     certReqId        INTEGER,         -- ID for matching request and reply<br>
 *     certTemplate     CertTemplate,    -- Selected fields of Certificate fields<br>
 *                                       -- to be placed by the CA<br>
 *     controls         Controls OPTIONAL }<br>
 * </code><p>
 *
 * @see pl.pelritec.crmf.CertReqMsg
 */

public class CertRequest implements ASN1Type
{
  private INTEGER certReqId;
  private CertTemplate certTemplate;
  private Controls controls;

  public CertRequest()
  {
  }

  public CertRequest(INTEGER certReqId, CertTemplate certTemplate)
  {
    this.certReqId = certReqId;
    this.certTemplate = certTemplate;
  }

  public CertRequest(ASN1Object certRequest) throws CodingException
  {
    decode(certRequest);
  }

  /**
   * Returns the ID of this certificate request
   */
  public INTEGER getCertReqId()
  {
    return certReqId;
  }

  /**
   * Returns certificate template for this request.
   */
  public CertTemplate getCertTemplate()
  {
    return certTemplate;
  }

  /**
   * Sets the certificate template.
   */
  public void setCertTemplate(CertTemplate template)
  {
    certTemplate = template;
  }

  /**
   * Sets the control structure.
   */
  public void setControls(Controls controls) throws CodingException
  {
    this.controls = controls;
  }

  /**
   * Gets the control structure.
   */
  public Controls getControls() throws CodingException
  {
    return controls;
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE sequence = new SEQUENCE();
    // certReqId and certTemplate are required; certReqId is added unchecked and a null
    // certTemplate throws a NullPointerException.
    sequence.addComponent(certReqId);
    sequence.addComponent(certTemplate.toASN1Object());
    if (controls != null)
      sequence.addComponent(controls.toASN1Object());
    return sequence;
  }

  public void decode(ASN1Object certRequest) throws CodingException
  {
    // Controls can only follow the two required fields, so the optional check starts at index 2.
    int i = 2,
        size = certRequest.countComponents();

    // Component 0 must be an INTEGER or the cast fails; component 1 is parsed as a CertTemplate.
    certReqId = (INTEGER)certRequest.getComponentAt(0);
    certTemplate = new CertTemplate(certRequest.getComponentAt(1));
    // A third component that is not a SEQUENCE is ignored, and controls stays null.
    if (i < size && certRequest.getComponentAt(i) instanceof SEQUENCE)
    {
      controls = new Controls(certRequest.getComponentAt(i));
    }
  }

  public String toString()
  {
    StringBuffer sbCertReqId = new StringBuffer();
    sbCertReqId.append("\ncertReqId: ");
    if (certReqId != null)
      sbCertReqId.append(getCertReqId().getValue().toString());

    StringBuffer sbCertTemplate = new StringBuffer();
    sbCertTemplate.append("\ncertTemplate: ");
    if (certTemplate != null)
      sbCertTemplate.append(getCertTemplate().toString());

    StringBuffer sbControls = new StringBuffer();
    sbControls.append("\ncontrols: ");
    if (controls != null)
      sbControls.append(controls.toString());

    String string = sbCertReqId.toString()
                + sbCertTemplate.toString()
                + sbControls.toString();
    return string;
  }

}
