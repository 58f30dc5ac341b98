package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Signing, countersigning, verification and inspection of CAdES signatures. The methods that take
 * an InputStream signerId expect an existing signature to which a signature or countersignature is
 * added.
 */
public interface UniETSI {

	public void sign(InputStream documents, X509Certificate certificate, PrivateKey prikey, SignatureType signatureType, OutputStream signedData) throws IOException, UniETSIException, PKIException;
    
    /**
     * Podpisywanie dokumentu certyfikatem kwalifikowanym
     */
    public void signQualified(InputStream documentIn, X509Certificate certificate, PrivateKey prikey, SignatureType signatureType, OutputStream signedDataOut) throws IOException, UniETSIException, PKIException; 
    
	public void addSign(InputStream signerId, InputStream data, X509Certificate certificate, PrivateKey prikey, OutputStream signedData) throws IOException, PKIException;
	
	public void addSignQualified(InputStream signerId, InputStream data, X509Certificate certificate, PrivateKey prikey, OutputStream signedData) throws IOException, PKIException;
	
    /**
     * signToCounterSignId is an identifier as returned by getSignatures.
     */
    public void counterSign(InputStream signerId, String signToCounterSignId, X509Certificate certificate, PrivateKey prikey, OutputStream countersignature)throws IOException, PKIException;
	
	
	public void counterSignQualified(InputStream signerId, String signToCounterSignId, X509Certificate certificate, PrivateKey prikey, OutputStream countersignature)throws IOException, PKIException;
	
	 /**
     * Weryfikacja podpisu w postaci jednego dokumentu CAdES.
     *
     * @param signedCMS
     *            strumień wejściowy z podpisem CAdES
     * @throws IOException
     *             w przypadku problemu z wczytaniem danych
     */
    public void validate(InputStream signedCMS, InputStream signedData)
            throws IOException, UniETSIException;
    
    /**
     * Weryfikacja podpisu w postaci jednego dokumentu CAdES.
     *
     * @param signedCMS
     *            strumień wejściowy z podpisem CAdES
     * @throws IOException
     *             w przypadku problemu z wczytaniem danych
     */
    public void validate(InputStream signedCMS, InputStream signedData, OutputStream out)
            throws IOException, UniETSIException;
    
    
    /**
     * Weryfikacja kontrasygnatury.
     *
     * @param signedCMS
     *            strumień wejściowy z podpisem CAdES
     * @param countersignerId
     *            identyfikator kontrasygnatury (pobierany z <code>getSignatures</code>)
     * @throws IOException
     *             w przypadku problemu z wczytaniem danych
     */
    public void validate(InputStream signedCMS, String countersignerId,
                                        InputStream signedContent) throws IOException, UniETSIException;
	
	 /**
     * Podstawowa weryfikacja sygnatury.
     * @param cSig
     *            listing podpisu CAdES
     * @throws PKIException
     *             wyjątek wskazuje na nieprawidłową sygnaturę
     */
	
    public void verify(InputStream cSig, InputStream cContent, ValidationDataFormat vFormat, OutputStream out) throws PKIException, IOException;
	
    /**
     * Podstawowa weryfikacja kontrasygnatury.
     *
     * @param signerId  identyfikator kontrasygnatury
     * @param cSig listing podpisu
     * @throws PKIException
     *             wyjątek wskazuje na nieprawidłową sygnaturę
     */
	
    public void verify(InputStream cSig, String signerId, InputStream cContent, ValidationDataFormat vFormat, OutputStream out) throws PKIException, IOException;
	
	
    /**
     * Same as the four-argument verify, with an extra stream that receives a report.
     */
    public void verify(InputStream cSig, InputStream cContent, ValidationDataFormat vFormat, OutputStream out, OutputStream report) throws PKIException, IOException;

    /**
     * Weryfikacja podpisu w postaci jednego dokumentu CAdES.
     * @param signedCMS strumień wejściowy z podpisem CAdES
     * @param deteachedContent strumień wejściowy z danymi
     * @param certificate strumień wyjściowy weryfikacji podpisu
     * @throws IOException w przypadku problemu z wczytaniem danych
     * @throws PKIException w przypadku niezgodności podpisu
     */
    public void verifyQualified(InputStream signedCMS, InputStream deteachedContent, ValidationDataFormat format, OutputStream certificate) throws PKIException, IOException;

    /**
     * Weryfikacja kontrasygnatury.
     * @param signedCMS strumień wejściowy z podpisem CAdES
     * @param countersignerId identyfikator kontrasygnatury (pobierany uprzednio z <code>getSignatures</code>)
     * @param deteachedContent strumień wejściowy z danymi podpisanymi lub <code>null</code> w przypadku podpisu dołączonego
     * @param certificate strumień wyjściowy weryfikacji podpisu
     * @throws IOException w przypadku problemu z wczytaniem danych
	 * @throws PKIException w przypadku niezgodności podpisu
     */
    public void verifyQualified(InputStream signedCMS, String countersignerId, InputStream deteachedContent, ValidationDataFormat format, OutputStream certificate) throws PKIException, IOException;    
    /**
     * Same as the five-argument overload, with an extra stream that receives a report.
     */
    public void verifyQualified(InputStream signedCMS, String countersignerId, InputStream deteachedContent, ValidationDataFormat format, OutputStream certificate, OutputStream report) throws PKIException, IOException;
    public void verifyQualified(InputStream signedCMS,  InputStream deteachedContent, ValidationDataFormat format, OutputStream certificate, OutputStream report) throws PKIException, IOException;
	 /**
     * Pozyskiwanie zawartości bazowej dokumentu CAdES lub w przypadku dokumentu wieloargumentowego
     * zawartości ostatniej dodanej do podpisu warstwy bazowej.
     *
     * @param cSig
     *            strumień wejściowy z zawartością dokumentu
     * @param out
     *            strumień wyjściowy dla zawartości
     * @throws IOException
     *             w przypadku problemu z wczytaniem danych
     */
    public void getContent(InputStream cSig, OutputStream out) throws UniETSIException, IOException;
	
	  /**
     * Sprawdzanie, czy hash wyznaczony z podanej zawartości jest taki sam, jak hash w podpisie.
     *
     * @param signedCMS
     *            podpis w postaci binarnej
     * @param detachedContent
     *            strumień z danymi lub <code>null</code>, dla podpisu dołączonego
     * @throws IOException
     *             w przypadku problemu z wczytaniem danych
     */
    public void checkDataAndSignature(InputStream signedCMS, InputStream detachedContent) throws IOException, PKIException;
	
    /**
     * Reads the given signature and returns its SignatureType.
     */
    public SignatureType getSignatureType(InputStream signature) throws UniETSIException, IOException;
    
    public byte[] getSignaturePolicy();
    
    /**
     * Both setters set the signature policy; the stream form may also throw IOException.
     */
    public void setSignaturePolicy(byte[] signaturePolicy) throws UniETSIException;
	
    public void setSignaturePolicy(InputStream signaturePolicyStream) throws IOException, UniETSIException;
    /**
     * Pobranie informacji o wszystkich sygnaturach (signatures i countersignatures) przekazanego listingu.
     *
     * @param signedCMS
     *            listing podpisu
     * @throws IOException
     *             w przypadku problemu z wczytaniem danych
     */
	
    public List<SignatureInfo> getSignatures(InputStream signedCMS) throws IOException, PKIException;
		
    /**
     * Settings used by the sign methods.
     */
    public void setSignProperties(SignProperties prop);
    
    public SignProperties getSignProperties();
    
    public void setVerifyProperties(VerifyProperties prop);

	public VerifyProperties getVerifyProperties();
	
}
