/*
 * Keeps X.509 certificates from one directory in memory, one per regular file, with the file name
 * as alias. engineLoad reads the directory path from the stream, parses each file, and fills two
 * maps kept in step: alias to certificate and certificate to alias. engineSetCertificateEntry
 * first writes a certificate into that directory and then adds it to both maps. Lookups answer
 * only from the maps. Key and chain queries return null or false, while deletion, key entries and
 * store do nothing.
 */
package pl.pelritec.procertum.security;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Z racji tego, ze bazowa implementacja KeyStoreSpi ma nie implementowane metody to w większości przypadków
 * zwracamy tu null
 *
 */
public class DirectoryKeyStoreSpi extends KeyStoreSpi
{
	private static final Logger logger = LoggerFactory.getLogger(DirectoryKeyStoreSpi.class);
	
	/**
	 * Alias, that is file name, to certificate; each alias maps to one certificate.
	 */
	private Map<String, X509Certificate> certificatesByAlias = null;
	/**
	 * Reverse index keyed by certificate equality; when two files hold equal certificates, the
	 * file processed last wins here.
	 */
	private Map<X509Certificate, String> aliasesByCertificate = null;
	/**
	 * Set by engineLoad and used as the target folder of saveCertificateToFile.
	 */
	private File directory = null;
	
	public DirectoryKeyStoreSpi()
	{
		certificatesByAlias = new HashMap<String, X509Certificate>();
		aliasesByCertificate = new HashMap<X509Certificate, String>();
	}

	private X509Certificate getCertificateByAlias(String alias)
	{
		return certificatesByAlias.get(alias);
	}
	
	/**
	 * Writes the encoded certificate to a file named after the alias, replacing any existing file.
	 * Any failure, including an encoding error, becomes a KeyStoreException, and the stream is
	 * closed either way.
	 */
	private void saveCertificateToFile(Certificate certificate, String alias) throws KeyStoreException
	{
		BufferedOutputStream outStream = null;
		try
		{
			File file = new File(directory, alias);
			outStream = new BufferedOutputStream(new FileOutputStream(file, false));
			
			outStream.write(certificate.getEncoded());
			outStream.flush();
		}
		catch (Exception e)
		{
			logger.error("Nie udało się zapisać certyfikatu do pliku", e);
			throw new KeyStoreException("Nie udało się zapisać certyfikatu do pliku", e);
		}
		finally
		{
			IOUtils.closeQuietly(outStream);
		}
	}
	
	/**
	 * Accepts only regular files, so subdirectories are skipped and the scan is not recursive.
	 */
	private File[] listCertificateFiles(File folder)
	{
		FileFilter filter = null;
		
		filter = new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				if (file.isFile())
					return true;
				else
					return false;
			}
		};

		return folder.listFiles(filter);
	}

	
	/**
	 * Distinct certificates, taken from the reverse map: two files with equal content yield one
	 * element.
	 */
	public X509Certificate[] getCertificates()
	{
		return aliasesByCertificate.keySet().toArray(new X509Certificate[aliasesByCertificate.keySet().size()]);
	}
	
	
	@Override
	public Enumeration<String> engineAliases()
	{
		// Walks the live alias key set; nextAlias locks the outer instance while advancing the
		// iterator.
		return (Enumeration) new Enumeration()
		{
		    Iterator<String> iterator = DirectoryKeyStoreSpi.this.certificatesByAlias.keySet().iterator();


		    public boolean hasMoreElements()
		    {
		      return this.iterator.hasNext();
		    }

		    public String nextAlias()
		    {
		        synchronized (DirectoryKeyStoreSpi.this) {
		            if (this.iterator.hasNext()) {
		                return (String)this.iterator.next();
		            }
		            throw new NoSuchElementException("FolderKeyStoreSpi enumeration");
		        }
		    }

		    public Object nextElement()
		    {
		        return nextAlias();
		    }
		};
	}

	@Override
	public boolean engineContainsAlias(String alias)
	{
		if (certificatesByAlias.keySet().contains(alias))
			return true;
		else
			return false;
	}

	/**
	 * Deletion is not supported: both maps and the files stay unchanged.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {}

	@Override
	public Certificate engineGetCertificate(String alias)
	{
		return this.getCertificateByAlias(alias);

	}

	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		return aliasesByCertificate.get(cert);
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		// Only single certificates are kept, never chains.
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias)
	{
		return null;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		return null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		// Every loaded certificate is a trusted certificate entry; the store holds no keys.
		return certificatesByAlias.containsKey(alias);
	}

	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		return false;
	}

	@Override
	public void engineLoad(InputStream inStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		// The stream carries the directory path as text, decoded with the platform default
		// charset, not keystore data. It is not trimmed, so it must hold just the path. The
		// password is ignored.
		String path = IOUtils.toString(inStream);
		File files[] = new File[]{null};
		
		this.directory = new File(path);
		
		// Anything other than an existing directory aborts the load before either map changes.
		if (!directory.isDirectory() || !directory.exists())
			throw new IOException("Podana ścieżka z plikami certyfikatów nie istnieje lub nie jest ona katalogiem: "+path);
		
		// Example: a folder with a.cer, b.cer and one subfolder yields aliases a.cer and b.cer if
		// both parse. The maps are not cleared first, so repeated loads merge.
		files = this.listCertificateFiles(directory);
		for (int i = 0; i < files.length; ++i)
		{
			File file = null;
			X509Certificate cert = null;
			InputStream inputStream = null;
			
			try
			{
				file = files[i];
				inputStream = new FileInputStream (file);
				cert = new iaik.x509.X509Certificate(inputStream);
				
				logger.info("Znaleziono certyfikat: "+cert.getSubjectDN().toString());
				certificatesByAlias.put(file.getName(), cert);
				aliasesByCertificate.put(cert, file.getName());
			}
			catch (CertificateException ce)
			{
				logger.error("Nie udało sie odczytać certyfikatu z pliku "+file, ce);
			}
			catch (IOException ioe)
			{
				logger.error("Nie udało się odczytać pliku "+file, ioe);
			}
			finally
			{
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		// The file is written first, so if the write fails the maps stay unchanged.
		saveCertificateToFile(cert, alias);
		
		certificatesByAlias.put(alias, (X509Certificate) cert);
		aliasesByCertificate.put((X509Certificate) cert, alias);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {}

	@Override
	public int engineSize() 
	{
		// Counts aliases, so equal certificates in two files count twice, unlike the length of
		// getCertificates.
		if (certificatesByAlias != null)
			return certificatesByAlias.size();
		else
			return 0;
	}

	/**
	 * Nothing is written here, because engineSetCertificateEntry already saves each certificate to
	 * disk.
	 */
	@Override
	public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException	{} 

}
