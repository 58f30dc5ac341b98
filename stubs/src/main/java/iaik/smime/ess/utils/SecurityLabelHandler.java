// Stand-in for the crypto library's iaik.smime.ess.utils.SecurityLabelHandler: application hook deciding on a message's ESS security label.
package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

public interface SecurityLabelHandler {
  void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos) throws SecurityLabelException;
}
