/*
 * Wraps a file chosen for signing and records whether its content parses as XML, its SHA-1 digest,
 * and any signature already tied to it. The constructors read the file twice: once to probe for
 * XML, where any failure just means "not XML", and once through recalculateHash to fill the
 * digest. The static getFileToSignFor looks at a given file's signature format and type. It
 * returns an instance whose path is the data to be signed and whose signature fields point at the
 * existing signature, first extracting embedded content into a sibling file when the signature
 * carries it.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.SignatureUtils.SignFormat;
import pl.pelritec.procertum.util.SignatureUtils.SignType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.xml.XMLUtils;

public class FileToSign extends FileToProcess {

	private static final Logger log = LoggerFactory.getLogger(FileToSign.class);
	
	private static final long serialVersionUID = 172735124847762424L;
	
	/**
	 * Filled by recalculateHash during construction; the setter can replace it, so after the file
	 * or this field changes it matches the content only once recalculateHash runs again.
	 */
	private byte[] sha1Hash;
	
	/**
	 * True only when XMLUtils.isXML accepted the file's stream at construction; any exception
	 * while opening or reading leaves it false.
	 */
	private boolean xml;
	
	public boolean isXml() {
		return xml;
	}

	public void setXml(boolean xml) {
		this.xml = xml;
	}
	
	/**
	 * Decided from the name suffix alone, ignoring case, so "Umowa.PDF" counts while a PDF named
	 * without that suffix does not.
	 */
	public boolean isPdf(){
		return getName().toLowerCase().endsWith(".pdf");
	}

	/**
	 * For enveloped and PDF signatures this is the same file as the data; it stays null when no
	 * signature was associated.
	 */
	private File signatureFile = null;
	
	private SignFormat signatureFormat;
	
	private SignType signatureType;
	
	private boolean signed;
	
	/**
	 * getFileToSignFor sets this to true when the opened file is a signature, or its content was
	 * recovered from one, and to false when a plain file merely has a separate signature found for
	 * it.
	 */
	private boolean changingSign = false;
	
	private X509Certificate signerCertificate;
	
	public FileToSign(File f) 
	throws FileNotFoundException, IOException, PKIException, NoSuchAlgorithmException 
	{
		this(f.getPath());
	}

	public FileToSign(String pathname) 
	throws FileNotFoundException, IOException, PKIException, NoSuchAlgorithmException 
	{
		super(pathname);
		
		InputStream is = null;
		// Closing in finally releases the stream even when isXML throws, and the catch turns every
		// failure into a non-XML verdict instead of aborting construction.
		try {
			is = new FileInputStream(pathname);
			xml = XMLUtils.isXML(is);
		} catch (Exception e) {
			xml = false;
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		setStatus(super.bundle.getString("FileToSign.toSign"));
        
		// The digest is taken last, so a read failure here makes the constructor throw after the
		// XML flag and status are already set.
		this.recalculateHash();
	}

    /**
     * Reads getPath() afresh each call; the field is assigned only after Digest returns, so on a
     * read error the previous digest is kept.
     */
    public void recalculateHash() throws NoSuchAlgorithmException, IOException {
        String pathname = getPath();
        InputStream is = null;
        try {
            log.debug("Liczenie skrótu z pliku: " + pathname + "...");
            is = new FileInputStream(pathname); 
            sha1Hash = Digest.digest(is, "SHA1");
            log.debug("Liczenie skrótu z pliku: " + pathname + " zakończone");
        } finally {
	        IOUtils.closeQuietly(is);
        }
    }

	public byte[] getSha1Hash() {
		return sha1Hash;
	}

	public File getSignatureFile() {
		return signatureFile;
	}

	public SignFormat getSignatureFormat() {
		return signatureFormat;
	}

	public X509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSha1Hash(byte[] sha1Hash) {
		this.sha1Hash = sha1Hash;
	}

	public void setSignatureFile(File signatureFile) {
		this.signatureFile = signatureFile;
	}

	public void setSignatureFormat(SignFormat signatureType) {
		this.signatureFormat = signatureType;
	}

	public SignType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(SignType signatureType) {
		this.signatureType = signatureType;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public void setSignerCertificate(X509Certificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}

	public boolean isChangingSign() {
		return changingSign;
	}
	
	public void setChangingSign(boolean changingSign) {
		this.changingSign = changingSign;
	}
	
	/**
	 * Znajduje odpowiednią implementację FileToSign na podstawie typ pliku (zwykły/podpisany/PDF etc.).
	 */
	public static FileToSign getFileToSignFor(File file) throws FileNotFoundException, IOException {
		
		// A null argument yields null rather than an exception.
		if (file == null) return null;
		
		final SignFormat format = SignatureUtils.getSignatureFormat(file);

		switch (format) {
		case ETSI: {
			final SignType type = SignatureUtils.getSignatureType(file, format);
			
			switch (type) {
			// An explicit signature is detached, so the data file must be found beside it,
			// otherwise a localized "data file not found" message with the signature's name is
			// thrown.
			case EXPLICIT:
			{
				File signedFile = SignatureUtils.findSignedFileForSignature(file);
				
				if (signedFile != null) {
					try {
						FileToSign fileToSign = new FileToSign(signedFile);
						fileToSign.setSignatureFile(file);
						fileToSign.setSignatureFormat(format);
						fileToSign.setSignatureType(type);
						fileToSign.setChangingSign(true);
						return fileToSign;
					} catch (NoSuchAlgorithmException ex) {
						// Constructor failures are wrapped so this method only ever throws I/O
						// exceptions.
						throw new IOException(ex);
					} catch (PKIException ex) {
						throw new IOException(ex);
					}
				} else {
					throw new FileNotFoundException(String.format("%s: %s", 
							bundle.getString("SignTableModel.append.dataFileNotFound"),
							file.getName()));
				}
			}
				
			// The CMS signature embeds the data, which is written into the located data file
			// (overwriting it) or, when none exists, into a new file named after the signature
			// minus its last extension, e.g. "a.txt.p7s" gives "a.txt".
			case IMPLICIT://CMS
			{
				FileInputStream signatureStream = null;
				FileOutputStream contentOutputStream  = null;
				
				try {
				File signedFile = SignatureUtils.findSignedFileForSignature(file);
				if (signedFile == null) {
					signedFile = new File(FilenameUtils.removeExtension(file.getAbsolutePath()));
					signedFile.createNewFile();
					// The extracted copy is only a working file and is removed when the JVM exits.
					FileUtils.forceDeleteOnExit(signedFile);
				}
				 
				signatureStream = new FileInputStream(file);
				contentOutputStream = new FileOutputStream(signedFile);
				
				UniETSI etsi = UniETSIFactory.getInstance();
				// Extraction must happen before the FileToSign is built, because its constructor
				// reads this file for the XML probe and the digest.
				etsi.getContent(signatureStream, contentOutputStream);
				
				FileToSign fileToSign = new FileToSign(signedFile);
				fileToSign.setSignatureFile(file);
				fileToSign.setSignatureFormat(format);
				fileToSign.setSignatureType(type);
				fileToSign.setChangingSign(true);
				
				return fileToSign;
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException(ex);
				} catch (PKIException ex) {
					throw new IOException(ex);
				} finally {
					// Both streams are closed on every path, including after a successful return.
					IOUtils.closeQuietly(signatureStream);
					IOUtils.closeQuietly(contentOutputStream);
				}
			}
			
			default:
				throw new AssertionError("Nieprawidłowy typ podpisu: " + type);
			}
		}
		
		case XADES: {
			final SignType type = SignatureUtils.getSignatureType(file, format);
			
			switch (type) {
			// Mixed and enveloped XAdES keep the signature inside the document, so one file serves
			// as both the data and the signature file.
			case MIXED:
			case ENVELOPED:
			{
				try {
					FileToSign fileToSign = new FileToSign(file);
					fileToSign.setSignatureFile(file);
					fileToSign.setSignatureFormat(format);
					fileToSign.setSignatureType(type);
					fileToSign.setChangingSign(true);
					return fileToSign;
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException(ex);
				} catch (PKIException ex) {
					throw new IOException(ex);
				}
			}
			// Handled like implicit CMS: the XAdES library writes the enveloped content into the
			// located or newly created sibling file, which is then hashed.
			case ENVELOPING:
			{
				FileInputStream signatureStream = null;
				FileOutputStream contentOutputStream = null;
				
				try {
				File signedFile = SignatureUtils.findSignedFileForSignature(file);
				if (signedFile == null) {
					signedFile = new File(FilenameUtils.removeExtension(file.getAbsolutePath()));
					signedFile.createNewFile();
					FileUtils.forceDeleteOnExit(signedFile);
				}
				 
				signatureStream = new FileInputStream(file);
                contentOutputStream = new FileOutputStream(signedFile);
				
				UniXAdES xades = UniXAdESFactory.getInstance();
				xades.getContent(signatureStream, contentOutputStream);
				
				FileToSign fileToSign = new FileToSign(signedFile);
				fileToSign.setSignatureFile(file);
				fileToSign.setSignatureFormat(format);
				fileToSign.setSignatureType(type);
				fileToSign.setChangingSign(true);
				
				return fileToSign;
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException(ex);
				} catch (PKIException ex) {
					throw new IOException(ex);
				} finally {
                    IOUtils.closeQuietly(signatureStream);
                    IOUtils.closeQuietly(contentOutputStream);
				}
			}
			// A detached XAdES signature needs its separate data file, exactly as in the explicit
			// CMS case.
			case DETACHED:
			{
				File signedFile = SignatureUtils.findSignedFileForSignature(file);
				
				if (signedFile != null) {
					try {
						FileToSign fileToSign = new FileToSign(signedFile);
						fileToSign.setSignatureFile(file);
						fileToSign.setSignatureFormat(format);
						fileToSign.setSignatureType(type);
						fileToSign.setChangingSign(true);
						return fileToSign;
					} catch (NoSuchAlgorithmException ex) {
						throw new IOException(ex);
					} catch (PKIException ex) {
						throw new IOException(ex);
					}
				} else {
					throw new FileNotFoundException(String.format("%s: %s", 
							bundle.getString("SignTableModel.append.dataFileNotFound"),
							file.getName()));
				}
			}
			
			default:
				// Reached for any signature type not listed above.
				throw new AssertionError("Nieprawidłowy typ podpisu: " + type);
			}
		}
		
		// The PDF carries its own signature, so the type is fixed to IMPLICIT without asking
		// SignatureUtils.
		case PDF: {
			try {
				FileToSign fileToSign = new FileToSign(file);
				fileToSign.setSignatureFile(file);
				fileToSign.setSignatureFormat(format);
				fileToSign.setSignatureType(SignType.IMPLICIT);
				fileToSign.setChangingSign(true);
				return fileToSign;
			} catch (NoSuchAlgorithmException ex) {
				throw new IOException(ex);
			} catch (PKIException ex) {
				throw new IOException(ex);
			}
		}
			
		// A plain data file: a separate signature is searched for, and only if one is found are
		// its format and type read from that signature file, with changingSign false; otherwise
		// the signature fields stay unset.
		case UNKNOWN: {
			try {
				File signatureFile = SignatureUtils.findSignatureForFile(file);
				FileToSign fileToSign = new FileToSign(file);
				if (signatureFile != null) {
					fileToSign.setSignatureFile(signatureFile);
					fileToSign.setSignatureFormat(SignatureUtils.getSignatureFormat(signatureFile));
					fileToSign.setSignatureType(SignatureUtils.getSignatureType(signatureFile));
					fileToSign.setChangingSign(false);
				}
				
				return fileToSign;
				
			} catch (NoSuchAlgorithmException ex) {
				throw new IOException(ex);
			} catch (PKIException ex) {
				throw new IOException(ex);
			}
		}
		
		default:
			// Reached for any format value without a case above.
			throw new AssertionError("Nieprawidłowy format podpisu: " + format);
		}
		
	}
	
}
