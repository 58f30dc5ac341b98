/*
 * Reads one signature or counter signature from a CMS SignedDataStream into a fixed summary,
 * parsing it eagerly in the constructor. parseSignature branches on whether it holds a SignerInfo
 * or a CounterSignature and collects the signer certificate, the signing time, a message digest
 * reference, the content file name (for SignerInfo only) and two sorted lists of encoded time
 * stamps. Counter signatures beneath this one are not read here; callers attach them afterwards
 * through addCounterSignature. The getters hand out the internal lists themselves.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.tsp.TimeStampToken;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.internet.MIMEUtils;

class ETSISignatureInfo implements SignatureInfo {

  private static final Logger logger = LoggerFactory.getLogger(ETSISignatureInfo.class);

  /**
   * Stays -1 only if no id was given; toString then falls back to Object.toString.
   */
  private int               signatureId         = -1;

  private Date              signingTime         = null;

  private X509Certificate   signerCertificate   = null;

  /**
   * Filled only through addCounterSignature; parsing leaves it empty.
   */
  private List<SignatureInfo>  counterSignatures   = new ArrayList<SignatureInfo>();

  private List<SignedDataReference>   signedDataReferences = new ArrayList<SignedDataReference>();

  private String            contentFileName     = null;

  /**
   * DER encodings of the signature time stamp tokens, kept in the order that
   * TimeStampTokenComparator gives.
   */
  private List<byte[]>         signatureTimeStamps = new ArrayList<byte[]>();

  private List<byte[]>         archiveTimeStamps   = new ArrayList<byte[]>();

  ETSISignatureInfo(SignedDataStream signedData, SignerInfo si, int signatureId) throws CMSException, CodingException,
      UniETSIException {
    parseSignature(signedData, si, signatureId);
  }

  ETSISignatureInfo(SignedDataStream signedData, CounterSignature cs, int signatureId) throws CMSException, CodingException,
      UniETSIException {
    parseSignature(signedData, cs, signatureId);
  }

  /**
   * Takes Object so that both signer types share one path. checkSignerType rejects any other type
   * with IllegalArgumentException before any field is set.
   */
  private void parseSignature(SignedDataStream signedData, Object si, int signatureId) throws UniETSIException, CodingException,
      CMSException, CMSParsingException {
    checkSignerType(si);

    this.signatureId = signatureId;

    Attribute attr = null;
    
    CertificateIdentifier certificateIdentifier = null;
    if(si instanceof SignerInfo){
    	certificateIdentifier = ((SignerInfo)si).getSignerIdentifier();
    }else{
    	certificateIdentifier = ((CounterSignature)si).getSignerIdentifier();
    }
    // Any failure to resolve the certificate becomes CERTIFICATE_NOT_FOUND with the identifier
    // text as its detail; the original cause is only logged.
    try {
      this.signerCertificate = UniETSIUtils.getCertificate(signedData, certificateIdentifier);
    } catch (Exception e) {
      logger.error("Nie znaleziono certyfikatu podpisującego w SignedData i magazynach", e);
      throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, certificateIdentifier.toString());
    }

    attr = null;
    if(si instanceof SignerInfo){
    	attr = ((SignerInfo)si).getSignedAttribute(ObjectID.signingTime);
    }else{
    	attr = ((CounterSignature)si).getSignedAttribute(ObjectID.signingTime);
    }
    // A missing signingTime attribute leaves signingTime null, which getSigningTime then returns.
    if (attr != null) {
      this.signingTime = ((SigningTime) attr.getAttributeValue()).get();
    } else {
      this.signingTime = null;
    }
    
    attr = null;
    if(si instanceof SignerInfo){
    	attr = ((SignerInfo)si).getSignedAttribute(ObjectID.messageDigest);
    }else{
    	attr = ((CounterSignature)si).getSignedAttribute(ObjectID.messageDigest);
    }
    // At most one reference is added, built from the signed digest, and only when a messageDigest
    // signed attribute is present; otherwise the list stays empty.
    if (attr != null) {
    	if(si instanceof SignerInfo){
    		SignedDataReference signedDataReference = new SignedDataReference(((SignerInfo)si).getSignedDigest());
    		signedDataReferences.add(signedDataReference);
    	}else{
    		SignedDataReference signedDataReference = new SignedDataReference(((CounterSignature)si).getSignedDigest());
    		signedDataReferences.add(signedDataReference);
    	}
    }

    // Only top-level signers are searched for a file name, so contentFileName stays null for a
    // counter signature.
    if(si instanceof SignerInfo){
    	this.contentFileName = findContentFileName((SignerInfo) si);
    }

    // Signature time stamps come from the standard timeStampToken unsigned attribute, and archive
    // time stamps from the project's archiveTimestamp OID.
    List<TimeStampToken> tsTokens = getTimeStamps(si, ObjectID.timeStampToken);
    for (TimeStampToken timeStampToken : tsTokens) {
      signatureTimeStamps.add(timeStampToken.getEncoded());
    }

    List<TimeStampToken> tsArchivalTokens = getTimeStamps(si, pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp);
    for (TimeStampToken timeStampToken : tsArchivalTokens) {
      archiveTimeStamps.add(timeStampToken.getEncoded());
    }
  }

  /**
   * Returns an empty list when the attribute is absent. Otherwise it turns each attribute value
   * into a TimeStampToken and sorts the result.
   */
  private List<TimeStampToken> getTimeStamps(Object si, ObjectID objId) throws CMSParsingException, CodingException {
    checkSignerType(si);

    List<TimeStampToken> tsTokens = new ArrayList<TimeStampToken>();
    Attribute[] attrArray = null;
    
    if(si instanceof SignerInfo){
    	attrArray = ((SignerInfo)si).getUnsignedAttributes(objId);
    }else{
    	attrArray = ((CounterSignature)si).getUnsignedAttributes(objId);
    }
    

    if (attrArray != null) {
      for (Attribute timeStamp : attrArray) {
        tsTokens.add(new TimeStampToken(timeStamp.getAttributeValue().toASN1Object()));
      }
      Collections.sort(tsTokens, new TimeStampTokenComparator());
    }
    return tsTokens;
  }

  /**
   * Tries contentHint first. Among several such attributes the last one wins, because each loop
   * pass overwrites the name. A name that is null, empty or only whitespace falls back to the
   * signedFilename attribute, where the last one also wins.
   */
  private String findContentFileName(SignerInfo si) throws CodingException {
    String contentFileName = null;

    Attribute[] signedAttributes = si.getSignedAttributes(ObjectID.contentHint);
    if (signedAttributes != null) {
      for (Attribute attribute : signedAttributes) {
        ContentHints contentHints = new ContentHints(attribute.getAttributeValue().toASN1Object());
        contentFileName = MIMEUtils.getContentDispositionFilename(contentHints.getContentDescription());
      }
    }

    if (StringUtils.isBlank(contentFileName)) {
      signedAttributes = si.getSignedAttributes(pl.pelritec.procertum.ObjectID.signedFilename);
      if (signedAttributes != null) {
        for (Attribute attribute : signedAttributes) {
          try {
			contentFileName = UniETSIUtils.getSignedFileName(attribute);
		} catch (UnsupportedEncodingException e) {
			// The method declares only CodingException, so an unsupported encoding is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
        }
      }
    }

    return contentFileName;
  }

  public String getId() {
    return Integer.toString(signatureId);
  }

  public String toString() {
    if (signatureId > -1) {
      // For example, id 3 gives the signer's subject and serial number followed by " (3)".
      return "" + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate) + " (" + signatureId + ")";
    } else return super.toString();
  }


  public X509Certificate getCertificate() {
    return signerCertificate;
  }

  public List<SignatureInfo> getCounterSignatures() {
    return counterSignatures;
  }

  public void addCounterSignature(SignatureInfo counterSignatureInfo) {
    counterSignatures.add(counterSignatureInfo);
  }

  public Date getSigningTime() {
    return signingTime;
  }

  public List<SignedDataReference> getSignedDataReferences() {
    return signedDataReferences;
  }

  public List<byte[]> getOCSPValues() {
    // OCSP values are not extracted, so this always returns an empty immutable list.
    return Collections.emptyList();
  }

  public List<byte[]> getSignatureTimeStamps() {
    return signatureTimeStamps;
  }

  public byte[] getFirstTimeStamp() {
    // Returns the first token after sorting, or null when there is no signature time stamp.
    if (signatureTimeStamps.size() > 0) {
      return signatureTimeStamps.get(0);
    } else
      return null;
  }

  public List<byte[]> getArchiveTimeStamps() {
    return archiveTimeStamps;
  }

  public String getContentFileName() {
    return contentFileName;
  }

  /**
   * Guard shared by parseSignature and getTimeStamps before they cast the Object to one of the two
   * signer types.
   */
  private void checkSignerType(Object si) {
    if (!(si instanceof SignerInfo || si instanceof CounterSignature)) {
      throw new IllegalArgumentException("SignerInfo or CounterSignature object expected");
    }
  }

@Override
public List<Integer> getAnnotations() {
	// Always empty, because no annotations are parsed from the signature.
	return Collections.emptyList();
}

}
