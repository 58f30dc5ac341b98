// Stand-in for the crypto library's iaik.smime.ess.MLExpansionLoopException: a mail list would expand a message it already expanded.
package iaik.smime.ess;

public class MLExpansionLoopException extends ESSException {
  private final EntityIdentifier mailList;

  public MLExpansionLoopException(EntityIdentifier mailList) {
    super("Mail list expansion loop: " + mailList);
    this.mailList = mailList;
  }

  public EntityIdentifier getMailListIdentifier() { return mailList; }
}
