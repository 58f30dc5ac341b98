/*
 * Checks that a JAR at a given URL is fully signed by certificates that verify against
 * caller-supplied trusted certificates. verify opens the JAR through a JarURLConnection and reads
 * every entry to the end so the JarFile computes its signers. It then walks the entries again:
 * unsigned entries are allowed only for signature files under META-INF, and signed ones pass
 * through getAndValidateSigningCertificates and then verifySignatures. Failure is signalled by
 * JarException or SecurityException, and a normal return means the JAR passed.
 */
package pl.pelritec.util;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SignatureException;
import java.security.Timestamp;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class JarVerifier {
    
    private URL location;
    
    
    
    public JarVerifier(URL location)
    {
      this.location = location;
    }
    
    
    public void verify(X509Certificate[] trustedCertificates)
			throws Exception
	{
		// A plain URL such as file:/app/lib.jar becomes jar:file:/app/lib.jar!/ so that
		// openConnection yields a JarURLConnection; a URL already using the jar protocol is used
		// as is.
		final URL jarUrl = this.location.getProtocol().equalsIgnoreCase(
				"jar") ? this.location : new URL("jar:" + location.toString()
				+ "!/");

		JarFile jarFile = null;
		try
		{
			jarFile = (JarFile) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws Exception
						{
							JarURLConnection c = (JarURLConnection) jarUrl.openConnection();
							// Disabling caches gives a JarFile not shared through the URL
							// connection cache, which matters because it is closed in the finally
							// block below.
							c.setUseCaches(false);
							return c.getJarFile();
						}
					});
		}
		catch (PrivilegedActionException e)
		{
			SecurityException se = new SecurityException("Cannot verify "
					+ jarUrl.toString());
			se.initCause(e);
			throw se;
		}

		try
		{
		X509Certificate[] trustedSigners = prepareTrustedCertificates(trustedCertificates);

		// JarFile reports code signers for an entry only after its stream has been read
		// completely, so this first pass drains every entry into a discarding stream before any
		// getCodeSigners call.
		Enumeration entries = jarFile.entries();
		while (entries.hasMoreElements())
		{
			JarEntry jarEntry = (JarEntry) entries.nextElement();
			InputStream inputStream = jarFile.getInputStream(jarEntry);
			IOUtils.copy(inputStream, new NullOutputStream());
			IOUtils.closeQuietly(inputStream);
		}

		Manifest jarManifest = jarFile.getManifest();

		if (null == jarManifest)
		{
			throw new JarException(location.toString() + " is not signed.");
		}

		List<X509Certificate> validatedCerts = new LinkedList<X509Certificate>();

		entries = jarFile.entries();
		while (entries.hasMoreElements())
		{
			JarEntry entry = (JarEntry) entries.nextElement();
			if (!entry.isDirectory())
			{
				CodeSigner signers[] = entry.getCodeSigners();

				// Entries without signers pass only if they sit under META-INF and end in
				// MANIFEST.MF, .SF, .DSA, .RSA or .PGP, compared in upper case; META-INF/CERT.RSA
				// passes while com/app/Main.class throws JarException.
				if (null == signers || 0 == signers.length)
				{
					if (!entry.getName().toUpperCase()
							.startsWith("META-INF")
							|| !(entry.getName().toUpperCase()
									.endsWith("MANIFEST.MF")
									|| entry.getName().toUpperCase().endsWith(
											".SF")
									|| entry.getName().toUpperCase().endsWith(
											".DSA")
									|| entry.getName().toUpperCase().endsWith(
											".RSA") || entry.getName()
									.toUpperCase().endsWith(".PGP")))
					{
						throw new JarException(location.toString()
								+ " has unsigned entries - "
								+ entry.getName());
					}
				}
				else
				{
					// validatedCerts lives for the whole loop, so a certificate already checked
					// for an earlier entry is skipped and only newly seen certificates are
					// returned for this entry.
					X509Certificate signerCertificates[] = getAndValidateSigningCertificates(
							signers, validatedCerts);

					verifySignatures(trustedSigners, signerCertificates);
				}
			}
		}
		}
		finally
		{
			jarFile.close();
		}

	}



	
	
    /**
     * Every signer certificate must verify against at least one trusted key. A certificate that
     * verifies under several trusted keys is counted only once.
     */
    protected void verifySignatures(X509Certificate trustedSigners[], X509Certificate signerCertificates[]) 
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
		int noMatchingSigners = 0;

		for (int i = 0; i < signerCertificates.length; ++i)
		{
			for (int j = 0; j < trustedSigners.length; ++j)
			{
				try
				{
					signerCertificates[i].verify(trustedSigners[j].getPublicKey());
					++noMatchingSigners;
					break;
				}
				catch (InvalidKeyException e)
				{
				}
				catch (CertificateException e)
				{
				}
				catch (SignatureException e)
				{
				}
			}
		}

		// The count matches only when each signer certificate, chain certificates included,
		// verified under some trusted key; a leaf plus an intermediate therefore needs both to
		// verify.
		if (signerCertificates.length != noMatchingSigners)
		{
			SecurityException e = new SecurityException(location.toString() + " is not signed by a trusted signer.");


			throw e;
		}

	}

    
    protected X509Certificate[] prepareTrustedCertificates(
    			X509Certificate[] trustedCertificates) 
    {
    		// Duplicates are removed through the certificates' equals and hashCode, and the array
    		// order follows the HashSet rather than the input.
    		HashSet<X509Certificate> trustedSignerSet = new HashSet<X509Certificate>(Arrays.asList(trustedCertificates));
    		return (X509Certificate[]) trustedSignerSet.toArray(new X509Certificate[trustedSignerSet.size()]);
    }
    
    protected X509Certificate[] getAndValidateSigningCertificates(
			 CodeSigner[] signers,
			 List<X509Certificate> validatedCerts) throws JarException 
	{
    		HashSet<X509Certificate> signers509 = new HashSet<X509Certificate>();

		for (int i = 0; i < signers.length; ++i)
		{
			
			List certpath = signers[i].getSignerCertPath().getCertificates();
			Timestamp timestamp = signers[i].getTimestamp();
			

			// Every certificate in each signer's path is checked and collected, not only the leaf,
			// so all of them reach verifySignatures.
			for (int certnum = 0; certnum < certpath.size(); ++certnum)
			{
				try
				{
					X509Certificate certificate = (X509Certificate) certpath.get(certnum);
					if (!validatedCerts.contains(certificate))
					{
						// With a timestamp the certificate must have been valid at signing time;
						// without one it must be valid now.
						if (timestamp == null)
						{
							certificate.checkValidity();
						}
						else
						{
							certificate.checkValidity(timestamp.getTimestamp());
						}

						signers509.add(certificate);
						validatedCerts.add(certificate);
					}
				}
				catch (Exception e)
				{
					// Any failure, such as an expired certificate or a non-X.509 path element, is
					// rethrown as JarException without the original cause.
					throw new JarException(location.toString()
							+ " is not signed by a trusted signer.");
				}
			}

		}

		return (X509Certificate[]) signers509.toArray(new X509Certificate[signers509.size()]);
	}
    
    
}
