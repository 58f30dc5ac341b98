/*
 * Builds CMS SignedData output through IAIK's SignedDataStream in three ways: a new signature over
 * source data, another signer added to an existing signed structure, or a countersignature inside
 * an existing structure. Each method checks the signer certificate's critical extensions and
 * converts it to an IAIK certificate. It then registers an encode listener holding the key, policy
 * and digest algorithm, sets the block size, wraps the stream in a ContentInfoStream and writes it
 * to the destination. The listener must be registered, and any expected digest handed to it,
 * before writeTo, because writeTo drives the encoding. When writeTo fails, an exception recorded
 * by the listener is rethrown in preference to the one actually caught.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;

/**
 * Stateless between calls apart from the fixed block size; every method builds its own stream and
 * listener, so one instance can be reused for many signatures.
 */
class SignatureCreator {

    private static final Logger logger = LoggerFactory.getLogger( SignatureCreator.class );
   
    private boolean enabled = true;
    
    /**
     * Passed to setBlockSize on every SignedDataStream before writing; it sets the size of the
     * blocks in which the stream encodes content.
     */
    private final int blockSize = 2048;
    
    /**
     * signatureForm is used twice: as the SignedDataStream mode (implicit or explicit content) and
     * as an argument to the CadesPolicySigner listener, so both agree on whether the content is
     * embedded.
     */
    void sign( 
            InputStream            sourceStream,
            X509Certificate        signerCertificate,
            PrivateKey             signerPrivateKey,
            int                    signatureForm,
            SignaturePolicy        signaturePolicy,
            boolean                ignoreButQualified,
            SignProperties         properties,
            OutputStream           destinationStream
        ) throws CMSException, IOException, CertificateException, PKIException, NoSuchAlgorithmException, InvalidKeyException,
                 NoSuchProviderException, KeyStoreException, CodingException {
        
       
        
        // Checked before anything is read from sourceStream; this IllegalArgumentException is
        // raised outside the try block and so is never wrapped in a PKIException.
        if( null == signaturePolicy ) {
            throw new IllegalArgumentException( "signaturePolicy" );
        }
        

        // Runs before any encoding, so a certificate rejected here fails the call without writing
        // anything to destinationStream.
        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions( signerCertificate );
        
        // The listener takes an IAIK certificate, so the JCA certificate is re-parsed from its DER
        // encoding.
        iaik.x509.X509Certificate signerIaikCertificate = new iaik.x509.X509Certificate( signerCertificate.getEncoded() );

        SignedDataStream sds = new SignedDataStream( sourceStream, signatureForm );

        // The digest algorithm name comes from the property pl.pelritec.procertum.etsi.digestAlg,
        // with a default of "SHA256" when it is absent. The same AlgorithmID goes to the
        // listener's constructor and to its digest algorithm list.
        AlgorithmID hashAlgorithm = AlgorithmID.getAlgorithmID( properties.getProperty( "pl.pelritec.procertum.etsi.digestAlg", "SHA256" ) );
        AbstractVerificationListener sdsListener = new CadesPolicySigner(
                signerIaikCertificate,  signerPrivateKey, signatureForm, signaturePolicy, ignoreButQualified, hashAlgorithm );
        // A one-element array, so the signed data declares exactly one digest algorithm.
        sdsListener.setDigestAlgorithms( new AlgorithmID[]{ hashAlgorithm } );
        sdsListener.setSignProperties( properties );
        
        // Must happen before writeTo; the listener is called while the stream is encoded.
        sds.setSDSEncodeListener( sdsListener );

        // In explicit mode the content is not written into the output. It is read through the
        // stream's own input stream into a null sink so that the data passes through the
        // SignedDataStream before encoding. In implicit mode this step is skipped and writeTo
        // reads sourceStream itself.
        if( signatureForm == SignedDataStream.EXPLICIT ) {
            
            
            IOUtils.copy( sds.getInputStream(), new NullOutputStream() );
        }
        
        sds.setBlockSize( blockSize );
        // The ContentInfo wrapper adds the outer content-type around the SignedData when written.
        ContentInfoStream cis = new ContentInfoStream( sds );
        
        try {
        	
			logger.info( "Rozpoczęcie procesu podpisu" );
			
			// The content is streamed and the listener is invoked here; any failure inside the
			// listener surfaces as an exception from this call.
			cis.writeTo( destinationStream );
			
			logger.info( "Zakończenie procesu podpisu" );
			
		} 
        catch( Exception ex ) {
			
        	
        	// The exception that reaches this catch may be only the consequence of a listener
        	// failure, so the listener's last recorded exception is checked first. It is tested
        	// against these types in order, and the first match is thrown. A recorded exception of
        	// any other type falls through to the handling of the caught exception below.
        	if( sdsListener.getLastException() != null) {
        		logger.error( "Błąd podczas generowania podpisu", sdsListener.getLastException() );
        		
            	
            	if( sdsListener.getLastException() instanceof UniTSTException  ) {
            		throw (UniTSTException)sdsListener.getLastException();
            	}
            	
            	if( sdsListener.getLastException() instanceof UniETSIException ) {
            		throw (UniETSIException)sdsListener.getLastException();
            	}
            	if( sdsListener.getLastException() instanceof UniCertificateStoreManagerException ) {
                    throw (UniCertificateStoreManagerException)sdsListener.getLastException();
                }
            	if( sdsListener.getLastException() instanceof PKIException ) {
            		throw (PKIException)sdsListener.getLastException();
            	} else if( sdsListener.getLastException() instanceof IOException ) {
            		throw (IOException)sdsListener.getLastException();
            	}
        	}  
        	
			logger.error( "Błąd podczas generowania podpisu", ex );
			
			// A caught PKIException is rethrown unchanged. Anything else is wrapped with
			// UNEXPECTED_EXCEPTION, its simple class name and its message; for example an
			// IllegalStateException with message "x" becomes a PKIException carrying
			// "IllegalStateException" and "x".
			if(ex instanceof PKIException)
	        {
	        	throw (PKIException)ex;
	        }
			throw new PKIException( ex, PKIErrorCode.UNEXPECTED_EXCEPTION, ex.getClass().getSimpleName(), ex.getMessage() );
		} 
        
    	
    }
    

