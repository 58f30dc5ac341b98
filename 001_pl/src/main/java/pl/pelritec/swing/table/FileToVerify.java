/*
 * Wraps a signature file chosen for verification and, on construction, detects its format (XAdES,
 * ETSI or PDF), reads its signatures and works out which document was signed, that document's name
 * and extension, and whether the entry is ready to verify. The format-specific loaders share the
 * signature list and the fields for content type, signed document name, type and file.
 * setSignedDocumentFile recomputes the ready flag from the file it receives, so each loader sets
 * readiness only after setting the file. The export methods write the signed content of internal
 * signatures to a file, and getStatus shows a not-ready message whenever the ready flag is false.
 */
package pl.pelritec.swing.table;

import iaik.xml.crypto.utils.URIException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;

public class FileToVerify extends FileToProcess
{
	private static final long serialVersionUID = -9043774595102681672L;
	private static final Logger log = LoggerFactory.getLogger(FileToVerify.class);
	
	private boolean verified;
	/**
	 * How the signed content sits relative to the signature (enveloped, enveloping, detached,
	 * implicit, mixed and so on); it is UNKNOWN until a loader sets it.
	 */
	private SignatureUtils.SignType signatureContentType;
	/**
	 * Container format detected by SignatureUtils (XADES, ETSI, PDF or UNKNOWN); despite the
	 * field's name it holds a SignFormat.
	 */
	private SignatureUtils.SignFormat signatureType;
	
	/**
	 * Podpisywany dokument, o ile się da go określić.
	 */
	private File signedDocumentFile = null;
	
	/**
	 * Nazwa podpisywanego dokumentu. Pobierana z atrybutu ContentFileName, a gdy go brak
	 * wyznaczana z nazwy pliku podpisu lub z referencji.
	 */
	private String signedDocumentFileName = null;

	/**
	 * Czy można zmieniać typ podpisywanego dokumentu - nie, gdy nazwa pliku
	 * pochodzi z sygnatury
	 */
	private boolean allowChangeSignedDocumentType = true;
	
	/**
	 * Rozszerzenie podpisywanego dokumentu.
	 */
	private String signedDocumentType = "";
	
	/**
	 * Result of the latest verification; it stays null until setVerificationStatus stores one.
	 */
	private SingleVerificationStatus verificationStatus = null;
	
	/**
	 * Signatures read from the file; each loader clears and refills it, and the loaders and the
	 * resource export consult only index 0.
	 */
	private final List<SignatureInfo> signatureInfos = new ArrayList<SignatureInfo>();
	
	/**
	 * Read-only view over signatureInfos handed to callers; being a view, it shows later refills
	 * and rejects any modification.
	 */
	private final List<SignatureInfo> unmodifiableSignatureInfos = Collections.unmodifiableList(signatureInfos);
	
	public boolean isAllowChangeSignedDocumentType()
	{
		return allowChangeSignedDocumentType;
	}

	public void setAllowChangeSignedDocumentType( boolean allowChangeSignedDocumentType )
	{
		this.allowChangeSignedDocumentType = allowChangeSignedDocumentType;
	}
	
	/**
	 * Opens the file and asks SignatureUtils whether its bytes form a CAdES signature. The stream
	 * is closed on every path, and a file that can't be opened throws FileNotFoundException
	 * instead of returning false.
	 */
	public static boolean isEtsiSignature(File file) throws FileNotFoundException
	{
		log.debug("Sprawdzanie czy plik jest podpisem ETSI");
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			if (SignatureUtils.isCAdESSignature(in))
			{
				log.debug("Sprawdzany plik jest podpisem ETSI");
				return true;
			}
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
		
		log.debug("Sprawdzany plik nie jest podpisem ETSI");
		return false;
	}
	
	/**
	 * Same probe as isEtsiSignature, but for XAdES content.
	 */
	public static boolean isXAdESSignature(File file) throws FileNotFoundException
	{
		log.debug("Sprawdzanie czy plik jest podpisem XAdES");
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			if (SignatureUtils.isXAdESSignature(in))
			{
				log.debug("Sprawdzany plik jest podpisem XAdES");
				return true;
			}
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}
		
