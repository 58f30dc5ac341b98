/*
 * Reads one XAdES signature once, in the constructor, and stores the results for the getters. It
 * stores the signature id, the signed signing time, the DER-encoded signature and archive
 * timestamps, the OCSP responses, the signer certificate taken from KeyInfo, the
 * counter-signatures and the references to signed data. Each counter-signature is read by a nested
 * SignerCertificateFinder, so the results form a tree. The getters return the internal lists
 * themselves, so changes made by a caller show up in this object.
 */
package pl.pelritec.procertum.xades;

import iaik.utils.Util;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.internet.MIMEUtils;

/**
 * Klasa ułatwiająca pobieranie danych o podpisie ze struktur danych 
 * specyficznych dla XAdES.
 * <p>
 * Dane o podpisie są pobierane ze struktur {@link iaik.xml.crypto.xades.XAdESSignature}.
 */
class SignerCertificateFinder implements SignatureInfo {
	/** Logger */
	private static final Logger logger = 
		LoggerFactory.getLogger(SignerCertificateFinder.class);
		
	/** Identyfikator podpisu w obrębie dokumentu */
	String signatureId;
	/** Czas podpisu */
	Date signingTime = null;
	/** Certyfikat podpisującego */
	private X509Certificate certificate = null;
	/** Kontrpodpisy */
	private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
	/** Podpisane obiekty */
	private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();
	/** Dane OCSP */
	private List<byte[]> ocspValues = new ArrayList<byte[]>();
	/** Lista podpisów czasu */
	private List<byte[]> signatureTimeStamps = new ArrayList<byte[]>();
	/** Lista archiwizacyjnych podpisów czasu */
	private List<byte[]> archiveTimeStamps = new ArrayList<byte[]>();
	
