/*
 * Reads X.509 certificates from a file into an array, or writes an array of certificates to a file
 * as concatenated DER or as one Base64 block between BEGIN and END CERTIFICATE lines. The reading
 * constructor parses the whole file at once. The writing constructor and setCertificates overwrite
 * the file immediately, so the array held is the one last read or last passed for writing.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.utils.Base64OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class CerService 
{
    public static final int BINARY_ENC = 0;
    public static final int BASE64_ENC = 1;
    
    private File file;
    private X509Certificate[] certificates;
    private InputStream is;
    private OutputStream os;
    
    public CerService(File file)
        throws FileNotFoundException,IOException,CertificateException
    {
        this.file = file;
        is = new FileInputStream(file);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Vector certificateVector = new Vector();
        // Parses certificates back to back until the stream reports no bytes left, so one file can
        // hold several certificates; an empty file gives an empty array.
        while(is.available()>0)
        {
            certificateVector.add((X509Certificate)cf.generateCertificate(is));
        }
        is.close();
        certificates=new X509Certificate[certificateVector.size()];
        for(int i=0;i<certificateVector.size();i++)
            certificates[i]=(X509Certificate)certificateVector.get(i);
    }
    public CerService(File file,X509Certificate[] certificates,int encodingType)
        throws FileNotFoundException,IOException,CertificateEncodingException
    {
        this.file = file;
        setCertificates(certificates,encodingType);
    }
    public X509Certificate[] getCertificates()
    {
        return certificates;
    }
    public void setCertificates(X509Certificate[] certificates,int encodingType)
        throws FileNotFoundException,IOException,CertificateEncodingException
    {
        this.certificates = certificates;
        os = new FileOutputStream(file);
        // Only BINARY_ENC writes raw DER; every other value, including BASE64_ENC, falls through
        // to the Base64 branch.
        switch(encodingType)
        {
            case BINARY_ENC:
                for(int i=0;i<certificates.length;i++)
                    os.write(certificates[i].getEncoded());
                break;
            default:
                Base64OutputStream base64OS = new Base64OutputStream(os);
                os.write(("-----BEGIN CERTIFICATE-----").getBytes());
                os.write(new byte[]{0x0D,0x0A});
                // All certificates go into a single Base64 body; the flush comes before the
                // trailing CR LF and END line so the encoded text is written ahead of the footer.
                for(int i=0;i<certificates.length;i++)
                    base64OS.write(certificates[i].getEncoded());
                base64OS.flush();
                os.write(new byte[]{0x0D,0x0A});
                os.write(("-----END CERTIFICATE-----").getBytes());
                os.write(new byte[]{0x0D,0x0A});
                base64OS.close();
        }
        os.close();
    }
}
