// Stand-in for the crypto library's iaik.smime.ess.MLData: MLData ::= SEQUENCE { mailListIdentifier EntityIdentifier, expansionTime GeneralizedTime, mlReceiptPolicy OPTIONAL } (RFC 2634 4.2.1).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import java.util.Date;

public class MLData {
  private EntityIdentifier mailListIdentifier;
  private Date expansionTime;
  private MLReceiptPolicy mlReceiptPolicy;

  public MLData(EntityIdentifier mailListIdentifier, Date expansionTime) {
    this.mailListIdentifier = mailListIdentifier;
    this.expansionTime = expansionTime;
  }
  public MLData(ASN1Object obj) throws CodingException {
    mailListIdentifier = new EntityIdentifier(obj.getComponentAt(0));
    expansionTime = ((GeneralizedTime) obj.getComponentAt(1)).getDate();
    if (obj.countComponents() > 2) mlReceiptPolicy = new MLReceiptPolicy(obj.getComponentAt(2));
  }

  public EntityIdentifier getMailListIdentifier() { return mailListIdentifier; }
  public Date getExpansionTime() { return expansionTime; }
  public MLReceiptPolicy getMLReceiptPolicy() { return mlReceiptPolicy; }
  public void setMLReceiptPolicy(MLReceiptPolicy policy) { mlReceiptPolicy = policy; }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(mailListIdentifier.toASN1Object());
    seq.addComponent(new GeneralizedTime(expansionTime));
    if (mlReceiptPolicy != null) seq.addComponent(mlReceiptPolicy.toASN1Object());
    return seq;
  }
  public String toString() { return "mailList: " + mailListIdentifier + ", expanded " + expansionTime + (mlReceiptPolicy == null ? "" : ", " + mlReceiptPolicy); }
}
