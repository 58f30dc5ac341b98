package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;

/**
 * This class extends the <code>ESSLayer</code> to represent
 * a signed SignedContent layer. For information about a securiyt faciltity
 * read access to the most inner layer must be secured via a
 * <code>ESSSecurityLabel</code> facility. Additionally an EquivalentLabels
 * facility can be defined. In case of multiple SignerInfos, ReceiptRequests
 * can be defined for several or all signers. Moreover MLExpansionHistory
 * facilities can be defined for several or all signers. but note that
 * the signer infos, storing the mlExpansionHistory attribute, must secure
 * all MAIL facilities comprised in the message or none.
 *
 *
 * @see iaik.smime.ess.utils.ESSLayer
 * @see iaik.smime.ess.utils.SignerInfoVerificationResult
 */
public class SignedESSLayer extends ESSLayer {

  /**
   * Null means no results were ever set; allSignaturesValid and both getters rely on this
   * distinction.
   */
  private SignerInfoVerificationResult[] verificationResults;

  private SignerInfo[] signerInfosWithMLExpansionHistory;
  private MLExpansionHistory mlExpansionHistory;
  private SignerInfo[] signerInfosWithReceiptRequest;
  private ReceiptRequest receiptRequest;
  private boolean outerLayer;

  /**
   * Creates a new <code>SignedESSLayer</code> for the given
   * <code>SignedContent</code> to be parsed further.
   *
   * @param signedContent the SignecContent to be parsed
   */
  public SignedESSLayer(SignedContent signedContent) {
    super(signedContent, 0);
  }

  /**
   * Tests all signatures of the signed content. Note
   * that this method returns false if no <code>SignerInfo</code>
   * verification results are set on this layer.
   *
   * @return a <code>boolean</code> value
   */
  public boolean allSignaturesValid() {
    // An empty array that has been set makes the loop run zero times, so the result is true. Only
    // null gives false.
    if (verificationResults != null) {
      for (int i = 0; i < verificationResults.length; i++) {
        // status 1 denotes a valid signature
        if (verificationResults[i].getVerificationStatus() != 1) {
          return false;
        }
      }
      // all signatures valid
      return true;
    }
    // no verification results
    return false;
  }

  /**
   * Returns the <code>ESSSecurityLabel</code> facility set on this
   * this signed content layer.
   * Note that this result is <code>null</code> iff no
   * <code>ESSSecurityLabel</code> attribute is set on the signer
   * info's.
   *
   * @return the security label
   * @exception ESSException if multiple inconsistent security labels are encoded
   * @exception CodingException if the encode <code>ESSSecurityLabel</code>s
   *   are erroneous.
   */
  public ESSSecurityLabel getESSSecurityLabel() throws CodingException, ESSException {
    // The cast relies on this layer wrapping a SignedContent.
    return ESSUtil.getESSSecurityLabel((SignedContent)content_);
  }

  /**
   * Returns the <code>EquivalentLabels</code> facility set on this
   * this signed content layer. Note that this result is <code>null</code>
   * iff no <code>EquivalentLabels</code> attribute is set on the signer
   * info's.
   *
   * @return the security label
   * @exception ESSException if multiple inconsistent equivalent labels facilities are encoded
   * @exception CodingException if the encode <code>EquivalentLabels</code>
   *   facilities are erroneous.
   */
  public EquivalentLabels getEquivalentLabels() throws CodingException, ESSException {
    return ESSUtil.getEquivalentLabels((SignedContent)content_);
  }

  /**
   * Returns the ML Expansion History found in the most inner ESS layer.
   *
   * @return MLExpansionHistory
   */
  public MLExpansionHistory getMLExpansionHistory() {
    return mlExpansionHistory;
  }

  /**
   * Returns the <code>ReceiptRequest</code> set on this layer.
   *
   * @return the <code>ReceiptRequest</code>, or <code>null</code> if none is set
   */
  public ReceiptRequest getReceiptRequest() {
    return receiptRequest;
  }


  /**
   * Returns all verification results of this signed ESS layer.
   *
   * @return all verification results, an empty array if none are set
   */
  public SignerInfoVerificationResult[] getSignerInfoVerificationResults() {
    // When results are set, the internal array itself is returned, so changes callers make to it
    // alter this layer's results. When unset, a new empty array is returned on each call.
    if (verificationResults == null) {
      // return empty list
      return new SignerInfoVerificationResult[0];
    }
    return verificationResults;
  }

  /**
   * Returns a SignerInfos verification result of the specified
   * signer or <code>null</code> if no such verification
   * result exists.
   *
   * @param signerID the signer id identifying the signer
   * @return SignerInfoVerificationResult
   */
  public SignerInfoVerificationResult getSignerInfoVerificationResults(CertificateIdentifier signerID) {
    if (verificationResults != null) {
      for (int i = 0; i < verificationResults.length; i++) {
        SignerInfoVerificationResult singleResult = verificationResults[i];
        // Returns the first result whose signer ID equals the given one; any further matches are
        // ignored.
        if (singleResult.getSignerID().equals(signerID)) {
          // return the found verification result
          return singleResult;
        }
      }
      // not found
      return null;
    }
    // no verification results
    return null;
  }

  /**
   * Returs all SignerInfos storing an mlExpansionHistory attribute
   * or an empty array if no SignerInfo storing an mlExpansionHistory
   * attribute exists.
   *
   * @return SignerInfo[] the signer infos for which an ML expansion history was defined
   */
  public SignerInfo[] getSignerInfosWithMLExpansionHistory() {
    if (signerInfosWithMLExpansionHistory == null) {
      // return empty list
      signerInfosWithMLExpansionHistory = new SignerInfo[0];
    }
    return signerInfosWithMLExpansionHistory;
  }

  /**
   * Returs all SignerInfos storing a receiptRequest attribute
   * or an empty array if no SignerInfo storing a receiptRequest
   * attribute exists.
   *
   * @return SignerInfo[] the signer infos for which a receipt request was defined
   */
  public SignerInfo[] getSignerInfosWithReceiptRequest() {
    if (signerInfosWithReceiptRequest == null) {
      // return empty list
      signerInfosWithReceiptRequest = new SignerInfo[0];
    }
    return signerInfosWithReceiptRequest;
  }

  /**
   * Returns whether this layer was detected to be the outer most previous
   * mentioned <code>securityRestraintLayer</code>.
   *
   * @return boolean
   */
  public boolean isOuterLayer() {
    return outerLayer;
  }

  /**
   * Public and unchecked; the flag is simply whatever the caller last set.
   */
  public void setIsOuterLayer(boolean outerLayer) {
    this.outerLayer = outerLayer;
  }

  /**
   * Sets the signer infos and the history together so that the pair stays consistent. The array is
   * kept by reference.
   */
  void setMLExpansionHistory(SignerInfo[] signerInfos, MLExpansionHistory mlExpansionHistory) {
    signerInfosWithMLExpansionHistory = signerInfos;
    this.mlExpansionHistory = mlExpansionHistory;
  }

  /**
   * Sets the signer infos and the request together as a pair. A null array is turned into an empty
   * one by the getter.
   */
  void setReceiptRequest(SignerInfo[] signerInfos, ReceiptRequest receiptRequest) {
    signerInfosWithReceiptRequest = signerInfos;
    this.receiptRequest = receiptRequest;
  }

  /**
   * Passing null resets the layer to "no results", which makes allSignaturesValid return false.
   */
  void setSignerInfoVerificationResults(SignerInfoVerificationResult[] results) {
    verificationResults = results;
  }

}