	/**
	 * 
	 * Utwórz nowy odbiór informacji ze struktur XAdES
	 * @param sig podpis XAdES
	 * @throws PKIException
	 * @throws IOException
	 */
	public SignerCertificateFinder(XAdESSignature sig)
	throws PKIException, IOException{
		this.signatureId = sig.getId();
		
		// Pobierz sygnatury czasowe
		List signatureTimeStamps = SignatureUtil.getUnsignedPropertyValues(sig, ObjectID.timeStampToken);
		// Only tokens of type TSPTimeStampTokenImpl are kept, and other token types are skipped
		// without notice. The list can therefore hold fewer entries than there are timestamp
		// properties. If DER encoding fails, construction stops with a PKIException.
		for (Iterator iterator = signatureTimeStamps.iterator(); iterator.hasNext();) {
			SignatureTimeStamp timeStamp = (SignatureTimeStamp) iterator.next();
			TimeStampToken timeToken = timeStamp.getTimeStampToken();
			if (timeToken instanceof TSPTimeStampTokenImpl){
				try {
					this.signatureTimeStamps.add(((TSPTimeStampTokenImpl)timeToken).getDEREncoded());
				} catch (TimeStampTokenException e) {
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
				}
			}
		}
		
		// Pobierz archiwizacyjne sygnatury czasowe
		List archiveTimeStamps = SignatureUtil.getUnsignedPropertyValues(sig, ObjectID.id_aa_ets_archiveTimestamp);
		// Handled the same way as the signature timestamps above, but stored in archiveTimeStamps.
		for (Iterator iterator = archiveTimeStamps.iterator(); iterator.hasNext();) {
			ArchiveTimeStamp timeStamp = (ArchiveTimeStamp) iterator.next();
			TimeStampToken timeToken = timeStamp.getTimeStampToken();
			if (timeToken instanceof TSPTimeStampTokenImpl){
				try {
					this.archiveTimeStamps.add(((TSPTimeStampTokenImpl)timeToken).getDEREncoded());
				} catch (TimeStampTokenException e) {
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
				}
			}
		}
		// Each counter-signature is read recursively into its own finder, so its certificate,
		// timestamps and references are available through getCounterSignatures. Any exception
		// thrown while reading it stops construction of this object too.
		for (Iterator iterator = 
			SignatureUtil.getUnsignedPropertyValues(sig, ObjectID.countersignature).iterator(); 
		iterator.hasNext();) {
			CounterSignature counterSignature = (CounterSignature) iterator.next();
			this.counterSignatures.add(
					new SignerCertificateFinder(
							(XAdESSignature)counterSignature.getSignature()));
		}
		// If the signed SigningTime property is absent, signingTime stays null.
		SigningTime signingTimeObj = 
			(SigningTime)SignatureUtil.getSignedPropertyValue(sig, ObjectID.signingTime);
		if (null != signingTimeObj)
			this.signingTime = signingTimeObj.getDate();
		
		// Only the first RevocationValues property is read, and from it only the OCSP responses,
		// kept as raw bytes.
		List revocationValues = SignatureUtil.getUnsignedPropertyValues(sig, ObjectID.id_aa_ets_revocationValues);
		if (null != revocationValues && revocationValues.size() > 0){
			RevocationValues rvalues = (RevocationValues) revocationValues.get(0);
			
			List ocspList = rvalues.getOCSPValues();
			if (null != ocspList){
				for (Iterator iterator = ocspList.iterator(); iterator.hasNext();) {
					EncapsulatedOCSPValue value = (EncapsulatedOCSPValue) iterator.next();
					this.ocspValues.add(value.getOCSPResponse());
				}
			}
		}
		KeyInfo keyInfo = sig.getKeyInfo();
		
		// KeyInfo entries are scanned in order, and the loop ends at the first X509Data that
		// yields a certificate. An X509Data that yields none lets the scan go on to the next
		// entry.
		for (Iterator iterator = keyInfo.getContent().iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if (element instanceof X509Data){
				List x509DataList = (List)((X509Data)element).getContent();
				
				/* Pobierz certyfikaty */
				List<X509Certificate> certificatesList = new ArrayList<X509Certificate>();
				UniCertificateStoreManager uStore = UniCertificateStoreManagerFactory.getInstance(); 
				
				// Embedded certificates are taken as they are. An X509IssuerSerial is looked up in
				// the certificate store by issuer name and serial number, and is dropped if the
				// store has no match.
				for (Iterator x509DataIt = x509DataList.iterator(); x509DataIt.hasNext();) {
					Object element2 = x509DataIt.next();
					if (element2 instanceof X509Certificate){
						certificatesList.add( (X509Certificate) element2);
					}
					else if (element2 instanceof X509IssuerSerial){
						X509Certificate cert = uStore.getCertificate(
								new X500Principal(((X509IssuerSerial)element2).getIssuerName()), 
								((X509IssuerSerial)element2).getSerialNumber());
						if (null != cert)
							certificatesList.add(cert);
					}
				}
				
				/* 
				 * Przy więcej niż jednym certyfikacie ustal certyfikat podpisującego korzystając
				 * z wbudowanych mechanizmów IAIK
				 */
				switch (certificatesList.size()) {
				case 1:
					this.certificate = certificatesList.get(0);
					break;
				case 0:
					break;
				// With two or more certificates, they are arranged into a chain and the first
				// element of that chain is taken as the signer. If arranging throws a
				// CertificateException, the error is logged and the first certificate in document
				// order is used instead.
				default:
					// Ustal ścieżkę certyfikacji na podstawie dostarczonych certyfikatów
					try {
						X509Certificate [] path = Util.arrangeCertificateChain(CertificateUtils.convert(certificatesList.toArray(new X509Certificate[0])), false);
						this.certificate = path[0];
					} catch (CertificateException e) {
						logger.error("Błąd podczas budowania ścieżki certyfikacji na podstawie certyfikatów znajdujących się w podpisie", e);
					}
					
					// w razie niepowodzenia użyj pierwszego certyfikatu
					if (null == this.certificate)
						this.certificate = certificatesList.get(0);
				}
			}
			if (null != this.certificate)
				break;
		}
		
		// The DataObjectFormat entries are used only to find a file name for each signed
		// reference.
		List dataObjectFormats = SignatureUtil.copyDataObjectFormats(sig);
		
		List references = sig.getSignedInfo().getReferences();
		
		try {
			if (null != references) {

				for (int j = 0; j < references.size(); j++) {
					Reference ref = (Reference) references.get(j);
					String uri = ref.getURI();
					
					// A reference is kept if it has a URI and either has no Type, or its Type is
					// the XMLDSig Object type or equals Transform.ENVELOPED. For example, a
					// reference whose Type names SignedProperties is skipped.
					if (((null != ref.getType())
							&& (!ref.getType().equals(javax.xml.crypto.dsig.XMLSignature.XMLNS + "Object")) && (!ref
							.getType()
							.equals(Transform.ENVELOPED)))
							|| null == uri)
						continue;

					DataObjectFormat format = null;
					// The first DataObjectFormat whose ObjectReference URI equals "#" plus this
					// reference's Id is used. The loop condition stops the search once a match is
					// found.
					for (Iterator iterator = dataObjectFormats.iterator(); iterator
							.hasNext() && null == format;) {
						DataObjectFormat elem = (DataObjectFormat) iterator
						.next();
						String referenceUri = elem.getObjectReference().getURI();
						if (null != referenceUri
								&& referenceUri.equals("#" + ref.getId())) {
							format = elem;
						}
					}
					SignedDataReference reference = null;
					// When a matching format exists, the file name is taken from the
					// Content-Disposition in its description. Otherwise the reference is built
					// without a file name.
					if (null != format) {
						reference = new SignedDataReference(new URI(uri), ref.getDigestValue(), ref.getId(),  
								MIMEUtils.getContentDispositionFilename(format.getDescription()));
					} else {
						reference = new SignedDataReference(new URI(uri), ref.getDigestValue(), ref.getId());
					}
					
					reference.setTransforms(ref.getTransforms());
					
					this.signedDataReferences.add(reference);
				}
			}
		} catch (URISyntaxException e) {
			// A malformed reference URI makes the whole construction fail, not just the skipping
			// of that one reference.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	public String getId() {
		return signatureId;
	}
	
	public X509Certificate getCertificate() {
		return this.certificate;
	}
	
	public List<SignatureInfo> getCounterSignatures() {
		return this.counterSignatures;
	}
	
	public Date getSigningTime() {
		return this.signingTime;
	}
	
	public List<SignedDataReference> getSignedDataReferences() {
		return this.signedDataReferences;
	}
	
	public List<byte[]> getOCSPValues() {
		return this.ocspValues;
	}
	
	public List<byte[]> getSignatureTimeStamps(){
		return this.signatureTimeStamps;
	}
	
	public List<byte[]> getArchiveTimeStamps(){
		return this.archiveTimeStamps;
	}

	/**
	 * Returns the DER bytes of the first signature timestamp that was kept, or null if there are
	 * none.
	 */
	public byte [ ] getFirstTimeStamp(){
		if (this.signatureTimeStamps.size() > 0)
			return this.signatureTimeStamps.get(0);
		else
			return null;
	}
	
    /**
     * Returns the first reference URI that is neither empty nor a same-document fragment. For
     * example, with references "#obj1", "" and "doc.xml", the result is "doc.xml". Returns null if
     * there is no such URI.
     */
    public URI getDocumentUri(){
	    for (SignedDataReference signedDataReference : signedDataReferences) {
		    String uri = signedDataReference.getURI().toString();
		    if (uri != null && (!uri.equals("")) && !uri.startsWith("#"))
		    	return signedDataReference.getURI();
	    }
	    return null;
    }
    
    /**
     * When an id is present, the text shows the certificate's subject and serial number followed
     * by the id in brackets. Otherwise it falls back to the default Object text.
     */
    public String toString(){
    	if (this.getId() != null)
    		return "" + CertificateInfoUtil.getSubjectAndSerialNumberString(this.getCertificate()) + " (" + this.getId() + ")";
    	else
    		return super.toString();
    }

	/**
	 * Always null for XAdES signatures read here.
	 */
	public String getContentFileName() {
		return null;
	}

	/**
	 * Always an empty immutable list.
	 */
	public List<Integer> getAnnotations() {
		return Collections.emptyList();
	}
	
}
