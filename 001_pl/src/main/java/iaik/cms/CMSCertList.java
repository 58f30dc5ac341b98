package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;

/**
* The class for representation of lists of certificates, CRLs, and/or
* attribute certificates.
*
*/
public class CMSCertList implements Serializable {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1462294415585271228L;

    /**
    * Indicates whether debug mode is on or off.
    */
    private static boolean debugMode = false;

    static {
        // Because of the && with false, this always stays false whatever DebugCMS returns.
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    private SignedData signedData;

    /**
    * Creates an empty CMSCertList object.
    *
    */
    public CMSCertList() {
        // The cert list is carried as a SignedData of content type data that holds no signers.
        signedData = new SignedData(ObjectID.cms_data);
    }

    /**
    * Reads a CMSCertList object from the given InputStream.
    *
    * @param	in	the InputStream to read the CMSCertList from.
    *
    * @exception IOException	if an I/O error occurred
    * @exception CMSParsingException	if a valid CMSCertList cannot be
    *                       read from the given InputStream.
    */
    public CMSCertList(InputStream in) throws IOException,
               CMSParsingException {

        // Throws ClassCastException, not CMSParsingException, when the ContentInfo holds a type
        // other than SignedData.
        signedData = (SignedData) (new ContentInfo(in)).getContent();
    }

    /**
    * Returns an array containing the attribute certificates of this
    * CMSCertList.
    *
    * @return the contained attribute certificates as array of
    *             <code>AttributeCertificate</code> objects.
    */
	public AttributeCertificate[] getAttributeCertificates() {
        // Every getter and setter passes straight through to the wrapped SignedData, so this
        // object holds no separate state.
        return  signedData.getAttributeCertificates();
    }

    /**
    * Returns an array containing the CRLs of this CMSCertList.
    *
    * @return  the contained CRLs as array of <code>X509CRL</code> objects.
    *
    */
	public X509CRL[] getCRLList() {
        return  signedData.getCRLs();
    }

    /**
    * Returns an array containing the certificates of this CMSCertList.
    *
    * @return the certificates contained in this CMSCertList as array
    *              of <code>Certificate</code> objects.
    *
    */
	public Certificate[] getCertificateList() {
        return  signedData.getCertificates();
    }

    /**
    * Returns a CertificateSet object containing the certificates of this
    * CMSCertList.
    *
    * @return the certificates given as CertificateSet.
    */
	public CertificateSet getCertificateSet() {
        return  signedData.getCertificateSet();
    }

    /**
    * Returns an array containing the X509 certificates of
    * this CMSCertList.
    *
    * @return X509Certificates as array.
    */
	public X509Certificate[] getX509Certificates() {
        return  signedData.getX509Certificates();
    }

    /**
    * Reads a CMSCertList object from the given InputStream object.
    *
    * @param	in	the InputStream to read the CMSCertList from.
    *
    * @exception IOException	if an I/O error occurred
    */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {

        try {
            // Custom serialization: the stream holds a raw DER ContentInfo, not a Java object
            // graph, and it must mirror writeObject.
            signedData = (SignedData) (new ContentInfo(in)).getContent();
        } catch (CMSParsingException ex) {
            // Only the message text of the parse error is kept.
            throw  new IOException(ex.toString());
        }
    }

    /**
    * Sets the CRLs of this CMSCertList.
    *
    * @param  crlArray
    *   An X509CRL array containing the CRLs to be set.
    *
    */
	public void setCRLList(X509CRL[] crlArray) {
        signedData.setCRLs(crlArray);
    }


    /**
    * Sets the certificates of this CMSCertList.
    *
    * @param  certificateSet
    *   A CertificateSet object representing the certificates to be set.
    *
    */
	public void setCertificateList(CertificateSet certificateSet) {
         signedData.setCertificateSet(certificateSet);
    }


    /**
    * Sets the certificates of this CMSCertList.
    *
    * @param  certificateArray
    *   A Certificate array containing the certificates to be set.
    *
    */
	public void setCertificateList(Certificate[] certificateArray) {
        signedData.setCertificates(certificateArray);
    }

  	/**
    * Returns the ASN.1 DER encoding of this CMSCertList.
    *
    * @return
    *  An ASN.1 DER encoding of this CMSCertList.
    *
    * @exception CMSException
    *   If a valid ASN.1 DER encoding of this CMSCertList cannot be created.
    */
    public byte[] toByteArray() throws CMSException {
        // A new ContentInfo wrapper is built on every call.
        return new ContentInfo(signedData).toByteArray();
    }

  	/**
    * Returns a string representation of this CMSCertList.
    *
    * @return
    *  A string representation of this CMSCertList.
    */
    public String toString() {
        return  signedData.toString();
    }

    /**
    * Writes this CMSCertList object to the given OutputStream object.
    *
    * @param	out	the OutputStream to write the CMSCertList to.
    *
    * @exception IOException	if an I/O error occurred
    */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // Writes the same bytes that readObject expects to parse.
            out.write(this.toByteArray());
        } catch (CMSException ex) {
            throw  new IOException(ex.toString());
        }
    }

  	/**
    * Writes the ASN.1 DER encoding of this CMSCertList to the given OutputStream.
    *
    * @param out
    *   The OutputStream to write the CMSCertList to.
    *
    * @exception IOException
    *   If an IO error occurs while writing the structure to the OutputStream.
    */
    public void writeTo(OutputStream out) throws IOException {
        try {
            // Streams the DER encoding of the whole ContentInfo, so this output matches
            // toByteArray.
            DerCoder.encodeTo(new ContentInfo(signedData).toASN1Object(), out);
        } catch (CMSException ex) {
            throw  new IOException(ex.toString());
        }
    }
}
