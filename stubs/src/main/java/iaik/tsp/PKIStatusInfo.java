// Stand-in for the crypto library's iaik.tsp.PKIStatusInfo: SEQUENCE { status PKIStatus, statusString PKIFreeText OPTIONAL, failInfo PKIFailureInfo OPTIONAL }.
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

public class PKIStatusInfo {
  private PKIStatus status;
  private PKIFreeText freeText;
  private PKIFailureInfo failureInfo;

  public PKIStatusInfo(PKIStatus status) { this.status = status; }
  public PKIStatusInfo(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 3)
      throw new CodingException("PKIStatusInfo must be a SEQUENCE of one to three");
    status = new PKIStatus(obj.getComponentAt(0));
    for (int i = 1; i < obj.countComponents(); i++) {
      ASN1Object c = obj.getComponentAt(i);
      if (c instanceof SEQUENCE && freeText == null && failureInfo == null) freeText = new PKIFreeText(c);
      else if (c instanceof BIT_STRING && failureInfo == null) failureInfo = new PKIFailureInfo(c);
      else throw new CodingException("Unexpected component in PKIStatusInfo");
    }
  }

  public PKIStatus getPKIStatus() { return status; }
  public PKIFreeText getPKIFreeText() { return freeText; }
  public PKIFailureInfo getPKIFailureInfo() { return failureInfo; }
  public void setPKIFreeText(PKIFreeText freeText) { this.freeText = freeText; }
  public void setPKIFailureInfo(PKIFailureInfo failureInfo) { this.failureInfo = failureInfo; }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(status.toASN1Object());
    if (freeText != null) seq.addComponent(freeText.toASN1Object());
    if (failureInfo != null) seq.addComponent(failureInfo.toASN1Object());
    return seq;
  }
  public String toString() { return "status: " + status + (freeText == null ? "" : ", text: " + freeText) + (failureInfo == null ? "" : ", failInfo: " + failureInfo); }
}