		log.debug("Sprawdzany plik nie jest podpisem XAdES");
		return false;		
	}
	
	/**
	 * Delegates through the path, so both constructors share one loading sequence.
	 */
	public FileToVerify(File f) throws IOException,PKIException
	{
		this(f.getPath());
	}
	
	public FileToVerify(String pathname) throws IOException, PKIException
	{
		super(pathname);
		// This status text is shown only while the file is ready; getStatus substitutes the
		// not-ready message otherwise.
		this.setStatus(bundle.getString("FileToVerify.toVerify"));
		// Both types start as UNKNOWN; loadSignatureInfos overwrites the format, and each loader
		// overwrites the content type.
		setSignatureContentType(SignatureUtils.SignType.UNKNOWN);
		setSignatureType(SignatureUtils.SignFormat.UNKNOWN);
		// Runs last because it reads the file through the superclass path. It throws
		// IllegalArgumentException for an unrecognised format, so no instance is created for a
		// non-signature file.
		loadSignatureInfos();
	}

	public List<SignatureInfo> getSignatureInfos()
	{
		return unmodifiableSignatureInfos;
	}
	
	/**
	 * Extracts one referenced resource of an XAdES signature into file, using the first
	 * signature's id. The signature must be internal or have several references.
	 */
	public void exportSignatureContent(File file, String resourceId, boolean deleteOnExit) throws IOException, PKIException
	{
		if(!getSignatureType().equals(SignatureUtils.SignFormat.XADES)) throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów XAdES");
		if( !getSignatureContentType().isInternal() && !getSignatureContentType().equals(SignatureUtils.SignType.MIXED)) throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów wewnętrznych");
		if(resourceId == null) throw new IllegalArgumentException("Resource ID nie może być null");
		FileInputStream signatureStream = null;
		ByteArrayOutputStream tmpOutputStream = null;
		FileOutputStream contentOutputStream = null;
		try
		{
			if(signatureInfos.size() < 1) throw new IllegalStateException("Brak sygnatur w podpisie " + getName());
			
			signatureStream = new FileInputStream(this);
			// Content is buffered in memory first, so the target file is created only after
			// extraction succeeds; a failing getContent leaves it untouched.
			tmpOutputStream = new ByteArrayOutputStream();
			UniXAdES xades = UniXAdESFactory.getInstance();
			
			xades.getContent(signatureStream,signatureInfos.get(0).getId(), resourceId,tmpOutputStream);
			// Closed early to release the signature file before writing; the second close in the
			// finally block then does nothing.
			IOUtils.closeQuietly(signatureStream);
			
			contentOutputStream = new FileOutputStream(file);
			IOUtils.write(tmpOutputStream.toByteArray(), contentOutputStream);
			IOUtils.closeQuietly(contentOutputStream);
			
			// Deletion is only scheduled for JVM exit, so the file stays usable for the rest of
			// the session.
			if(deleteOnExit) FileUtils.forceDeleteOnExit(file);
		}
		finally
		{
			IOUtils.closeQuietly(signatureStream);
			IOUtils.closeQuietly(tmpOutputStream);
			IOUtils.closeQuietly(contentOutputStream);			
		}
	}
	
	/**
	 * Writes the whole signed content of an internal signature to file. XAdES goes to the XAdES
	 * reader, and every other format goes to the ETSI reader.
	 */
	public void exportSignatureContent(File file, boolean deleteOnExit) throws IOException, PKIException
	{
		if(!getSignatureContentType().isInternal()) throw new IllegalArgumentException("Eksport danych działa tylko dla podpisów wewnętrznych");

		FileInputStream signatureStream = null;
		FileOutputStream contentOutputStream = null;
		try
		{
			signatureStream = new FileInputStream(this);
			// The output file is opened before extraction, so it exists, possibly empty or
			// partial, if getContent fails.
			contentOutputStream = new FileOutputStream(file);
			
			if(getSignatureType().equals(SignatureUtils.SignFormat.XADES))
			{
				UniXAdES xades = UniXAdESFactory.getInstance();
				xades.getContent(signatureStream, contentOutputStream);
			}
			else
			{
				UniETSI etsi = UniETSIFactory.getInstance();
				etsi.getContent(signatureStream, contentOutputStream);
			}
			if(deleteOnExit) FileUtils.forceDeleteOnExit(file);
			
			// Recording the exported file as the signed document also sets the ready flag, because
			// the file now exists.
			setSignedDocumentFile(file);
		}
		finally
		{
			IOUtils.closeQuietly(signatureStream);
			IOUtils.closeQuietly(contentOutputStream);
		}
	}
	
	public void exportSignatureContent(File file) throws IOException, PKIException
	{
		exportSignatureContent(file,false);
	}
		
	/**
	 * Wczytuje informacje o podpisie ETSI i ustala podpisany dokument.
	 * @throws PKIException 
	 * @throws IOException 
	 */
	private void getETSISignatureInfos() throws PKIException, IOException
	{
		FileInputStream is = null;
		try
		{
			UniETSI etsi = UniETSIFactory.getInstance();
			
			is = new FileInputStream(getPath());
			// Each library call consumes its stream, so the file is reopened for the type query
			// and again for the signatures.
			SignatureType st = etsi.getSignatureType(is);
			IOUtils.closeQuietly(is);
			
			is = new FileInputStream(getPath());
			signatureInfos.clear();
			signatureInfos.addAll(etsi.getSignatures(is));
			IOUtils.closeQuietly(is);
		
			// Only the first signature supplies the content file name; an empty list makes get(0)
			// throw, which aborts loading.
			SignatureInfo si = signatureInfos.get(0);
			String filename = si.getContentFileName(); 
			
			// SignatureType values other than EXPLICIT and IMPLICIT match no case and leave the
			// content type and document fields unchanged.
			switch (st)
			{
				// A ContentFileName fixes the name and locks the type. Otherwise the signature
				// name minus its last extension is used, and the user may change the type; for
				// example, report.pdf.p7s gives report.pdf with type pdf.
				case EXPLICIT:
				{
					signatureContentType = SignatureUtils.SignType.EXPLICIT;
										
					if(filename != null)
					{
						setAllowChangeSignedDocumentType(false);
						setSignedDocumentFileName(filename);
						setSignedDocumentType(FilenameUtils.getExtension(filename));
					}
					else
					{
						setAllowChangeSignedDocumentType(true);
						setSignedDocumentFileName(FilenameUtils.removeExtension(this.getName()));
						setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));
					}					
					
					// The document is looked for next to the signature and counts only if it
					// exists and is a regular file, which also decides readiness.
					File document = new File(this.getParent(), getSignedDocumentFileName());
					if(document.exists() && document.isFile())
					{
						setSignedDocumentFile(document);
						setReadyToProcess(true);	
					}
					else
					{
						setSignedDocumentFile(null);
						setReadyToProcess(false);	
					}			

					break;
				}
				// The content is inside the signature, so no external file is set.
				// setSignedDocumentFile(null) clears readiness, and the later
				// setReadyToProcess(true) restores it; reversing the order would leave the entry
				// not ready.
				case IMPLICIT:
				{
					signatureContentType = SignatureUtils.SignType.IMPLICIT;
					setAllowChangeSignedDocumentType(false);
					setSignedDocumentFile(null);
					if(filename != null)
					{
						setSignedDocumentFileName(filename);
						setSignedDocumentType(FilenameUtils.getExtension(filename));						
					}
					else
					{
						setSignedDocumentFileName(FilenameUtils.removeExtension(this.getName()));
						setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));						
					}
					setReadyToProcess(true);
					break;
				}
			}
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Wczytuje informacje o podpisie XAdES i ustala podpisany dokument.
	 * @throws PKIException 
	 * @throws IOException 
	 */
	private void getXAdESSignatureInfos() throws IOException, PKIException
	{
		FileInputStream is = null;
		try
		{
			UniXAdES xades = UniXAdESFactory.getInstance();

			is = new FileInputStream(this);
			signatureInfos.clear();
			signatureInfos.addAll(xades.getSignatures(is));
			IOUtils.closeQuietly(is);
					
			// The content type is judged from the first signature's references only.
			SignatureInfo si = signatureInfos.get(0);
			
			// Several references make the signature MIXED: no single signed document is chosen,
			// and the entry is marked ready.
			if(si.getSignedDataReferences().size() > 1)
			{
				signatureContentType= SignatureUtils.SignType.MIXED;
				setReadyToProcess(true);
			}
			else
			{
				// With one reference, its URI decides the placement through SignType.fromURI, and
				// its ContentFileName, if present, names the document.
				URI uri = ((SignedDataReference)si.getSignedDataReferences().get(0)).getURI();
				String filename = ((SignedDataReference)si.getSignedDataReferences().get(0)).getContentFileName();
				SignatureUtils.SignType st = SignatureUtils.SignType.fromURI(uri);
											
				switch (st)
				{
					// The signature file itself is the signed document, so the name and type come
					// from its own name.
					case ENVELOPED:
					{
						signatureContentType = SignatureUtils.SignType.ENVELOPED;
						setSignedDocumentFile(this);						
						setSignedDocumentFileName(this.getName());
						setSignedDocumentType(FilenameUtils.getExtension(this.getName()));
						setReadyToProcess(true);
						break;
					}
					// The content is embedded and the type is locked. Naming falls back as in the
					// ETSI implicit case, and readiness is set after the null file has cleared it.
					case ENVELOPING:
					{
						signatureContentType = SignatureUtils.SignType.ENVELOPING;
						setAllowChangeSignedDocumentType(false);
												
						setSignedDocumentFile(null);
						
						if(filename != null)
						{
							setSignedDocumentFileName(filename);
							setSignedDocumentType(FilenameUtils.getExtension(filename));						
						}
						else
						{
							setSignedDocumentFileName(FilenameUtils.removeExtension(this.getName()));
							setSignedDocumentType(FilenameUtils.getExtension(getSignedDocumentFileName()));						
						}
						setReadyToProcess(true);
						break;
					}
					// The file starts as null, which means not ready; only a located local
					// document or an http or https reference makes the entry ready.
					case DETACHED:
					{
						signatureContentType = SignatureUtils.SignType.DETACHED;
						setAllowChangeSignedDocumentType(false);
						setSignedDocumentFile(null);
						
						if(filename != null)
						{
							setAllowChangeSignedDocumentType(false);
							setSignedDocumentFileName(filename);
							setSignedDocumentType(FilenameUtils.getExtension(filename));	
						}
						else
						{
							// Nie da się określić co to za plik, więc niech użytkownik
							// sam wybierze typ tego pliku
							setAllowChangeSignedDocumentType(true);
							
							// Without a ContentFileName, the name comes from the reference URI,
							// and the user may pick the type.
							String detachedFilename = getDetachedFilename(uri);
							
							setSignedDocumentFileName(detachedFilename);
							setSignedDocumentType(FilenameUtils.getExtension(detachedFilename));	
						}
						
						// Holds the chosen document name, which is the ContentFileName when one is
						// present, so that name rather than the URI is what gets looked up
						// locally.
						String decodedURI = getSignedDocumentFileName();
						String scheme = uri.getScheme();
											
						log.debug("Reference URI wskazuje na: " + decodedURI);
						
						boolean isUriOK = false;					
						
						// With no scheme, the reference is resolved against the signature's
						// folder. The literal name is tried first, then its UTF-8 URL-decoded
						// form; for example, a%20b.pdf becomes a b.pdf.
						if(StringUtils.isBlank(scheme)) // Plik powinien być w tym samym katalogu
						{
							File document = null;
							document = new File(getParent(), decodedURI);
							if(!document.exists())
							{
								URLCodec codec = new URLCodec();
								try
								{
									String decodedFilename = codec.decode(decodedURI,"UTF-8");
									if(new File(FilenameUtils.concat(getParent(),decodedFilename)).exists())
									{
										document = new File(getParent(), decodedFilename);
									}
								}
								catch (Exception e)
								{
									// A decoding failure is only logged; document keeps the
									// undecoded path, which doesn't exist, so the lookup ends in
									// the not-found branch.
									log.warn("Błąd podczas dekodowania nazwy pliku",e);
								}
							}
							if(document.exists())
							{
								isUriOK = true;
								setSignedDocumentFile(document);
								setReadyToProcess(true);
								log.debug("Podpisany plik znajduje sie w tym samym katalogu co podpis");							
							}
							else
							{
								log.warn("Podpisany dokument ({}) nie został odnaleziony", document);
							}
						}
						else if(scheme != null && (
								scheme.equalsIgnoreCase("file") ||
								scheme.equalsIgnoreCase("http") ||
								scheme.equalsIgnoreCase("https")
								))
						{
							// A file URI is converted straight to a File and accepted only if that
							// file exists.
							if(scheme.equalsIgnoreCase("file"))
							{
								File document = new File(uri);
								if(document.exists())
								{
									isUriOK = true;
									setReadyToProcess(true);
									setSignedDocumentFile(document);
									log.debug("Podpisany plik, na który wskazuje referencja istnieje");							
								}
								else
								{
									setSignedDocumentFile(null); // W sumie jest już ustawione, w tym miejscu musi być null (jest dla jasności)
									log.warn("Podpisany plik, na który wskazuje referencja nieistnieje: " + document);
								}
							}
							else
							{
								// Network references are not fetched here; the file stays null,
								// but the entry is marked ready.
								log.debug("Podpisany plik znajduje się w sieci");
								isUriOK = true;
								setSignedDocumentFile(null);
								setReadyToProcess(true);
							}
						}
	
						// Other schemes and missing local files end here with no signed document.
						if(false == isUriOK)
						{
							log.info("Nie można odnaleźć podpisanego pliku w tym samym katalogu co podpis");
							setSignedDocumentFile(null);
						}
					
						break;		
					}				
				}
			}
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Turns the reference URI into an unescaped file name with the IAIK URI class. A parse failure
	 * is rethrown as PKIException, and a null result falls back to the signature name without its
	 * last extension.
	 */
	private String getDetachedFilename(URI uri) throws PKIException
	{			
		String filename = null;
		try
		{			
			String refURI = uri.toString();
			filename = (new iaik.xml.crypto.utils.URI(refURI)).toUnescapedString();
		}
		catch (URIException e)
		{
			throw new PKIException(e);
		}

		if(filename == null)
		{
			filename = FilenameUtils.removeExtension(this.getName());
		}	
		
		return filename;
	}
	
	public String getSignedDocumentType()
	{
		return signedDocumentType;
	}
	
	public void setSignedDocumentType(String signedDocumentType)
	{
		this.signedDocumentType = signedDocumentType;
	}
	
	public SignatureUtils.SignType getSignatureContentType()
	{
		return signatureContentType;
	}
	
	private void loadSignatureInfos() throws IOException, PKIException
	{
		log.debug("Sprawdzanie formatu podpisu");

		// The detected format is stored before dispatch, so getSignatureType is set even if a
		// loader then throws.
		SignatureUtils.SignFormat format = SignatureUtils.getSignatureFormat(this);
		setSignatureType(format);
		
		switch (format)
		{
			case XADES:
			{
				getXAdESSignatureInfos();
				break;
			}
			case ETSI:
			{
				getETSISignatureInfos();
				break;
			}
			case PDF:
			{
				getPDFSignatureInfos();
				break;
			}
			case UNKNOWN:
			{
				// An unrecognised file is rejected outright, which aborts the constructor.
				throw new IllegalArgumentException(String.format("Plik '%s' nie jest poprawnym plikiem podpisu",getAbsoluteFile()));
			}
		}
	}
	
	private void getPDFSignatureInfos() throws PKIException, IOException
	{
		FileInputStream is = null;
		try
		{
			// A PDF signature lives inside the document, so the PDF file is its own signed
			// document, with its type locked and the entry ready.
			UniPDF pdf = UniPDFFactory.getInstance();
			
			is = new FileInputStream(getPath());
			signatureInfos.clear();
			signatureInfos.addAll(pdf.getSignatures(is));
			
			signatureContentType = SignatureUtils.SignType.IMPLICIT;
			setAllowChangeSignedDocumentType(false);
			setSignedDocumentFile(this);						
			setSignedDocumentFileName(this.getName());
			setSignedDocumentType(FilenameUtils.getExtension(this.getName()));
			setReadyToProcess(true);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}
 	
	public SignatureUtils.SignFormat getSignatureType()
	{
		return signatureType;
	}
	
	public File getSignedDocumentFile()
	{
		return signedDocumentFile;		
	}
	
	public void setSignatureContentType(SignatureUtils.SignType signatureContentType)
	{
		this.signatureContentType = signatureContentType;
	}
	
	public void setSignatureType(SignatureUtils.SignFormat signatureType)
	{
		this.signatureType = signatureType;
	}
	
	/**
	 * Each call recomputes readiness from the given file: null or a nonexistent file means not
	 * ready. A caller that wants an entry ready without a local file must call
	 * setReadyToProcess(true) afterwards.
	 */
	public void setSignedDocumentFile(File signedDocumentFile)
	{
		this.signedDocumentFile = signedDocumentFile;
		if(signedDocumentFile != null && signedDocumentFile.exists())
		{
			setReadyToProcess(true);
		}
		else
		{
			setReadyToProcess(false);
		}
	}

	public boolean isVerified()
	{
		return verified;
	}

	public void setVerified( boolean verified )
	{
		this.verified = verified;
	}
	
	@Override
	public String getStatus()
	{
		// Whatever status was set, it is reported only when the entry is ready; otherwise the
		// localized not-ready message is returned.
		if(this.isReadyToProcess())
		{
			return super.getStatus();
		}
		else
		{
			return bundle.getString("FileToVerify.notReadyToVerify");
		}
	}
	
	public void setSignedDocumentFileName(String signedDocumentFileName)
	{
		this.signedDocumentFileName = signedDocumentFileName;
	}
	
	public String getSignedDocumentFileName()
	{
		return signedDocumentFileName;
	}

	public SingleVerificationStatus getVerificationStatus() 
	{
		return verificationStatus;
	}

	public void setVerificationStatus(SingleVerificationStatus verificationStatus) 
	{
		this.verificationStatus = verificationStatus;
	}
}
