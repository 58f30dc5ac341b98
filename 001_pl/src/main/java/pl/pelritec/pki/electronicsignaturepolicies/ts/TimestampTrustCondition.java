/*
 * Holds five optional parts, a CertificateTrustTrees, a CertRevReq, a NameConstraints and two
 * DeltaTime values, and converts them to and from an ASN.1 SEQUENCE. decode fills the fields from
 * context-tagged components with tags 0 to 4. toASN1Object writes the non-null fields back under
 * the same tags, in tag order. An instance is filled either by decoding or by the setters after
 * the empty constructor.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class TimestampTrustCondition extends ParentStructure
{
  /** ttsCertificateTrustTrees */
  private CertificateTrustTrees m_ttsCertificateTrustTrees = null;
  /** ttsRevReq */
  private CertRevReq m_ttsRevReq = null;
  /** ttsNameConstraints */
  private NameConstraints m_ttsNameConstraints = null;
  /** cautionPeriod */
  private DeltaTime m_cautionPeriod = null;
  /** signatureTimestampDelay */
  private DeltaTime m_signatureTimestampDelay = null;

  /**
   * Leaves every part null; unless the setters fill them, toASN1Object yields an empty SEQUENCE.
   */
  public TimestampTrustCondition()
  {
  }

  public TimestampTrustCondition(ASN1Object obj) throws CodingException
  {
    decode(obj);
  }

  public CertificateTrustTrees getTTSCertifcateTrustTrees()
  {
    return m_ttsCertificateTrustTrees;
  }

  public CertRevReq getTTSRevReq()
  {
    return m_ttsRevReq;
  }

  public NameConstraints getTTSNameConstraints()
  {
    return m_ttsNameConstraints;
  }

  public DeltaTime getCautionPeriod()
  {
    return m_cautionPeriod;
  }

  public DeltaTime getSignatureTimestampDelay()
  {
    return m_signatureTimestampDelay;
  }


  public void setTTSCertificateTrustTrees(CertificateTrustTrees ttsCertificateTrustTrees)
  {
    m_ttsCertificateTrustTrees = ttsCertificateTrustTrees;
  }

  public void setTTSRevReq(CertRevReq ttsRevReq)
  {
    m_ttsRevReq = ttsRevReq;
  }

  public void setTTSNameConstraints(NameConstraints ttsNameConstraints)
  {
    m_ttsNameConstraints = ttsNameConstraints;
  }

  public void setCautionPeriod(DeltaTime cautionPeriod)
  {
    m_cautionPeriod = cautionPeriod;
  }

  public void setSignatureTimestampDelay(DeltaTime signatureTimestampDelay)
  {
    m_signatureTimestampDelay = signatureTimestampDelay;
  }

  /**
   * Each component must be a CON_SPEC, or the cast throws a ClassCastException. Components may
   * come in any order: tags 0 to 4 pick the field, any other tag is skipped, and a repeated tag
   * keeps the last value. A field whose tag is absent keeps its current value, so decoding into an
   * instance that already has parts leaves those parts in place.
   */
  public void decode(ASN1Object seq) throws CodingException
  {
    int num = seq.countComponents();
    CON_SPEC cs = null;
    if (num > 0)
    {
      for (int i = 0; i < num; i++)
      {
        cs = (CON_SPEC) seq.getComponentAt(i);
        
        if (cs.getAsnType().getTag() == 0)//ttsCertTrustTrees
        {
          m_ttsCertificateTrustTrees = new CertificateTrustTrees((ASN1Object) cs.getValue());
        }
        else if (cs.getAsnType().getTag() == 1)//ttsRevReq
        {
          m_ttsRevReq = new CertRevReq((ASN1Object) cs.getValue());
        }
        else if (cs.getAsnType().getTag() == 2)//ttsNameConstraints
        {
          m_ttsNameConstraints = new NameConstraints((ASN1Object) cs.getValue());
        }
        else if (cs.getAsnType().getTag() == 3)//cautionPeriod
        {
          m_cautionPeriod = new DeltaTime((ASN1Object) cs.getValue());
        }
        else if (cs.getAsnType().getTag() == 4)//signatureTimestampDelay
        {
          m_signatureTimestampDelay = new DeltaTime((ASN1Object) cs.getValue());
        }
      }
    }
  }

  /**
   * Writes parts in tag order 0 to 4 and leaves out null ones. The false flag makes each tag wrap
   * the inner object instead of replacing its tag, which is what lets decode take the inner object
   * back out with getValue.
   */
  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    if (m_ttsCertificateTrustTrees != null)
    {
      seq.addComponent(new CON_SPEC(0, m_ttsCertificateTrustTrees.toASN1Object(), false));
    }
    if (m_ttsRevReq != null)
    {
      seq.addComponent(new CON_SPEC(1, m_ttsRevReq.toASN1Object(), false));
    }
    if (m_ttsNameConstraints != null)
    {
      seq.addComponent(new CON_SPEC(2, m_ttsNameConstraints.toASN1Object(), false));
    }
    if (m_cautionPeriod != null)
    {
      seq.addComponent(new CON_SPEC(3, m_cautionPeriod.toASN1Object(), false));
    }
    if (m_signatureTimestampDelay != null)
    {
      seq.addComponent(new CON_SPEC(4, m_signatureTimestampDelay.toASN1Object(), false));
    }

    return seq;
  }

  public String toString()
  {
    // Prints "null" for a missing part so every label always appears.
    StringBuffer sb = new StringBuffer();

    sb.append("\nttsCertificateTrustTrees: ");
    if (m_ttsCertificateTrustTrees != null)
      sb.append(m_ttsCertificateTrustTrees.toString());
    else
      sb.append("null");

    sb.append("\nttsRevReq: ");
    if (m_ttsRevReq != null)
      sb.append(m_ttsRevReq.toString());
    else
      sb.append("null");

    sb.append("\nttsNameConstraints: ");
    if (m_ttsNameConstraints != null)
      sb.append(m_ttsNameConstraints.toString());
    else
      sb.append("null");

    sb.append("\ncautionPeriod: ");
    if (m_cautionPeriod != null)
      sb.append(m_cautionPeriod.toString());
    else
      sb.append("null");

    sb.append("\nsignatureTimestampDelay: ");
    if (m_signatureTimestampDelay != null)
      sb.append(m_signatureTimestampDelay.toString());
    else
      sb.append("null");

    return sb.toString();
  }

}
