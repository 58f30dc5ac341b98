/*
 * Declares the time-stamping contract: obtaining time-stamp tokens or responses for data, a digest
 * or a signature value, verifying a token against data or a hash, and holding the time-stamp
 * authority URL and policy ID used by those calls. UniTSTFactory returns a new TimeStampClient on
 * each call as the implementation.
 */
package pl.pelritec.procertum.tst;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.exception.PKIException;

public interface UniTST {

	public byte[] getTimeStamp(InputStream dataSignature) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;

	public byte[] getTimeStamp(byte[] dataSignature) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;
	
	/**
	 * The Auth variants also take a signer certificate and private key, and unlike the plain
	 * variants declare only IOException and PKIException; UniTSTException extends PKIException, so
	 * it is still covered.
	 */
	public byte[] getTimeStampTokenAuth(InputStream dataHashignature, X509Certificate signerCertificate, PrivateKey signerKey) throws IOException, PKIException;
	
	public byte[] getTimeStampTokenFromHashAuth(byte[] dataHash, X509Certificate signerCertificate, PrivateKey signerKey) throws IOException, PKIException;

	public byte[] getTimeStampResponseFromHashAuth(byte[] dataHash, X509Certificate signerCertificate, PrivateKey signerKey) throws IOException, PKIException;
	
	public byte[] getTimeStampFromHash(byte[] dataHash) throws UniTSTException, PKIException, MalformedURLException, IOException;
	
	/**
	 * All verify methods return void, so a failed check is reported only by a thrown exception.
	 */
	public void verifyTimeStamp(byte[] signatureValue) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;
	
	public void verifyTimeStamp(byte[] timeStamp, byte[] hash) throws PKIException, UniTSTException, IOException, NoSuchAlgorithmException;
	
	public void verifyTimeStamp(byte[] timeStamp, InputStream signatureValue) throws PKIException, UniTSTException, IOException, NoSuchAlgorithmException;
	
	public void verifyTimeStampHash(byte[] timeStamp, byte[] hash) throws PKIException, UniTSTException, IOException;

	public void setTSAURL(String tsaURL) throws MalformedURLException, PKIException;
	public String getTSAURL();

	public void setTSAPolicyID(String tsaPolicyID) throws PKIException;
	public String getTSAPolicyID();
	
	public byte[] signTimeStampRequest(byte[] tsReq, X509Certificate signerCertificate, PrivateKey signerKey) throws IOException, UniTSTException;
	
}
