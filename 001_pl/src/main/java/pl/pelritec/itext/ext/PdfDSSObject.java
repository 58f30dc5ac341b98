package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfName;

import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOExceptionWithCause;

/**
 * Representation DSS object inserted into PDF dictionary.
 * <code>
 * Dictionary
 * Type DSS
 * ... /Type /DSS,
 * ... /Certs [9 0 R 11 0 R ...]
 * ... /CRLs [13 0 R]
 * ... /OCSPs [...]
 * <code>
 */
public class PdfDSSObject {
    
    /**
     * Reference to X509 CRL object. 
     */
    public static final PdfName OBJECT_CRLS = new PdfName("CRLs");
    
    /**
     * Reference to OCSP Response object. 
     */
    public static final PdfName OBJECT_OCSPS = new PdfName("OCSPs");
    
    /**
     * Reference to X509 Certificate object. 
     */
    public static final PdfName OBJECT_CERTIFCIATES = new PdfName("Certs");

    /** 
     * Reference to a single X509 Certificate.
     */
    public static final PdfName OBJECT_CERTIFCIATE = new PdfName("Cert");

    /**
     * Reference to a single X509 CRL object. 
     */
    public static final PdfName OBJECT_CRL = new PdfName("CRL");
    
    /**
     * Reference to a single OCSP Response object. 
     */
    public static final PdfName OBJECT_OCSP = new PdfName("OCSP");

    /**
     * Reference to VRI object. 
     */
    public static final PdfName OBJECT_VRI = new PdfName("VRI");

    /**
     * Reference to DSS object. 
     */
    public static final PdfName OBJECT_DSS = new PdfName("DSS");

    /**
    * Added DSS CRL list objects.
    */
    private List<X509CRL> crlList = new ArrayList<X509CRL>();
    
    /**
    * Added DSS OCSP response object.
    */
    private List<OCSPResponse> ocspList = new ArrayList<OCSPResponse>();
    
    /**
    * Added DSS certificates.
    */
    private List<X509Certificate> certList = new ArrayList<X509Certificate>();
    
    /**
     * Adds DSS object to appropriate list.
     * 
     * @throws IOExceptionWithCause
     */
    public void addBytesAs(byte[] streamBytes, PdfName type) throws IOException {
        // Both the array name and the single-object name map to the CRL list, so a stream
        // referenced from either /CRLs or /CRL is accepted.
        if (type.equals(OBJECT_CRLS) || type.equals(OBJECT_CRL)) {
            try {
                // Any decoding failure, including runtime exceptions from the parser, is rethrown
                // as an IOException that keeps the original cause.
                getCrlList().add(new iaik.x509.X509CRL(streamBytes));
            } catch (Exception e) {
                throw new IOExceptionWithCause("Error decoding CRL list", e);
            }
        } else if (type.equals(OBJECT_OCSPS) || type.equals(OBJECT_OCSP)) {
            // On a decoding failure nothing is added to the list, so the list only ever holds
            // fully parsed responses.
            try {
                OCSPResponse ocspResponse = new OCSPResponse(streamBytes);
                getOcspList().add(ocspResponse);
            } catch (Exception e) {
                throw new IOExceptionWithCause("Error decoding OCSP Response", e);
            }
        } else if (type.equals(OBJECT_CERTIFCIATES) || type.equals(OBJECT_CERTIFCIATE)) {
            // Only CertificateException is caught here; other runtime exceptions from the parser
            // propagate unwrapped, unlike the CRL and OCSP branches.
            try {
                getCertList().add(new iaik.x509.X509Certificate(streamBytes));
            } catch (CertificateException e) {
                throw new IOExceptionWithCause("Error decoding certificate", e);
            }
        } else {
            // An unknown name is a caller error and is raised unchecked rather than as an
            // IOException.
            throw new IllegalArgumentException("Unsupported object type: " + type);
        }
        
    }

    /**
     * Sets CRL list.
     */
    public void setCrlList(List<X509CRL> crlList) {
        // The given list is stored as is, so later addBytesAs calls add to the caller's list;
        // passing null makes addBytesAs fail.
        this.crlList = crlList;
    }

    /**
     * Gets CRL list.
     */
    public List<X509CRL> getCrlList() {
        // Returns the live list, not a copy; changes made by the caller are seen by this object.
        return crlList;
    }

    /**
     * Sets OCSP response objects.
     */
    public void setOcspList(List<OCSPResponse> ocspList) {
        this.ocspList = ocspList;
    }

    /**
     * Gets OCSP response objects.
     */
    public List<OCSPResponse> getOcspList() {
        return ocspList;
    }

    /**
     * Sets certificate list.
     */
    public void setCertList(List<X509Certificate> certList) {
        this.certList = certList;
    }

    /**
     * Gets certificate list.
     */
    public List<X509Certificate> getCertList() {
        return certList;
    }

}
