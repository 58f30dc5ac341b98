/*
 * Static helpers over IAIK's streaming SignedDataStream for CAdES signatures. They parse a
 * signature (attaching detached content), find a signer or countersigner by one flat depth-first
 * index, find a signer's certificate in the structure or the local certificate store, read ETSI
 * unsigned attributes (certificate refs, revocation refs, CRL and OCSP values) and compare
 * digests. The index search keeps its counter in a static field, which is why the search entry
 * point is synchronized. Signed digests can be read only after the content has been read to the
 * end, which inputStream2SignedDataStream and checkContentDigest take care of.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.HexUtil;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;
import pelritec.x509.attr.RevocationValues;

public class UniETSIUtils {
	private static final Logger logger = LoggerFactory.getLogger(UniETSIUtils.class);
	
	
	/**
	 * Running position of the depth-first signature search. It is reset to -1 at the start of each
	 * search and changed only from within the synchronized searchForSignnerAndParentById, so
	 * concurrent searches can't mix their counts.
	 */
	private static int searchIndex = -1;
	
	/**
	 * Looks first through the certificates embedded in the SignedData and returns the first one
	 * the identifier matches. Only if none matches does it ask the local certificate store.
	 * Returns null when neither source has the certificate.
	 */
	public static X509Certificate getCertificate(SignedDataStream cms, CertificateIdentifier certID) throws CertificateException, KeyStoreException,
			UniCertificateStoreManagerException, IOException, PKIException {
		X509Certificate retVal = null;
		for (X509Certificate cert : cms.getX509Certificates()) {
			if (certID.identifiesCert(cert)) {
				retVal = cert;
				return retVal;
			}
			// When the identifier is a subject key ID and the direct match failed, the
			// certificate's SubjectKeyIdentifier extension is compared by hand. Certificates
			// without that extension are skipped.
			if (certID instanceof SubjectKeyID) {
				SubjectKeyID subjectKeyID = (SubjectKeyID) certID;
				try {
					SubjectKeyIdentifier skid = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
					if (skid == null)
						continue;
					byte[] keyId = subjectKeyID.getKeyIdentifier();

					// Only bytes from index 4 on take part in the comparison. For example, a
					// 24-byte key identifier is compared as its last 20 bytes against the
					// extension value. A key identifier of 4 bytes or fewer leaves an empty array.
					byte[] otherCertSubExt = ArrayUtils.subarray(keyId, 4, keyId.length);
					if (Arrays.equals(otherCertSubExt, skid.get())) {
						retVal = cert;
						return retVal;
					}
				} catch (X509ExtensionInitException skipException) {
					// skipping this Certificate
					logger.error("Błąd podczas pobierania SubjectKeyIdentifier z certyfikatu", skipException);
					// A certificate whose extension can't be decoded is logged and skipped rather
					// than ending the search.
					continue;
				}
			}
		}
		if (null == retVal && logger.isDebugEnabled())
			logger.debug("Nie znaleziono certyfikatu w SignedData (" + certID.toString() + ")");
		
		// The store is consulted only after the loop found nothing, so the embedded certificates
		// take priority.
		java.security.cert.X509Certificate localCert = UniCertificateStoreManagerFactory.getInstance().getCertificate(certID);
		if (null == localCert) {
			if (logger.isDebugEnabled())
				logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów (" + certID.toString() + ")");
			// retVal is always null here, because every match in the loop returns at once.
			return retVal;
		}
		// The store returns a JCA certificate. Re-parsing its encoding turns it into the IAIK
		// X509Certificate type this method returns.
		retVal = new X509Certificate(localCert.getEncoded());
		return retVal;
	}

	
	/**
	 * Returns the signer or countersignature at the given flat index, or null if the index is past
	 * the last signature.
	 */
	public static Object searchForSignById(SignedDataStream cms, int signatureId) {
		Object[] sArray = searchForSignnerAndParentById(cms, signatureId);
		if (sArray == null) {
			return null;
		}
		return sArray[0];
	}

	
	/**
	 * Returns the object directly above the signature at the given index. This is null for a
	 * top-level SignerInfo and also when the index isn't found.
	 */
	public static Object searchForSignParentById(SignedDataStream cms, int signatureId) {
		Object[] sArray = searchForSignnerAndParentById(cms, signatureId);
		if (sArray == null) {
			return null;
		}
		return sArray[1];
	}

	
	/**
	 * Numbers every signature in pre-order: each SignerInfo gets the next index, then its
	 * countersignatures and their own countersignatures, before the next SignerInfo. For example,
	 * with signer A countersigned by B, B countersigned by C, and a second signer D, the indexes
	 * are A=0, B=1, C=2, D=3. Returns a pair of {found signature, parent}, or null when no index
	 * matches.
	 */
	public synchronized static Object[] searchForSignnerAndParentById(SignedDataStream cms, int signatureId) {
		searchIndex = -1;
		Object[] retData = new Object[2];
		
		SignerInfo[] signerInfos = cms.getSignerInfos();
		for (int x = 0; x < signerInfos.length; x++) {
			SignerInfo signerInfo = signerInfos[x];
			searchIndex++;
			if (signatureId == searchIndex) {
				retData[1] = null;
				retData[0] = signerInfo;
				return retData;
			}

			// This overload returns only attributes of the countersignature type, so no type check
			// is needed at this level, unlike in searchCounterSignature.
			Attribute[] coutersigns = signerInfo.getUnsignedAttributes(ObjectID.countersignature);
			if (coutersigns != null) {
				for (int y = 0; y < coutersigns.length; y++) {
					CounterSignature counterSignature = null;
					try {
						counterSignature = (CounterSignature) coutersigns[y].getAttributeValue();
					} catch (CodingException e) {
						logger.error("Błąd wyszukiwania podpisu o id = " + signatureId, e);
						// A countersignature that can't be decoded aborts the whole search with an
						// unchecked exception instead of being skipped.
						throw new RuntimeException(e);
					}
					searchIndex++;
					if (signatureId == searchIndex) {
						retData[1] = signerInfo;
						retData[0] = counterSignature;
						return retData;
					}
					// The countersignature's own countersignatures are searched before moving to
					// its next sibling, which keeps the pre-order numbering.
					Object[] temp = searchCounterSignature(signatureId, retData, counterSignature);
					if (temp != null) {
						return temp;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Recursive step for nested countersignatures. It advances the shared counter for each
	 * countersignature, records parentCounterSignature as the parent on a match, and fills the
	 * retData array passed in from the top-level search.
	 */
	private static Object[] searchCounterSignature(int signatureId, Object[] retData, CounterSignature parentCounterSignature) {
		Attribute[] coutersigns = parentCounterSignature.getUnsignedAttributes();
		if (coutersigns != null) {
			for (int y = 0; y < coutersigns.length; y++) {
				// getUnsignedAttributes() here returns every unsigned attribute, so attributes of
				// other types are filtered out and don't take an index.
				if (coutersigns[y].getType().equals(ObjectID.countersignature)) {
					CounterSignature counterSignature = null;
					try {
						counterSignature = (CounterSignature) coutersigns[y].getAttributeValue();
					} catch (CodingException e) {
						logger.error("Błąd wyszukiwania podpisu o id = " + signatureId, e);
						throw new RuntimeException(e);
					}
					searchIndex++;
					if (searchIndex == signatureId) {
						retData[1] = parentCounterSignature;
						retData[0] = counterSignature;
						return retData;
					}
					Object[] temp = searchCounterSignature(signatureId, retData, counterSignature);
					if (temp != null) {
						return temp;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Konwertuje podpis podłączony i niepodłączony. Dla podpisu oddzielnego bez podanego dokumentu
	 * używana jest pusta zawartość.
	 * @param signatureStream
	 * @param documentStream
	 */
	public static SignedDataStream inputStream2SignedDataStream(InputStream signatureStream, InputStream documentStream) throws UniETSIException, IOException {
		if(null == signatureStream)
			throw new IllegalArgumentException("'signatureStream' mustn't be null");
		SignedDataStream sStream = null;
		try {
			sStream =  new SignedDataStream(new ASN1InputStream(signatureStream));
			// In EXPLICIT (detached) mode the content is not inside the structure and must be
			// supplied. With no document, empty content is used, so parsing succeeds but any
			// digest check will see zero bytes.
			if( SignedDataStream.EXPLICIT == sStream.getMode() ) {
				if(null == documentStream)
					documentStream = new ByteArrayInputStream(new byte[0]);
				sStream.setInputStream(documentStream); // pobranie contentu podpisu niepodłączonego
			}
			//pobranie content podpisu podłączonego a także wymuszenie zgromadzenia wszystkich danych
			IOUtils.copy(sStream.getInputStream(), new NullOutputStream());
		}
		catch (CMSParsingException e) {
			logger.warn("Bład podczas wczytywania podpisu CAdES", e);
			// A stream that can't be parsed as SignedData is reported as an unsigned document, not
			// as an I/O error.
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		return sStream;
	}

	/**
	 * Returns null both when the object is neither a SignerInfo nor a CounterSignature and when
	 * the certificate-refs attribute is absent.
	 */
	public static CompleteCertificateRefs getCompleteCertificateRefs(Object signerOrCounterSign) throws CodingException {
		Attribute attr = null;
		CompleteCertificateRefs compCertRefs = null;
		if (signerOrCounterSign instanceof SignerInfo) {
			attr = ((SignerInfo) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		} else if (signerOrCounterSign instanceof CounterSignature) {
			attr = ((CounterSignature) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		}
		if (attr == null) {
			return null;
		}

		compCertRefs = new CompleteCertificateRefs(attr.getAttributeValue().toASN1Object());
		return compCertRefs;
	}

	/**
	 * Same lookup as getCompleteCertificateRefs, but for the revocation-refs attribute. It also
	 * returns null for an unknown object type or a missing attribute.
	 */
	public static CompleteRevocationRefs getCompleteRevocationRefs(Object signerOrCounterSign) throws CodingException {
		Attribute attr = null;
		CompleteRevocationRefs compCrlRefs = null;
		if (signerOrCounterSign instanceof SignerInfo) {
			attr = ((SignerInfo) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		} else if (signerOrCounterSign instanceof CounterSignature) {
			attr = ((CounterSignature) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		}
		if (attr == null) {
			return null;
		}
		compCrlRefs = new CompleteRevocationRefs(attr.getAttributeValue().toASN1Object());
		return compCrlRefs;
	}

	/**
	 * Unlike the refs getters, an unknown object type is rejected with IllegalArgumentException.
	 * getOCSPVals decodes the same revocation-values attribute, so both lists come from one
	 * attribute.
	 */
	public static List<X509CRL> getCRLVals(Object signerOrCounterSign) throws CodingException {
		Attribute attr = null;
		if (signerOrCounterSign instanceof SignerInfo) {
			attr = ((SignerInfo) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		} else if (signerOrCounterSign instanceof CounterSignature) {
			attr = ((CounterSignature) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}

		RevocationValues revVals = new RevocationValues();
		revVals.decode(attr.getAttributeValue().toASN1Object());
		return revVals.getCRLs();
	}

	public static List<BasicOCSPResponse> getOCSPVals(Object signerOrCounterSign) throws CodingException {
		Attribute attr = null;
		if (signerOrCounterSign instanceof SignerInfo) {
			attr = ((SignerInfo) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		} else if (signerOrCounterSign instanceof CounterSignature) {
			attr = ((CounterSignature) signerOrCounterSign).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}

		RevocationValues revVals = new RevocationValues();
		revVals.decode(attr.getAttributeValue().toASN1Object());
		return revVals.getOCSPs();
	}
	
	/**
	 * Requires all SignerInfos to have the same digest algorithm and the same signed digest as the
	 * first one, meaning every signer signed identical content. A single signer always passes. The
	 * first mismatch throws INVALID_HASH_VALUE.
	 */
	public static void checkSignerInfoDigests(SignedDataStream sds) throws CMSException, UniETSIException {
		byte[] hash1;
		AlgorithmID algo;
		// pobierz pierwszy skrót i algorytm skrótu
		SignerInfo[] signers = sds.getSignerInfos();
		// Assumes at least one SignerInfo. The stream's content must already have been read so
		// that the signed digests are available.
		hash1 = signers[0].getSignedDigest();
		algo = signers[0].getDigestAlgorithm();

		logger.debug("Hash[0]: {}", HexUtil.bytesToHex(hash1));
		for (int i = 1; i < signers.length; i++) {
			SignerInfo signer = signers[i];
			byte[] hash2 = signer.getSignedDigest();

			logger.debug("Hash[{}]: {}", i, HexUtil.bytesToHex(hash2));

			if (false == signer.getDigestAlgorithm().equals(algo)) {
				logger.error("Algorytmy skrótów są różne");
				throw new UniETSIException(PKIErrorCode.INVALID_HASH_VALUE);
			}

			if (false == Arrays.equals(hash1, hash2)) {
				logger.error("Skróty w podpisach są różne");
				throw new UniETSIException(PKIErrorCode.INVALID_HASH_VALUE);
			}
		}
	}
		
	public static void checkContentDigest(InputStream input, InputStream detachedContent) throws PKIException, IOException, NoSuchAlgorithmException{
	    SignedDataStream signedDataStream = null;
	    try{
	    	signedDataStream = new SignedDataStream(new ASN1InputStream(input));
	    } catch (CMSParsingException e) {
	    	throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
	    }
	    
	    AlgorithmID[] digestAlgorithms = signedDataStream.getDigestAlgorithms();
	    // Only the first listed digest algorithm is used to hash the data. It is then compared
	    // against signer 0's digest.
	    AlgorithmID algorithmID = digestAlgorithms[0];
	    byte[] digest = null;
	    
	    //jesli podpis jest oddzielny(EXPLICT), oblicz digest na podstawie detatchedContent
	    if (SignedDataStream.EXPLICIT == signedDataStream.getMode()){
	    	// A detached signature has no content of its own, so the document is mandatory here.
	    	if (null == detachedContent){
	    		throw new IllegalArgumentException("document can't be null in explicit signature");
	    	}
	    	signedDataStream.setInputStream(detachedContent);
	    	DigestOutputStream digestOut = new DigestOutputStream(new NullOutputStream(), MessageDigest.getInstance(algorithmID.getName()));
	    	IOUtils.copy(signedDataStream.getInputStream(), digestOut);
	    	digest = digestOut.getMessageDigest().digest();
	    } else {
	    	//dla podpisow podlaczonych
	        DigestOutputStream digestOut = new DigestOutputStream(new NullOutputStream(), MessageDigest.getInstance(algorithmID.getName()));
	    	IOUtils.copy(detachedContent, digestOut);
	    	digest = digestOut.getMessageDigest().digest();
	
	    }
	    
	    //Uzupełnienie CMS-a o podpisane dane tylko po to, aby wyciągnąć skróty z informacji o podpisie
	    signedDataStream.setBlockSize(2048);
	    // Writing the whole ContentInfo to a null sink drives the stream through the content, so
	    // that the signed digest of signer 0 can be read afterwards.
	    ContentInfoStream contentInfoStream = new ContentInfoStream(signedDataStream);
	   
	    try {
	        contentInfoStream.writeTo(new NullOutputStream());
	        byte[] digestSigned = signedDataStream.getSignedDigest(0);

	        if (false == Arrays.equals(digest, digestSigned)) {	        	  
	        	logger.error("Skrót ("+ algorithmID.getName()+") obliczony z danych i skrót w strukturze są różne");
	        	logger.error("Skrót obliczony z danych: " + HexUtil.bytesToHex(digest));
	            logger.error("Skrót w strukturze:       " + HexUtil.bytesToHex(digestSigned));

	            throw new UniETSIException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
	        }
	    } catch (Exception e) {
	        logger.error("Błąd podczas sprawdzania skrótu z dokumentu i znajdującego się w podpisie", e);
	        // Errors that are already PKIExceptions, including the digest mismatch thrown above,
	        // pass through unchanged. Any other error is wrapped as UNEXPECTED_EXCEPTION carrying
	        // its class name and message.
	        if(e instanceof PKIException)
	            throw (PKIException)e;
	        else{
	            throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION,e.getClass().getSimpleName(), e.getMessage());
	        }
	    }
	} 

	/**
	 * Accepts only a signedFilename attribute whose value is an OCTET STRING. The bytes are
	 * decoded as windows-1250 text. Any other attribute type throws IllegalArgumentException, and
	 * any other value type throws CodingException.
	 */
	public static String getSignedFileName(Attribute signedFileName) throws CodingException, UnsupportedEncodingException {
		if(false == signedFileName.getType().equals(ObjectID.signedFilename))
			throw new IllegalArgumentException("Illegal attribute type. Expected type: "+ObjectID.signedFilename.getNameAndID());
		ASN1Object object = signedFileName.getAttributeValue().toASN1Object();
		if(object instanceof OCTET_STRING){
			OCTET_STRING octetString = (OCTET_STRING)object;
			return new String((byte [])octetString.getValue(),"windows-1250");
		}
		throw new CodingException("Cannot decode signedFilename attribute. Expected OCTET_STRING!");
	}

}
