/*
 * Holds one of 25 alternatives chosen by a context-specific tag from 0 to 24, each kept in its own
 * field. The tag constructor and decode pick the field from the tag. They store some alternatives
 * as raw SEQUENCE or NULL objects and parse others into wrapper types, moving p10cr through DER
 * bytes into a PKCS#10 CertificateRequest. getTag, getPKIBody and toASN1Object each walk the
 * fields in tag order and act on the first non-null one. toString expands the element lists of
 * several SEQUENCE alternatives into parsed objects.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs10.CertificateRequest;

import pl.pelritec.crmf.CertReqMsg;

public class PKIBody
  implements ASN1Type
{
  /**
   * Tag numbers of the alternatives. The switch in the tag constructor and the if-chains in every
   * other method repeat these numbers as literals rather than using the constants, so renumbering
   * one means changing all of them.
   */
  public static final int IR = 0;
  public static final int IP = 1;
  public static final int CR = 2;
  public static final int CP = 3;
  public static final int P10CR = 4;
  public static final int POPDECC = 5;
  public static final int POPDECR = 6;
  public static final int KUR = 7;
  public static final int KUP = 8;
  public static final int KRR = 9;
  public static final int KRP = 10;
  public static final int RR = 11;
  public static final int RP = 12;
  public static final int CCR = 13;
  public static final int CCP = 14;
  public static final int CKUANN = 15;
  public static final int CANN = 16;
  public static final int RANN = 17;
  public static final int CRLANN = 18;
  public static final int PKICONF = 19;
  public static final int NESTED = 20;
  public static final int GENM = 21;
  public static final int GENP = 22;
  public static final int ERROR = 23;
  public static final int CERTCONF = 24;
  /**
   * One field per alternative, named after its tag constant. Alternatives held as SEQUENCE are
   * kept undecoded; only toString parses their elements.
   */
  SEQUENCE ir;
  /**
   * Fields of wrapper types hold parsed content, and toASN1Object and getPKIBody re-encode them on
   * every call.
   */
  CertRepMessage ip;
  SEQUENCE cr;
  CertRepMessage cp;
  /**
   * Kept as a parsed request object; the encoders turn it back into an ASN.1 object through its
   * DER bytes.
   */
  CertificateRequest p10cr;
  SEQUENCE popdecc;
  SEQUENCE popdecr;
  SEQUENCE kur;
  CertRepMessage kup;
  SEQUENCE krr;
  KeyRecRepContent krp;
  SEQUENCE rr;
  RevRepContent rp;
  SEQUENCE ccr;
  CertRepMessage ccp;
  CAKeyUpdAnnContent ckuann;
  CMPCertificate cann;
  RevAnnContent rann;
  SEQUENCE crlann;
  /**
   * pkiconf carries only an ASN.1 NULL, so the field being non-null is all that marks this
   * alternative.
   */
  NULL pkiconf;
  SEQUENCE nested;
  SEQUENCE genm;
  SEQUENCE genp;
  ErrorMsgContent error;
  SEQUENCE certConf;

  /**
   * Leaves every field null. Until a field is set, getTag and getPKIBody throw and toASN1Object
   * returns null.
   */
  public PKIBody()
  {
  }

  /**
   * Delegates to decode, so an input that is not a CON_SPEC, or has an unknown tag, yields an
   * object with no field set rather than an error.
   */
  public PKIBody(ASN1Object a_pKIBody) throws CodingException {
    decode(a_pKIBody);
  }

  /**
   * Builds the body from an untagged value plus the tag that would have wrapped it. Alternatives
   * kept as SEQUENCE or NULL are cast directly, so a value of another type throws
   * ClassCastException; for example, tag 19 requires a NULL. Any tag outside 0 to 24 throws
   * CodingException.
   */
  public PKIBody(int a_tag, ASN1Object a_pKIBodyAtrribute) throws CodingException {
    switch (a_tag) {
    case 0:
      this.ir = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 1:
      this.ip = new CertRepMessage(a_pKIBodyAtrribute);
      break;
    case 2:
      this.cr = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 3:
      this.cp = new CertRepMessage(a_pKIBodyAtrribute);
      break;
    case 4:
      // CertificateRequest is built from bytes here, so the value is first DER-encoded through an
      // ASN1 wrapper. A failure in either step surfaces as a bare CodingException.
      try {
        ASN1 temp = new ASN1(a_pKIBodyAtrribute);
        this.p10cr = new CertificateRequest(temp.toByteArray());
        // The break sits inside the try; if the constructor throws, control goes to the catch and
        // the case ends by throwing instead.
        break;
      }
      catch (Exception ex) {
        throw new CodingException();
      }
    case 5:
      this.popdecc = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 6:
      this.popdecr = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 7:
      this.kur = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 8:
      this.kup = new CertRepMessage(a_pKIBodyAtrribute);
      break;
    case 9:
      this.krr = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 10:
      this.krp = new KeyRecRepContent(a_pKIBodyAtrribute);
      break;
    case 11:
      this.rr = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 12:
      this.rp = new RevRepContent(a_pKIBodyAtrribute);
      break;
    case 13:
      this.ccr = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 14:
      this.ccp = new CertRepMessage(a_pKIBodyAtrribute);
      break;
    case 15:
      this.ckuann = new CAKeyUpdAnnContent(a_pKIBodyAtrribute);
      break;
    case 16:
      this.cann = new CMPCertificate(a_pKIBodyAtrribute);
      break;
    case 17:
      this.rann = new RevAnnContent(a_pKIBodyAtrribute);
      break;
    case 18:
      this.crlann = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 19:
      this.pkiconf = ((NULL)a_pKIBodyAtrribute);
      break;
    case 20:
      this.nested = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 21:
      this.genm = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 22:
      this.genp = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    case 23:
      this.error = new ErrorMsgContent(a_pKIBodyAtrribute);
      break;
    case 24:
      this.certConf = ((SEQUENCE)a_pKIBodyAtrribute);
      break;
    default:
      throw new CodingException();
    }
  }

  /**
   * Reports the tag of the first non-null field in tag order, so if several are set the lowest tag
   * wins. Throws CodingException when no field is set.
   */
  public int getTag()
    throws CodingException
  {
    // The initial -1 is never returned: every branch below either assigns a tag or throws.
    int tag = -1;

    if (this.ir != null)
      tag = 0;
    else if (this.ip != null)
      tag = 1;
    else if (this.cr != null)
      tag = 2;
    else if (this.cp != null)
      tag = 3;
    else if (this.p10cr != null)
      tag = 4;
    else if (this.popdecc != null)
      tag = 5;
    else if (this.popdecr != null)
      tag = 6;
    else if (this.kur != null)
      tag = 7;
    else if (this.kup != null)
      tag = 8;
    else if (this.krr != null)
      tag = 9;
    else if (this.krp != null)
      tag = 10;
    else if (this.rr != null)
      tag = 11;
    else if (this.rp != null)
      tag = 12;
    else if (this.ccr != null)
      tag = 13;
    else if (this.ccp != null)
      tag = 14;
    else if (this.ckuann != null)
      tag = 15;
    else if (this.cann != null)
      tag = 16;
    else if (this.rann != null)
      tag = 17;
    else if (this.crlann != null)
      tag = 18;
    else if (this.pkiconf != null)
      tag = 19;
    else if (this.nested != null)
      tag = 20;
    else if (this.genm != null)
      tag = 21;
    else if (this.genp != null)
      tag = 22;
    else if (this.error != null)
      tag = 23; else {
      if (this.certConf != null)
        tag = 24;
      else {
        // Reached only when all 25 fields are null.
        throw new CodingException();
      }
    }

    return tag;
  }

  /**
   * Returns the alternative's content without its tag wrapper. Wrapper types are re-encoded via
   * toASN1Object, while SEQUENCE and NULL alternatives are returned as the stored objects
   * themselves, so changing the result changes this body. Throws CodingException when no field is
   * set.
   */
  public ASN1Object getPKIBody() throws CodingException {
    ASN1Object pKIBody = null;

    // Uses the same field order as getTag, so both methods pick the same alternative.
    if (this.ir != null)
      pKIBody = this.ir;
    else if (this.ip != null)
      pKIBody = this.ip.toASN1Object();
    else if (this.cr != null)
      pKIBody = this.cr;
    else if (this.cp != null)
      pKIBody = this.cp.toASN1Object();
    else if (this.p10cr != null) {
      // The request is serialised to DER and parsed back into a generic ASN1Object so it can be
      // returned like the other alternatives.
      byte[] temp = this.p10cr.toByteArray();
      ASN1 toReturnTemp = new ASN1(temp);
      pKIBody = toReturnTemp.toASN1Object();
    }
    else if (this.popdecc != null)
      pKIBody = this.popdecc;
    else if (this.popdecr != null)
      pKIBody = this.popdecr;
    else if (this.kur != null)
      pKIBody = this.kur;
    else if (this.kup != null)
      pKIBody = this.kup.toASN1Object();
    else if (this.krr != null)
      pKIBody = this.krr;
    else if (this.krp != null)
      pKIBody = this.krp.toASN1Object();
    else if (this.rr != null)
      pKIBody = this.rr;
    else if (this.rp != null)
      pKIBody = this.rp.toASN1Object();
    else if (this.ccr != null)
      pKIBody = this.ccr;
    else if (this.ccp != null)
      pKIBody = this.ccp.toASN1Object();
    else if (this.ckuann != null)
      pKIBody = this.ckuann.toASN1Object();
    else if (this.cann != null)
      pKIBody = this.cann.toASN1Object();
    else if (this.rann != null)
      pKIBody = this.rann.toASN1Object();
    else if (this.crlann != null)
      pKIBody = this.crlann;
    else if (this.pkiconf != null)
      pKIBody = this.pkiconf;
    else if (this.nested != null)
      pKIBody = this.nested;
    else if (this.genm != null)
      pKIBody = this.genm;
    else if (this.genp != null)
      pKIBody = this.genp;
    else if (this.error != null)
      pKIBody = this.error.toASN1Object();
    else {
      if (this.certConf != null) {
        pKIBody = this.certConf;
      }
      else throw new CodingException();
    }

    return pKIBody;
  }

  /**
   * Wraps the content of the first non-null field in a CON_SPEC carrying its tag number, the form
   * decode reads back. Unlike getTag and getPKIBody it has no final throw, so with no field set it
   * returns null.
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object pKIBody = null;

    if (this.ir != null)
      pKIBody = new CON_SPEC(0, this.ir);
    else if (this.ip != null)
      pKIBody = new CON_SPEC(1, this.ip.toASN1Object());
    else if (this.cr != null)
      pKIBody = new CON_SPEC(2, this.cr);
    else if (this.cp != null)
      pKIBody = new CON_SPEC(3, this.cp.toASN1Object());
    else if (this.p10cr != null) {
      // Same DER round trip as in getPKIBody, with the result then tagged 4.
      byte[] temp = this.p10cr.toByteArray();
      ASN1 toReturnTemp = new ASN1(temp);

      pKIBody = new CON_SPEC(4, toReturnTemp.toASN1Object());
    }
    else if (this.popdecc != null)
      pKIBody = new CON_SPEC(5, this.popdecc);
    else if (this.popdecr != null)
      pKIBody = new CON_SPEC(6, this.popdecr);
    else if (this.kur != null)
      pKIBody = new CON_SPEC(7, this.kur);
    else if (this.kup != null)
      pKIBody = new CON_SPEC(8, this.kup.toASN1Object());
    else if (this.krr != null)
      pKIBody = new CON_SPEC(9, this.krr);
    else if (this.krp != null)
      pKIBody = new CON_SPEC(10, this.krp.toASN1Object());
    else if (this.rr != null)
      pKIBody = new CON_SPEC(11, this.rr);
    else if (this.rp != null)
      pKIBody = new CON_SPEC(12, this.rp.toASN1Object());
    else if (this.ccr != null)
      pKIBody = new CON_SPEC(13, this.ccr);
    else if (this.ccp != null)
      pKIBody = new CON_SPEC(14, this.ccp.toASN1Object());
    else if (this.ckuann != null)
      pKIBody = new CON_SPEC(15, this.ckuann.toASN1Object());
    else if (this.cann != null)
      pKIBody = new CON_SPEC(16, this.cann.toASN1Object());
    else if (this.rann != null)
      pKIBody = new CON_SPEC(17, this.rann.toASN1Object());
    else if (this.crlann != null)
      pKIBody = new CON_SPEC(18, this.crlann);
    else if (this.pkiconf != null)
      pKIBody = new CON_SPEC(19, this.pkiconf);
    else if (this.nested != null)
      pKIBody = new CON_SPEC(20, this.nested);
    else if (this.genm != null)
      pKIBody = new CON_SPEC(21, this.genm);
    else if (this.genp != null)
      pKIBody = new CON_SPEC(22, this.genp);
    else if (this.error != null)
      pKIBody = new CON_SPEC(23, this.error.toASN1Object());
    else if (this.certConf != null) {
      pKIBody = new CON_SPEC(24, this.certConf);
    }

    return pKIBody;
  }

  /**
   * Accepts only a CON_SPEC and sets the field matching its tag, casting or parsing the inner
   * value as the tag constructor does. Other inputs, and tags above 24, change nothing and raise
   * no error. Fields set earlier are not cleared: if ip (tag 1) is already set, decoding a tag 3
   * body also sets cp, but getTag still reports 1.
   */
  public void decode(ASN1Object a_pKIBody) throws CodingException {
    if ((a_pKIBody instanceof CON_SPEC)) {
      CON_SPEC body = (CON_SPEC)a_pKIBody;

      if (body.getAsnType().getTag() == 0) {
        // getValue is cast without a check, so a tagged value of the wrong type throws
        // ClassCastException.
        this.ir = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 1) {
        this.ip = new CertRepMessage((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 2) {
        this.cr = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 3) {
        this.cp = new CertRepMessage((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 4) {
        // As in the tag constructor, the inner value goes through DER bytes into
        // CertificateRequest, and any failure becomes a CodingException.
        try {
          ASN1 temp = new ASN1((ASN1Object)body.getValue());
          this.p10cr = new CertificateRequest(temp.toByteArray());
        }
        catch (Exception ex) {
          throw new CodingException();
        }
      }
      else if (body.getAsnType().getTag() == 5) {
        this.popdecc = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 6) {
        this.popdecr = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 7) {
        this.kur = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 8) {
        this.kup = new CertRepMessage((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 9) {
        this.krr = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 10) {
        this.krp = new KeyRecRepContent((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 11) {
        this.rr = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 12) {
        this.rp = new RevRepContent((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 13) {
        this.ccr = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 14) {
        this.ccp = new CertRepMessage((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 15) {
        this.ckuann = new CAKeyUpdAnnContent((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 16) {
        this.cann = new CMPCertificate((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 17) {
        this.rann = new RevAnnContent((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 18) {
        this.crlann = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 19) {
        this.pkiconf = ((NULL)body.getValue());
      }
      else if (body.getAsnType().getTag() == 20) {
        this.nested = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 21) {
        this.genm = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 22) {
        this.genp = ((SEQUENCE)body.getValue());
      }
      else if (body.getAsnType().getTag() == 23) {
        this.error = new ErrorMsgContent((ASN1Object)body.getValue());
      }
      else if (body.getAsnType().getTag() == 24) {
        this.certConf = ((SEQUENCE)body.getValue());
      }
    }
  }

  /**
   * Renders only the first non-null field, in the same order as getTag. For several SEQUENCE
   * alternatives, each non-null element is parsed into a typed object and printed on its own line;
   * typed alternatives use their own toString.
   */
  public String toString() {
    StringBuffer toReturn = new StringBuffer();
    // Loop counter shared by every element loop below.
    int i;
    if (this.ir != null) {
      toReturn.append("\nir: ");
      // A parsing failure appends "error" after whatever elements were already printed and ends
      // the loop for that alternative.
      try {
        for (i = 0; i < this.ir.countComponents(); i++)
          if (this.ir.getComponentAt(i) != null) {
            // Each element of ir is parsed as a CertReqMsg; the same handling repeats for cr, kur
            // and krr.
            CertReqMsg temp = new CertReqMsg(this.ir.getComponentAt(i));
            toReturn.append("\n" + temp.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.ip != null) {
      toReturn.append("\nip: " + this.ip.toString());
    }
    else if (this.cr != null) {
      toReturn.append("\ncr: ");
      try {
        for (i = 0; i < this.cr.countComponents(); i++)
          if (this.cr.getComponentAt(i) != null) {
            CertReqMsg temp = new CertReqMsg(this.cr.getComponentAt(i));
            toReturn.append("\n" + temp.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.cp != null) {
      toReturn.append("\ncp: " + this.cp.toString());
    }
    else if (this.p10cr != null) {
      toReturn.append("\np10cr: " + this.p10cr.toString());
    }
    else if (this.popdecc != null) {
      toReturn.append("\npopdecc: ");
      try {
        for (i = 0; i < this.popdecc.countComponents(); i++)
          if (this.popdecc.getComponentAt(i) != null) {
            // Elements of popdecc are parsed as Challenge objects.
            Challenge temp = new Challenge(this.popdecc.getComponentAt(i));
            toReturn.append("\n" + temp.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.popdecr != null) {
      toReturn.append("\npopdecr: ");
      try {
        for (i = 0; i < this.popdecr.countComponents(); i++)
          if (this.popdecr.getComponentAt(i) != null) {
            INTEGER temp = (INTEGER)this.popdecr.getComponentAt(i).getValue();
            toReturn.append("\n" + temp.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.kur != null) {
      toReturn.append("\nkur: ");
      try {
        for (i = 0; i < this.kur.countComponents(); i++)
          if (this.kur.getComponentAt(i) != null) {
            CertReqMsg temp = new CertReqMsg(this.kur.getComponentAt(i));
            toReturn.append("\n" + temp.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.kup != null) {
      toReturn.append("\nkup: " + this.kup.toString());
    }
    else if (this.krr != null) {
      toReturn.append("\nkrr: ");
      try {
        for (i = 0; i < this.krr.countComponents(); i++)
          if (this.krr.getComponentAt(i) != null) {
            CertReqMsg temp = new CertReqMsg(this.krr.getComponentAt(i));
            toReturn.append("\n" + temp.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.krp != null) {
      toReturn.append("\nkrp: " + this.krp.toString());
    }
    else if (this.rr != null) {
      toReturn.append("\nrr: ");
      try {
        for (i = 0; i < this.rr.countComponents(); i++)
          if (this.rr.getComponentAt(i) != null) {
            // Elements of rr are parsed as RevDetails objects.
            RevDetails temp1 = new RevDetails(this.rr.getComponentAt(i));
            toReturn.append("\n" + temp1.toString());
          }
      }
      catch (Exception ex)
      {
        toReturn.append("error");
      }
    }
    else if (this.rp != null) {
      toReturn.append("\nrp: " + this.rp.toString());
    }
    else if (this.nested != null) {
      // nested is printed through the SEQUENCE's own toString, without parsing its elements.
      toReturn.append("\nnested: " + this.nested.toString());
    }

    return toReturn.toString();
  }
}
