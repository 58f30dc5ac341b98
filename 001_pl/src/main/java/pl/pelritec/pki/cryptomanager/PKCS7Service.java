/*
 * Reads and writes a PKCS#7 certificate list file through IAIK's PKCS7CertList. One constructor
 * parses an existing file into memory, while the other constructor and setCerticicate replace the
 * list and write it out, truncating the file first.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

public class PKCS7Service {

    private File                file;
    private PKCS7CertList       pKCS7CertList;
    private InputStream         is;
    private OutputStream        os;

    /**
     * The whole file is parsed here; getCertificate later reads only the in-memory list.
     */
    public PKCS7Service(File file) throws FileNotFoundException, IOException, PKCSParsingException {

	this.file = file;

	is = new FileInputStream(file);
	pKCS7CertList = new PKCS7CertList(is);

	is.close();

    }

    /**
     * Every certificate is cast to IAIK's X509Certificate before the file is opened, so other
     * certificate classes throw ClassCastException and leave the file untouched.
     */
    public PKCS7Service(File file, X509Certificate[] certificates) throws FileNotFoundException, IOException {

	this.file = file;

	iaik.x509.X509Certificate[] iAIKCertificates = new iaik.x509.X509Certificate[certificates.length];

	for(int i=0; i < certificates.length; i++) {
	    iAIKCertificates[i] = (iaik.x509.X509Certificate)certificates[i];
	}

	pKCS7CertList = new PKCS7CertList();

	pKCS7CertList.setCertificateList(iAIKCertificates);

	os = new FileOutputStream(file);

	pKCS7CertList.writeTo(os);

	os.close();
    }


    public X509Certificate[] getCertificate() {

	return pKCS7CertList.getCertificateList();
    }


    /**
     * The in-memory list is replaced before the file is opened and written.
     */
    public void setCerticicate(X509Certificate[] certificates) throws FileNotFoundException, IOException, PKCSException {

	iaik.x509.X509Certificate[] iAIKCertificates = new iaik.x509.X509Certificate[certificates.length];

	for(int i=0; i < certificates.length; i++) {
	    iAIKCertificates[i] = (iaik.x509.X509Certificate)certificates[i];
	}

	pKCS7CertList.setCertificateList(iAIKCertificates);

	os = new FileOutputStream(file);

	pKCS7CertList.writeTo(os);

	os.close();
    }

}