    /**
     * Adds one more signer to an existing SignedData read from signatureStream. The new signer
     * reuses the existing structure's first digest algorithm and mode, and the listener is given
     * the digest of the content computed here.
     */
    void addSignature( 
            InputStream            signatureStream,
            InputStream            sourceStream,
            X509Certificate        signerCertificate,
            PrivateKey             signerPrivateKey,
            SignaturePolicy        signaturePolicy,
            boolean                ignoreButQualified,
            SignProperties         properties,
            OutputStream           destinationStream
        ) throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException {
        
       
        
        if( null == signaturePolicy ) {
            throw new IllegalArgumentException( "signaturePolicy" );
        }
        

        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions( signerCertificate );
        
        iaik.x509.X509Certificate signerIaikCertificate = new iaik.x509.X509Certificate( signerCertificate.getEncoded() );

        
        SignedDataStream sds;
        try {
            // Both parsing exception types mean the input is not a signed structure and are
            // reported with the same error code.
            sds = new SignedDataStream( new ASN1InputStream( signatureStream ) );
        } catch( CMSParsingException ex ) {
            throw new UniETSIException( ex, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );
        } catch (DerInputException ex) {
            throw new UniETSIException( ex, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );
        }
        // Taking element 0 ties the new signature to the digest algorithm already declared in the
        // structure. An empty digest algorithm array throws ArrayIndexOutOfBoundsException here,
        // outside the try block.
        final AlgorithmID hashAlgorithm = sds.getDigestAlgorithms() [0];
        
        // sds.getMode() passes on whether the existing signature is implicit or explicit, so the
        // added signer follows it.
        AbstractVerificationListener sdsListener = new CadesCounterSigner(
                signerIaikCertificate,  signerPrivateKey, sds.getMode(), signaturePolicy, ignoreButQualified, hashAlgorithm );
        sds.setSDSEncodeListener( sdsListener );
        sdsListener.setSignProperties( properties );

        byte[] expectedDigest = null;
        // Explicit mode: the detached content must be supplied and is set as the stream's input.
        // Reading it once through a DigestOutputStream both feeds the data through the
        // SignedDataStream and computes expectedDigest with a JCA MessageDigest looked up by the
        // algorithm's name.
        if( SignedDataStream.EXPLICIT == sds.getMode() ) { 
            if( null == sourceStream ) {
                throw new IllegalArgumentException( "explicitData can't be null in explicit signature" );
            }
            
            sds.setInputStream( sourceStream );
            
            final MessageDigest dgst = MessageDigest.getInstance( hashAlgorithm.getName() );
            final DigestOutputStream dout = new DigestOutputStream( new NullOutputStream(), dgst );
            IOUtils.copy( sds.getInputStream(), dout );
            
            expectedDigest = dgst.digest();
        } else {
            // Implicit mode still requires sourceStream. The expected digest is computed from that
            // stream by Digest.digest, not from the content embedded in the signature.
            if( null == sourceStream ) {
                throw new IllegalArgumentException( "explicitData can't be null when adding another signature" );
            }
            expectedDigest = Digest.digest( sourceStream, hashAlgorithm );
        }
        // Set before writeTo so the listener has the digest when encoding calls it.
        sdsListener.setExpectedDigest( expectedDigest );
        
        sds.setBlockSize( blockSize );
        ContentInfoStream cis = new ContentInfoStream( sds );
        
        
        
        try {
			logger.info( "Rozpoczęcie procesu podpisu" );
			// The same error handling as in sign follows, except for the log message when the
			// listener recorded a failure.
			cis.writeTo( destinationStream );
			logger.info( "Zakończenie procesu podpisu" );
		} 
        catch( Exception ex ) {
        	
        	if( sdsListener.getLastException() != null) {
        		logger.error( "Błąd podczas dodawania podpisu", sdsListener.getLastException() );
        		
            	
            	if( sdsListener.getLastException() instanceof UniTSTException  ) {
            		throw (UniTSTException)sdsListener.getLastException();
            	}
            	
            	if( sdsListener.getLastException() instanceof UniETSIException ) {
            		throw (UniETSIException)sdsListener.getLastException();
            	}
            	if( sdsListener.getLastException() instanceof UniCertificateStoreManagerException ) {
                    throw (UniCertificateStoreManagerException)sdsListener.getLastException();
                }
            	if( sdsListener.getLastException() instanceof PKIException ) {
            		throw (PKIException)sdsListener.getLastException();
            	} else if( sdsListener.getLastException() instanceof IOException ) {
            		throw (IOException)sdsListener.getLastException();
            	}
        	}  
        	
			logger.error( "Błąd podczas generowania podpisu", ex );
			
			if(ex instanceof PKIException)
	        {
	        	throw (PKIException)ex;
	        }
			throw new PKIException( ex, PKIErrorCode.UNEXPECTED_EXCEPTION, ex.getClass().getSimpleName(), ex.getMessage() );
		} 
        
    }
    
    
    /**
     * Adds a countersignature to an existing SignedData. Unlike addSignature, the digest algorithm
     * comes from properties (default "SHA256") rather than from the parsed structure, and
     * countersignatureTarget is passed unchanged to the CounterSigner listener.
     */
    void counterSign( 
            InputStream            source,
            X509Certificate        signerCertificate,
            PrivateKey             signerPrivateKey,
            SignaturePolicy        signaturePolicy,
            boolean                ignoreButQualified,
            int                    countersignatureTarget,
            SignProperties         properties,
            OutputStream           destinationStream
    ) throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException {

        
        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions( signerCertificate );
        
        iaik.x509.X509Certificate signerIaikCertificate = new iaik.x509.X509Certificate( signerCertificate.getEncoded() );
        
        SignedDataStream sds;
        try {
            // Only DerInputException is mapped to UNI_ETSI_SIGNATURE_NOT_SIGNED here. Other
            // exceptions from the constructor propagate as declared.
            sds = new SignedDataStream( new ASN1InputStream( source ) );
        } catch( DerInputException ex ) {
            throw new UniETSIException( ex, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED );
        }
       
        
        AlgorithmID hashAlgorithm = AlgorithmID.getAlgorithmID( 
                properties.getProperty( "pl.pelritec.procertum.etsi.digestAlg", "SHA256" ) );
        
        
        AbstractVerificationListener sdsListener = new CounterSigner(
                signerIaikCertificate,  signerPrivateKey, signaturePolicy, ignoreButQualified, hashAlgorithm, countersignatureTarget );

        sdsListener.setSignProperties( properties );
        // No content is read or digested before writing; the parsed stream is written back with
        // the listener registered.
        sds.setSDSEncodeListener( sdsListener );
        
        sds.setBlockSize( blockSize );
        
        ContentInfoStream cis = new ContentInfoStream( sds );
        
        
        try {
        	
			logger.info( "Rozpoczęcie procesu podpisu" );
			// Failures are handled in the same order as in sign: the listener's recorded exception
			// first, then the caught one.
			cis.writeTo( destinationStream );
			logger.info( "Zakończenie procesu podpisu" );
		} 
        catch( Exception ex ) {
			
        	if( sdsListener.getLastException() != null) {
        		logger.error( "Błąd podczas generowania kontrasygnaty", sdsListener.getLastException() );
        		
            	
            	if( sdsListener.getLastException() instanceof UniTSTException  ) {
            		throw (UniTSTException)sdsListener.getLastException();
            	}
            	
            	if( sdsListener.getLastException() instanceof UniETSIException ) {
            		throw (UniETSIException)sdsListener.getLastException();
            	}
            	if( sdsListener.getLastException() instanceof UniCertificateStoreManagerException ) {
                    throw (UniCertificateStoreManagerException)sdsListener.getLastException();
                }
            	if( sdsListener.getLastException() instanceof PKIException ) {
            		throw (PKIException)sdsListener.getLastException();
            	} else if( sdsListener.getLastException() instanceof IOException ) {
            		throw (IOException)sdsListener.getLastException();
            	}
        	}  
        	
			logger.error( "Błąd podczas generowania kontrasygnaty", ex );
			
			if(ex instanceof PKIException)
	        {
	        	throw (PKIException)ex;
	        }
			throw new PKIException( ex, PKIErrorCode.UNEXPECTED_EXCEPTION, ex.getClass().getSimpleName(), ex.getMessage() );
		} 
        
    }
    
    public boolean getEnabled() { return enabled; }
    public void setEnabled( boolean enabled ) { this.enabled = enabled; }
}
