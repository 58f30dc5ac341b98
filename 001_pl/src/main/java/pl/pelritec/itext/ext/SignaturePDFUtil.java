package pl.pelritec.itext.ext;

import com.lowagie.text.DocumentException;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDeveloperExtension;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Hex;

public class SignaturePDFUtil
{
	/**
	 * Znajduje pierwszy numer bajtu od którego zaczyna się dane wystąpienie
	 * sekwencji bajtów w innej sekwencji bajtów. Np w [1,2,3,4,5,6,7,8,9],
	 * znajdzie,że sekwencja bajtów [4,5,6] zaczyna się od pozycji nr 3 (liczonej od 0).
	 * Należy używać tej metody ostrożnie bo ma ona złożoność O(n^2)
	 * @param src
	 * @param bytesToFind
	 * @return pozycja lub wartość -1 jeśli nie znaleziono sekwencji
	 */
	public static int findPositionOfBytes(byte[] src, byte[] bytesToFind)
	{
		byte[] check = new byte[bytesToFind.length];
		// Each position p is checked by copying bytesToFind.length bytes from p, so p must leave
		// room for the whole pattern inside src.
		for(int p = 0; p < src.length - bytesToFind.length;p++)
		{
			// Optymalizacja algorytmu
			if(bytesToFind[0] != src[p])
				;
			else
			{
				// The first byte has already matched, so only candidate positions pay for the
				// array copy and comparison. Every other position costs one byte check.
				System.arraycopy(src,p,check,0, check.length);
				if(Arrays.equals(bytesToFind, check))
					return p;
			}
		}
		// -1 means the pattern was not found. Callers treat this as "signature not located".
		return -1;
	}
	
	/**
	 * Dodanie znacznika czasu do podpisu PDF.
	 * @param inPDF PDF, szyfrogram wejściowy
	 * @param outPDF PDF wyjściowy
	 * @param outTimestamp Stream wyjściowy dla obiektu SignatureTimeStampToken
	 * 				(znacznik czasu dla podpisu PDF). Jeśli null, obiekt nie zostanie zapisany.
	 * @param timestampURL Adres usługi znaczników czasu  
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws TSAClientException 
	 * @throws CodingException 
	 * @throws CMSException 
	 */
	public static void addSignatureTimestamp(
			InputStream inPDF, OutputStream outPDF, OutputStream outTimestamp,String timestampURL) 
			throws IOException, NoSuchAlgorithmException, TSAClientException, CodingException, CMSException
	{
		PdfReader pdfReader = null;
		try
		{
			// The whole PDF is held in memory because it is patched byte by byte and written back
			// unchanged apart from the signature.
			byte[] pdfBytes = IOUtils.toByteArray(inPDF);
			pdfReader = new PdfReader(pdfBytes);
			
			AcroFields acroFields = pdfReader.getAcroFields();
			ArrayList<String> sigNames = acroFields.getSignatureNames();
			
			byte[] signature = null;
			byte[] signatureHex = null;
			
			// Exactly one signature is required, so sigNames.get(0) below is the only candidate.
			if(sigNames.size() == 0)
				throw new IllegalArgumentException("iText: No signatures found in PDF Document");
			
			else if(sigNames.size() > 1)
				throw new IllegalArgumentException("iText: More than one signature found in PDF Document");

			int signaturePosition = -1;
			
			String sigName = sigNames.get(0).toString();
			
			PdfDictionary dictionary = acroFields.getSignatureDictionary(sigName);
			Set<PdfName> dictionaryKeys = dictionary.getKeys();
			for(PdfName pdfName: dictionaryKeys)
			{
				Object dirObject = dictionary.getDirectObject(pdfName);
				
				String keyName = pdfName.toString();
				
				if(keyName.equals("/Contents"))
				{
					if(dirObject instanceof PdfString) 
					{
						signature = ((PdfString)dirObject).getBytes();

						signatureHex = Hex.encode(signature);
						
						// The signature is found by searching the raw file bytes for the hex text
						// of /Contents. The match is byte-exact, so the hex digits in the file
						// must have the same case as the output of Hex.encode.
						signaturePosition = findPositionOfBytes(pdfBytes, signatureHex);
						
						break;
					}
				} 
			}
			
			// This is reached when /Contents is missing, is not a PdfString, or its hex text does
			// not appear in the file.
			if(signaturePosition == -1)
				throw new IllegalStateException("iText: Cannot find signature in bytes of PDF file");
				
			ContentInfo cis = null;			
			cis = new ContentInfo(new ByteArrayInputStream(signature));
			SignedData sd = new SignedData(cis.getContentInputStream());
			SignerInfo[] signerInfos = sd.getSignerInfos();
			
			for(SignerInfo signerInfo: signerInfos)
			{
				// A new TSA client is created for every signer, so each SignerInfo causes a
				// separate request to timestampURL.
				TSAClient tsaClient = new TSAClientBouncyCastle(timestampURL);
				
				// Each signer gets a timestamp over the SHA-1 hash of its own signature value, not
				// over the document. This binds the token to that signer's signature.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(signerInfo.getSignatureValue());
				
				// The first argument is passed as null. Only the precomputed digest is sent to the
				// timestamp service.
				byte[] timeStampToken;
				try { timeStampToken = tsaClient.getTimeStampToken(null, digest); } catch (Exception e) { throw new TSAClientException(e); }
				
				// Jeśli chcemy zapisać znacznik czasu jako oddzielny plik
				if(outTimestamp != null)
				{
					// Every signer's token goes to the same stream, one after another. With
					// several signers, outTimestamp receives the tokens concatenated.
					IOUtils.write(timeStampToken, outTimestamp);
				}
				
				SignatureTimeStampToken stst = new SignatureTimeStampToken(DerCoder.decode(timeStampToken));

				// The timestamp is added as an unsigned attribute, so the signed attributes and
				// the existing signature value stay valid.
				signerInfo.addUnSignedAttribute(new Attribute(stst));
			}

			// The ContentInfo is rebuilt from the modified SignedData so that the added attributes
			// appear in the encoding.
			cis = new ContentInfo(sd);
			byte[] newSignature = cis.getEncoded();
			
			byte[] newSignatureHex = Hex.encode(newSignature);
			
			// Nie ma tyle miejsca zeby wsadzic nowy podpis
			if(signatureHex.length < newSignatureHex.length)
				throw new IllegalArgumentException(
						"iText: This PDF document doesn't allow to add more timestamps to signature");

			// The new signature is written in place, starting at the first hex digit of the old
			// /Contents value. This keeps every byte offset, and so the /ByteRange, unchanged.
			// Only the first newSignatureHex.length bytes are replaced; the rest of the original
			// placeholder keeps its previous content.
			System.arraycopy(newSignatureHex, 0, pdfBytes, signaturePosition, newSignatureHex.length);

			IOUtils.write(pdfBytes, outPDF);
		}
		finally
		{
			if(pdfReader != null)
				pdfReader.close();
		}
	}

	private static void validateSignatures(PdfReader reader, PdfStamper stamper, ResultSets rs) 
			throws IOException, CRLException, CertificateEncodingException
	{
		// This starts from the newest revision with no outer catalog and no revisions loaded yet.
		validateSignatures(reader, stamper, rs, null, new ArrayList<String>());
	}
	
	private static final OCSPResp fromBasicToResp(BasicOCSPResp basicOCSPResp)
	{
		OCSPResp resp = null;
		try
		{
			resp = fromBasicToResp(basicOCSPResp.getEncoded());
		}
		catch (IOException e)
		{
			// An encoding failure of an already parsed response is rethrown unchecked, so callers
			// do not have to declare IOException for it.
			throw new RuntimeException(e);
		}
		return resp;
	}

	private static final OCSPResp fromBasicToResp(byte[] basicOCSPResp)
	{
		// Status 0 is the OCSP "successful" status. The basic response is wrapped in a full
		// OCSPResponse of type id-pkix-ocsp-basic, because that is the form stored in the DSS OCSP
		// streams.
		OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(0),new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basicOCSPResp)));
		OCSPResp resp = new OCSPResp(response);
		return resp;
	}
	/**
	 * Wywoływana rekurencyjnie dla kolejnych rewizji dokumentu.
	 * @param reader
	 * @param stamper
	 * @param rs
	 * @param outerCatalog
	 * @param alreadyLoadedRevisions rewizje, których obiekty zostały już dodane
	 * @throws IOException 
	 * @throws CertificateEncodingException 
	 * @throws CRLException 
	 */
	private static void validateSignatures(PdfReader reader, PdfStamper stamper, ResultSets rs, 
			PdfDictionary outerCatalog, List<String> alreadyLoadedRevisions) 
			throws IOException, CRLException, CertificateEncodingException
	{
		AcroFields af = reader.getAcroFields();
		// Pobieramy całą mapę wejściowych danych do wygenerowania DSS
		Set<Entry<String, Collection<Object>>> entrySet = rs.inputObjects.entrySet();
		for (Entry<String, Collection<Object>> e : entrySet)
		{
			// Pobieramy nazwę podpisu PDF
			String name = e.getKey();
			// Pobieramy definicję podpisu
			PdfDictionary signatureDictionary = af.getSignatureDictionary(name);
			if (signatureDictionary == null) //Podpis nie istnieje lub jest niekompletny (nie podpisany)
				continue;
			SignatureResultSet srs = new SignatureResultSet();
			// Jeśli podpis pokrywa cały dokument
			if (af.signatureCoversWholeDocument(name))
			{
				// The revision number is the key used to remove duplicates. Input objects for one
				// revision are written to the body only once, even if the recursion visits it
				// again.
				String revisionName = Integer.toString(af.getRevision(name));
				// Jeśli nie mamy na liście podpisów o takiej wersji
				if (!alreadyLoadedRevisions.contains(revisionName))
				{
					// The result set is registered only when its revision is loaded, so a result
					// set that already holds the signature block is not replaced on a later visit.
					rs.signatureMap.put(name, srs);
					// Ustawiamy podpis
					srs.signatureBlock = signatureDictionary.get(PdfName.CONTENTS).getBytes();
					// Dodajemy obiekty do osobnych kolekcji w zależności od typu 
					Collection<Object> inputObjects = e.getValue();
					// Jeśli nie ma nic do dodania do dokumentu PDF - dokument posiada obiekty zawarte w 
					// pierwotnych danych - kolejna rewizja podpisu
					if (inputObjects != null)
					{
						for (Object inputObject : inputObjects)
						{
							// Jeśli jest to obiekt OCSP
							// Sprawdzenie InputObjects dla OCSP
							if (inputObject instanceof BasicOCSPResp)
							{
								BasicOCSPResp ocsp = (BasicOCSPResp) inputObject;
								// Every object gets a new indirect reference in the stamper's
								// writer. It is written as a stream and recorded both in the
								// document-wide DSS array and in this signature's objectRefs, so
								// the VRI can point at the same object.
								PdfIndirectReference cRef = stamper.getWriter().getPdfIndirectReference();
								PdfStream stream = new PdfStream(fromBasicToResp(ocsp).getEncoded());
								stamper.getWriter().addToBody(stream, cRef, false);
								rs.ocspsArray.add(cRef);
								// Dodajemy OCSP do mapy zdefiniowanych obiektów
								srs.objectRefs.put(ocsp, cRef);
							}
							else
							// Sprawdzenie InputObjects dla CRL
							if (inputObject instanceof X509CRL)
							{
								X509CRL crl = (X509CRL) inputObject;
								PdfIndirectReference cRef = stamper.getWriter().getPdfIndirectReference();
								PdfStream stream = new PdfStream(crl.getEncoded());
								stamper.getWriter().addToBody(stream, cRef, false);
								rs.crlsArray.add(cRef);
								srs.objectRefs.put(crl, cRef);
							}
							else
							// Sprawdzenie InputObjects dla OCSP IAIK
							if (inputObject instanceof BasicOCSPResponse)
							{
								BasicOCSPResponse iaikBasicOCSPResponse = (BasicOCSPResponse) inputObject;
								PdfIndirectReference cRef = stamper.getWriter().getPdfIndirectReference();
								PdfStream stream = new PdfStream(fromBasicToResp(iaikBasicOCSPResponse.getEncoded()).getEncoded());
								stamper.getWriter().addToBody(stream, cRef, false);
								rs.ocspsArray.add(cRef);
								srs.objectRefs.put(iaikBasicOCSPResponse, cRef);
							}
							else
							// Sprawdzenie obiektu OCSP IAIK
							if (inputObject instanceof iaik.x509.ocsp.OCSPResponse)
							{
								iaik.x509.ocsp.OCSPResponse iaikOCSPResponse = (iaik.x509.ocsp.OCSPResponse) inputObject;
								PdfIndirectReference cRef = stamper.getWriter().getPdfIndirectReference();
								PdfStream stream = new PdfStream(iaikOCSPResponse.getEncoded());
								stamper.getWriter().addToBody(stream, cRef, false);
								rs.ocspsArray.add(cRef);
								srs.objectRefs.put(iaikOCSPResponse, cRef);
							}
							else
							// Sprawdzenie InputObjects dla Certyfikatu
							if (inputObject instanceof Certificate)
							{
								Certificate cert = (Certificate) inputObject;
								PdfIndirectReference cRef = stamper.getWriter().getPdfIndirectReference();
								PdfStream stream = new PdfStream(cert.getEncoded());
								stamper.getWriter().addToBody(stream, cRef, false);
								rs.certsArray.add(cRef);
								srs.objectRefs.put(cert, cRef);
							}
							else
							{
								// Only BouncyCastle or IAIK OCSP responses, X509CRL and
								// Certificate are accepted. Any other type aborts the whole
								// extension.
								throw new IllegalStateException("Unknown type of inputObject");
							}
						}
					}				
					// Zapamiętujemy obsłużoną rewizję
					alreadyLoadedRevisions.add(revisionName);
				}
			}
			// Jeśli podpis nie pokrywa całego dokumentu
			else
			{
				// Ostatni katalog
				PdfDictionary catalog = reader.getCatalog();
				// Generujemy wersję dokumentu zawierającego rewizję poprzedników
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A signature that does not cover the whole document belongs to an earlier
				// revision. That revision is extracted and validated on its own reader, but its
				// objects are still added to the same stamper and result sets.
				InputStream ip = af.extractRevision(name);
				IOUtils.copy(ip, out);
				// Both streams are closed before the recursion, so each nested level holds only
				// the extracted bytes.
				out.close();
				ip.close();
				// Wykonujemy walidację poprzedniej wersji dokumentu
				validateSignatures(new PdfReader(out.toByteArray()), stamper, rs, catalog, alreadyLoadedRevisions);
			}
		}
	}
	

	/**
	 * Tworzy obiekt PDF oznaczający VRI dla podpisu
	 * @param stamper
	 * @param o Obiekt OCSP, CRL lub certyfikat
	 * @return Referencja PDF (wskaźnik) do utworzonego obiektu
	 * @throws IOException
	 */
	private static PdfIndirectReference buildVRIDict(PdfStamper stamper, Object o) throws IOException
	{
		// Generujemy nowy identyfikator obiektu PDF dla obiektu VRI
		PdfIndirectReference ref = stamper.getWriter().getPdfIndirectReference();
		// Generujemy nowy słownik VRI
		PdfDictionary ocspVriDictionary = new PdfDictionary();
		// Generujemy bieżącą datę (GMT)
		PdfDate vriDate = new PdfDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		// Ustawiamy czas utworzenia VRI
		ocspVriDictionary.put(new PdfName("TU"), vriDate);
		// Dodajemy obiekt ocspVriDictionary do tablicy struktur PDF
		stamper.getWriter().addToBody(ocspVriDictionary, ref, false);
		// Each returned reference points to a separate dictionary that holds only a /TU timestamp
		// in GMT, written directly to the body.
		return ref;
	}

	private static void addExistingEntries(PdfArray target, PdfDictionary dssDictionary, PdfName type)
	{
		PdfArray existing = dssDictionary.getAsArray(type);
		if (existing != null)
			for (int i = 0; i < existing.size(); i++)
				target.add(existing.getPdfObject(i));
	}

	/**
	 * Dodaje elementy rozszerzone do PDF
	 * @param rs
	 * @param stamper
	 * @param dssDictionary
	 * @throws IOException
	 */
	private static void integrateDSSElements(
			ResultSets rs, PdfStamper stamper,
			PdfDictionary dssDictionary) 
			throws IOException 
	{
		// Sekcja DSS CRLs
		if (rs.crlsArray.size() > 0)
		{
			// obiekt dla tablicy zawierającej CRLs
			PdfIndirectReference crlsRef = stamper.getWriter().getPdfIndirectReference();
			// The arrays are written as indirect objects and referenced from the DSS dictionary.
			// Empty categories are left out entirely.
			addExistingEntries(rs.crlsArray, dssDictionary, PdfDSSObject.OBJECT_CRLS);
			stamper.getWriter().addToBody(rs.crlsArray, crlsRef, false);
			dssDictionary.put(PdfDSSObject.OBJECT_CRLS, crlsRef);
		}
		// Sekcja DSS OCSPs
		if (rs.ocspsArray.size() > 0)
		{
			// obiekt dla tablicy zawierającej OCSPs
			PdfIndirectReference ocspsRef = stamper.getWriter().getPdfIndirectReference();
			addExistingEntries(rs.ocspsArray, dssDictionary, PdfDSSObject.OBJECT_OCSPS);
			stamper.getWriter().addToBody(rs.ocspsArray, ocspsRef, false);
			dssDictionary.put(PdfDSSObject.OBJECT_OCSPS, ocspsRef);
		}
		// Sekcja DSS Certificates
		if (rs.certsArray.size() > 0)
		{
			// obiekt dla tablicy zawierającej certyfikatów
			PdfIndirectReference certsRef = stamper.getWriter().getPdfIndirectReference();
			addExistingEntries(rs.certsArray, dssDictionary, PdfDSSObject.OBJECT_CERTIFCIATES);
			stamper.getWriter().addToBody(rs.certsArray, certsRef, false);
			dssDictionary.put(PdfDSSObject.OBJECT_CERTIFCIATES, certsRef);
		}
	}
	
	/**
	 * Funkcja odpowiedzialna za tworzenie słownika VRI obiektów podpisu.
	 * @param rs
	 * @param stamper
	 * @param vriDictionary
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private static void integrateSignaturesVRIElements(
			ResultSets rs,
			PdfStamper stamper,
			PdfDictionary vriDictionary) 
	throws NoSuchAlgorithmException, IOException
	{
		// Pobieramy mapę podpisów
		Set<Entry<String, SignatureResultSet>> signatureResultsSet = rs.signatureMap.entrySet();
		// Dla każdego podpisów
		for (Entry<String, SignatureResultSet> e : signatureResultsSet)
		{
			// Pobieramy wynik podpisu
			SignatureResultSet srs = e.getValue();
			// Generujemy skrót SHA-1, aby wykorzystać go pozniej jako hash nazwy VRI
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// The VRI key is the uppercase hex SHA-1 hash of the /Contents bytes.
			// getDSSFromPDF(PdfReader, String) computes the same key to look it up, so both places
			// must hash identically.
			String sigHexHash = new String(
					org.apache.commons.codec.binary.Hex.encodeHex(
							sha1.digest(srs.signatureBlock))).toUpperCase();
			// Generujemy nowy słownik VRI oraz referencję PDF dla tego obiektu
			PdfDictionary sigVriDictionary = new PdfDictionary();
			PdfIndirectReference sigVriRef = stamper.getWriter().getPdfIndirectReference();
			// Pobieramy mapę obiektów i referencji
			Set<Entry<Object, PdfIndirectReference>> signatureElementsRefsSet = srs.objectRefs.entrySet();
			// Obiekt PDF przechowujący CRLs
			PdfArray crlArray = new PdfArray();
			// Obiekt PDF przechowujący OCSPs
			PdfArray ocspArray = new PdfArray();
			// Obiekt PDF przechowujący Certificates
			PdfArray certArray = new PdfArray();
			// Iterujemy obiektach oraz referencjach
			for (Entry<Object, PdfIndirectReference> signatureElementRef : signatureElementsRefsSet)
			{
				// Pobieramy CRL, OCSP lub certyfikat
				Object object = signatureElementRef.getKey();
				// Tworzymy obiekt VRI
				PdfIndirectReference vriRef = buildVRIDict(stamper, object);
				// obsługa ocsp, crl, cert
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] digestBytes = null;
				// Obsługa OCSP
				if (object instanceof BasicOCSPResp)
				{
					digestBytes = md.digest(((BasicOCSPResp) object).getSignature());
					// Dodajemy referencję OCSP do tablicy OCSP
					ocspArray.add(signatureElementRef.getValue());
				}
				else if (object instanceof BasicOCSPResponse)
				{
					digestBytes = md.digest(((BasicOCSPResponse) object).getSignature());
					// Dodajemy referencję OCSP do tablicy OCSP
					ocspArray.add(signatureElementRef.getValue());
				}
				// Obsługa CRL
				else if (object instanceof X509CRL)
				{
					digestBytes = md.digest(((X509CRL) object).getSignature());
					// Dodajemy referencję CRL do tablicy CRL
					crlArray.add(signatureElementRef.getValue());
				}
				// Obsługa OCSPResponse
				else if (object instanceof iaik.x509.ocsp.OCSPResponse)
				{
					iaik.x509.ocsp.OCSPResponse ocspResponse = (iaik.x509.ocsp.OCSPResponse) object;
					// Dla odpowiedzi jako response, resolwujemy do BasicOCSPResponse
					Response response = ocspResponse.getResponse();
					// Jeśli odpowiedź jest BasicOCSP
					if (response instanceof BasicOCSPResponse)
					{
						digestBytes = md.digest(((BasicOCSPResponse)response).getSignature());
						// Dodajemy referencję OCSP do tablicy OCSP
						ocspArray.add(signatureElementRef.getValue());
					}
					else
					{
						// A wrapped response that is not basic has no signature to hash, so it is
						// rejected.
						throw new IllegalStateException("Unknown type of inputObject");
					}
				}
				// Obsługa certyfikatu
				else if (object instanceof X509Certificate)
				{
					digestBytes = md.digest(((X509Certificate) object).getSignature());
					// Dodajemy referencję CERT do tablicy CERT
					certArray.add(signatureElementRef.getValue());
				}
				else
				{
					// Nieobsługiwany typ obiektu
					throw new IllegalStateException("Unknown type of inputObject");
				}
				// Each object's own entry is keyed by the uppercase hex SHA-1 hash of that
				// object's signature bytes and points to its /TU dictionary. For an IAIK
				// OCSPResponse, the signature of the nested BasicOCSPResponse is used.
				String hexHash = new String(org.apache.commons.codec.binary.Hex.encodeHex(digestBytes)).toUpperCase();
				sigVriDictionary.put(new PdfName(hexHash), vriRef);
			}
			
			// Tablica CRLs
			PdfIndirectReference sigVriCrlRef = stamper.getWriter().getPdfIndirectReference();
			// The CRL, OCSP and certificate arrays are always written, even when they are empty.
			// The per-signature dictionary therefore always has all three keys.
			stamper.getWriter().addToBody(crlArray, sigVriCrlRef, false);
			sigVriDictionary.put(PdfDSSObject.OBJECT_CRL, sigVriCrlRef);
			
			// Tablica OCSPs
			PdfIndirectReference sigVriOcspRef = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(ocspArray, sigVriOcspRef, false);
			sigVriDictionary.put(PdfDSSObject.OBJECT_OCSP, sigVriOcspRef);

			// Tablica Certs
			PdfIndirectReference sigVriCertRef = stamper.getWriter().getPdfIndirectReference();
			stamper.getWriter().addToBody(certArray, sigVriCertRef, false);
			sigVriDictionary.put(PdfDSSObject.OBJECT_CERTIFCIATE, sigVriCertRef);
			
			// Dodajemy obiekt sigVriDictionary do PDF
			stamper.getWriter().addToBody(sigVriDictionary, sigVriRef, false);
			// Dodajemy referencję do słownika
			vriDictionary.put(new PdfName(sigHexHash), sigVriRef);
		}
	}
	
	/**
	 * Rozszerza PDF o nowe obiekty
	 * @param reader
	 * @param stamper
	 * @param signatureElements Słownik podpisów. Klucz zawiera identyfikator podpisu w PDF, a wartość kolekcję obiektów
	 * 							które zostaną dodane do rozszerzenia podpisu.
	 * @throws DocumentException
	 * @throws IOException
	 * @throws CertificateEncodingException 
	 * @throws CRLException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static void extendSignature(PdfReader reader, PdfStamper stamper,
			Map<String, Collection<Object>> signatureElements) throws DocumentException, IOException,
			CertificateEncodingException, CRLException, NoSuchAlgorithmException
	{
		

		ResultSets rs = new ResultSets();
		rs.inputObjects = signatureElements;

		validateSignatures(reader, stamper, rs);
		//************************************************************KONIEC WALIDACJI PODPISÓW********************************
		// Pobieramy katalog PDF
		PdfDictionary catalog = reader.getCatalog();
		// Pobieramy obiekt DSS
		PdfObject existingDss = catalog.getDirectObject(PdfDSSObject.OBJECT_DSS);
		// An existing DSS dictionary, if present, is reused, so keys that are not replaced below
		// are kept.
		PdfDictionary dssDictionary;
		// Jesli katalog posiada sekcję DSS - pozostawiamy tą, którą otrzymaliśmy
		if (existingDss != null)
			dssDictionary = (PdfDictionary)existingDss;
		else
		// W przeciwnym wypadku generujmemy nową sekcję
			dssDictionary = new PdfDictionary(PdfDSSObject.OBJECT_DSS);
		// Pobieramy sekcję VRI z katalogu
		PdfObject existingVri = dssDictionary.getDirectObject(PdfDSSObject.OBJECT_VRI);
		PdfDictionary vriDictionary;
		// Jesli sekcja VRI istnieje
		if (existingVri != null)
			vriDictionary = (PdfDictionary)existingVri;
		else
		// w przeciwnym wypadku generujemy nową
			vriDictionary = new PdfDictionary(PdfDSSObject.OBJECT_VRI);
		// Z rezultatów walidacji podpisu wyciągamy dane oraz dodajemy je do dokumentu PDF
		integrateDSSElements(rs, stamper, dssDictionary);
		// Dodajemy elementy VRI
		integrateSignaturesVRIElements(rs, stamper, vriDictionary);
		// Dodajemy PDF VRI do tablicy sekcji
		PdfIndirectReference vriRef = stamper.getWriter().getPdfIndirectReference();
		stamper.getWriter().addToBody(vriDictionary, vriRef, false);
		dssDictionary.put(PdfDSSObject.OBJECT_VRI, vriRef);
		// Dodajemy rozszerzoną sekcję DSS do katalogu
		PdfIndirectReference dssRef = stamper.getWriter().getPdfIndirectReference();
		stamper.getWriter().addToBody(dssDictionary, dssRef, false);
		(reader.getCatalog()).put(PdfDSSObject.OBJECT_DSS, dssRef);
		// Dodajemy rozszerzenie deweloperskie Adobe
		PdfDeveloperExtension etsiExtension = new PdfDeveloperExtension(PdfName.ADBE, new PdfName("1.7"), 5);
		stamper.getWriter().addDeveloperExtension(etsiExtension);
		// Dodajemy ponownie zmodyfikowany katalog
		stamper.getWriter().addToBody(reader.getCatalog(), reader.getCatalog().getIndRef(), false);
	}

	/**
	 * Rozszerza PDF o nowe obiekty
	 * @param inPDF PDF
	 * @param outPDF PDF
	 * @param signatureElements Słownik podpisów. Klucz zawiera identyfikator podpisu w PDF, a wartość kolekcję obiektów
	 * 							które zostaną dodane do rozszerzenia podpisu.
	 * @throws DocumentException
	 * @throws IOException
	 * @throws CertificateEncodingException 
	 * @throws CRLException 
	 * @throws NoSuchAlgorithmException 
	 */
	public static void extendSignature(InputStream inPDF, OutputStream outPDF,
			Map<String, Collection<Object>> signatureElements) throws DocumentException, IOException,
			CertificateEncodingException, CRLException, NoSuchAlgorithmException
	{
		PdfReader reader = null;
		PdfStamper stamper = null;
		try
		{
			reader = new PdfReader(inPDF);
			// Otwieramy dokument w trybie dopisywania
			stamper = new PdfStamper(reader, outPDF, (char)0, true);
			
			extendSignature(reader, stamper, signatureElements);
		}
		finally
		{
			// Closing the stamper writes the output. The reader is not closed here.
			if(stamper != null)
				stamper.close();
		}
	}
	
	private static void addObjectsFromDSSDictionary(
			PdfDSSObject pdfDSSObject,
			PdfDictionary dssDictionary,
			PdfName type)
			throws IOException
	{
		PdfArray array = dssDictionary.getAsArray(type);
		if (array != null)
		{
			for (int i = 0; i < array.size(); i++)
			{
				PdfObject pdfObject = array.getDirectObject(i);
				if (pdfObject != null)
				{
					if (pdfObject instanceof PRStream)
					{
						PRStream stream = (PRStream) pdfObject;
						// Only stream entries are read. Entries that are not streams, or that are
						// null, are skipped without error.
						byte[] streamBytes = PdfReader.getStreamBytes(stream);
						pdfDSSObject.addBytesAs(streamBytes, type);
					}
				}
			}
		}
	}
	
	/**
	 * Funkcja służy do pobierania definicji PdfDSS w dokumentach PDF.
	 * @param pdfReader
	 * @return Kolekcja PdfDSSObject zawierająca listę obiektów PDF do pobrania. W przypadku nie istnienia takiego słownika
	 * 			funkcja zwraca wartość null
	 * @throws IOException 
	 */
	public static PdfDSSObject getDSSFromPDF(PdfReader pdfReader) throws IOException
	{
		PdfDictionary catalog = pdfReader.getCatalog();

		// Pobranie zależności DSS
		PdfObject pdfObject = catalog.getDirectObject(PdfDSSObject.OBJECT_DSS);

		// Jesli nie istnieje zależność DSS
		if (pdfObject == null)
			return null;

		// Jesli zależność DSS nie jest słownikiem
		if (!(pdfObject instanceof PdfDictionary))
			return null;

		PdfDictionary dssDictionary = (PdfDictionary) pdfObject;

		PdfDSSObject result = new PdfDSSObject();

		// A catalog without a dictionary under /DSS yields null, but an existing DSS without
		// arrays yields an empty object.
		addObjectsFromDSSDictionary(result, dssDictionary, PdfDSSObject.OBJECT_CRLS);
		addObjectsFromDSSDictionary(result, dssDictionary, PdfDSSObject.OBJECT_OCSPS);
		addObjectsFromDSSDictionary(result, dssDictionary, PdfDSSObject.OBJECT_CERTIFCIATES);
		return result;
	}

	/**
	 * Funkcja służy do pobierania definicji PdfDSS w dokumentach PDF.
	 * @param inPdf
	 * @throws IOException
	 */
	public static PdfDSSObject getDSSFromPDF(InputStream inPdf) throws IOException
	{
		// The reader opened here is handed on and is not closed by this method.
		PdfReader pdfReader = new PdfReader(inPdf);
		return getDSSFromPDF(pdfReader);
	}
	/**
	 * Funkcja pobiera elementy ze słownika VRI zawarte w podpisie.
	 * @param pdfReader
	 * @param signatureName
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	
	public static PdfDSSObject getDSSFromPDF(PdfReader pdfReader, String signatureName) throws IOException, NoSuchAlgorithmException
	{
		PdfDictionary catalog = pdfReader.getCatalog();

		// Pobranie zależności DSS
		PdfDictionary dssDictionary = catalog.getAsDict(PdfDSSObject.OBJECT_DSS);

		// Jesli nie istnieje zależność DSS
		if (dssDictionary == null)
			return null;
		
		PdfDictionary vriDictionary = dssDictionary.getAsDict(PdfDSSObject.OBJECT_VRI);
		
		// Jesli nie istnieje zależność VRI
		if (vriDictionary == null)
			return null;

		// Pobieramy obiekt reprezentujący definicje podpisu PDF w formularzu
		AcroFields acroFields = pdfReader.getAcroFields();
		// Jesli definicja nie istnieje w dokumencie
		if (acroFields == null)
			return null;
		
		PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(signatureName);
		// Jesli definicja nie istnieje w dokumencie
		if (signatureDictionary == null)
			return null;

		// This hash must be computed the same way as the VRI key in
		// integrateSignaturesVRIElements. Otherwise the lookup returns null.
		byte[] signatureBytes = signatureDictionary.get(PdfName.CONTENTS).getBytes();

		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		String hexHash = new String(org.apache.commons.codec.binary.Hex.encodeHex(sha1.digest(signatureBytes))).toUpperCase();
		PdfDictionary sigDictionary = vriDictionary.getAsDict(new PdfName(hexHash));
		// Jesli nie istnieje zależność VRI dla podpisu
		if (sigDictionary == null)
			return null;
		
		PdfDSSObject result = new PdfDSSObject();
		addObjectsFromDSSDictionary(result, sigDictionary, PdfDSSObject.OBJECT_CERTIFCIATE);
		addObjectsFromDSSDictionary(result, sigDictionary, PdfDSSObject.OBJECT_CRL);
		addObjectsFromDSSDictionary(result, sigDictionary, PdfDSSObject.OBJECT_OCSP);

		return result;
	}
	
	/**
	 * Funkcja pobiera elementy ze słownika PdfDSS zawarte w podpisie.
	 * @param inPdf
	 * @param signatureName
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static PdfDSSObject getDSSFromPDF(InputStream inPdf, String signatureName) throws IOException, NoSuchAlgorithmException
	{
			PdfReader pdfReader = new PdfReader(inPdf);
			return getDSSFromPDF(pdfReader, signatureName);
	}
	/**
	 * Zapisuje do strumienia bajty PDF objęte zakresami (ByteRange) pierwszego podpisu.
	 * @param pdfFile
	 * @param outStream
	 * @throws IOException
	 */
	public static void writeRangedPDF(File pdfFile, OutputStream outStream) throws IOException
	{
		PdfReader pdfReader = null;
		try
		{
			byte[] pdfBytes = FileUtils.readFileToByteArray(pdfFile);
			pdfReader = new PdfReader(pdfBytes);
			// Podpisane bajty
			AcroFields acroFields = pdfReader.getAcroFields();
			ArrayList<String> sigNames = acroFields.getSignatureNames();
			PdfArray range = null;
			
			// Only the first signature's /ByteRange is written. A document without signatures
			// produces no output.
			if (sigNames.size() > 0)
			{
				// Obsługiwany jest tylko pierwszy podpis
				int i = 0;
				if(i < sigNames.size())
				{
					String sigName = sigNames.get(i).toString();
					PdfDictionary dictionary = acroFields.getSignatureDictionary(sigName);
					Object[] keys = dictionary.getKeys().toArray();
					
					for(int j = 0; j < keys.length; j++)
					{
						Object dirObject = dictionary.getDirectObject(((PdfName)keys[j]));
						String keyName = keys[j].toString();
						if(keyName.equals("/ByteRange"))
						{
							range = (PdfArray)dirObject;
							/*
							 * Skoro range to zakres bajtów objęty podpisem, zapisz te bajty
							 */
							int ammount = range.size();
							// /ByteRange holds pairs of (offset, length). With [0 840 960 240],
							// bytes 0–839 and then 960–1199 are written, skipping the /Contents
							// gap.
							for(int k = 0; k < ammount; k+=2)
							{
								int begin = range.getAsNumber(k).intValue();
								int size = range.getAsNumber(k+1).intValue();
								
								// The sum is computed as long so that a large offset plus length
								// cannot overflow int and pass the check.
								if(begin < 0 || size < 0 || (long) begin + size > pdfBytes.length)
									throw new IOException("Out of PDF document size");
								
								// Each range is copied into a new array before writing, so memory
								// use per step equals that range's length.
								byte[] tmp = new byte[size];
								System.arraycopy(pdfBytes, begin, tmp, 0, size);
								/*
								 * Zapisz kolejną sekwencję bajtów
								 */
								IOUtils.write(tmp, outStream);
							}
						}
					}
				}
			}
			
		}
		finally
		{
			if(pdfReader != null)
				pdfReader.close();
		}
	}
	
	public static byte[] getSignatureFromPDF(byte[] pdfBytes, String signatureName) throws IOException
	{
		PdfReader pdfReader = null;
		// This reader is never closed in this method.
		pdfReader = new PdfReader(pdfBytes);
		AcroFields acroFields = pdfReader.getAcroFields();
		PdfDictionary dictionary = acroFields.getSignatureDictionary(signatureName);
		if (dictionary == null)
			throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
		Object[] keys = dictionary.getKeys().toArray();
		byte[] signature = null;

		for (int j = 0; j < keys.length; j++)
		{
			Object dirObject = dictionary.getDirectObject(((PdfName) keys[j]));
			String keyName = keys[j].toString();
			if (keyName.equals("/Contents"))
			{
				if (dirObject instanceof PdfString)
				{
					// Only a PdfString /Contents is accepted. Any other type leads to the
					// exception below.
					signature = ((PdfString) dirObject).getBytes();
					break;
				}
			}
		}
		if (signature == null)
			throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
		return signature;
	}
	/**
	 * Funkcja usuwa dodane do PDF bajty i zwraca w osobnym strumieniu bajtów
	 * tylko obszar zgodnie z oczekiwanymi zakresami podpisu.
	 * @param pdfStream
	 * @param signatureName
	 * @param outStream
	 */
	public static void getSignedPartOfPDF(InputStream pdfStream, String signatureName, OutputStream outStream) throws IOException
	{
		PdfReader pdfReader = null;
		try
		{
			byte[] pdfBytes = IOUtils.toByteArray(pdfStream);
			// Tylko podpisane fragmenty dokumentu
			pdfReader = new PdfReader(pdfBytes);
			// Podpisane bajty
			AcroFields acroFields = pdfReader.getAcroFields();
			PdfArray range = null;
			PdfDictionary dictionary = acroFields.getSignatureDictionary(signatureName);
			if (dictionary == null)
				throw new IllegalStateException("Cannot find signature named [" + signatureName + "] in PDF document");
			Object[] keys = dictionary.getKeys().toArray();

			for (int j = 0; j < keys.length; j++)
			{
				Object dirObject = dictionary.getDirectObject(((PdfName) keys[j]));
				String keyName = keys[j].toString();
				if (keyName.equals("/ByteRange"))
				{
					range = (PdfArray) dirObject;
					/*
					 * Skoro range to zakres bajtów objęty podpisem, zapisz te
					 * bajty
					 */
					int ammount = range.size();
					// This works like writeRangedPDF, but for the named signature. The ranges are
					// written in the order they appear in /ByteRange.
					for (int k = 0; k < ammount; k += 2)
					{
						int begin = range.getAsNumber(k).intValue();
						int size = range.getAsNumber(k + 1).intValue();
						
						// Ranges are checked against the file length before copying, so a forged
						// /ByteRange causes an IOException instead of an array index error.
						if(begin < 0 || size < 0 || begin >= pdfBytes.length || (long) begin + size > pdfBytes.length)
								throw new IOException("Out of PDF document size");

						byte[] tmp = new byte[size];
						
						System.arraycopy(pdfBytes, begin, tmp, 0, size);
						/*
						 * Zapisz kolejną sekwencję bajtów
						 */
						IOUtils.write(tmp, outStream);
					}
				}
			}
		}
		finally
		{
			if (pdfReader != null)
				pdfReader.close();
		}
	}
}
