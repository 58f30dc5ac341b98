package pl.pelritec.procertum.xades;

import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.security.cert.X509Certificate;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTUtils;

/**
 * Implementacja znacznikow czasu przechowujaca certyfikat wystawcy znacznika.
 */

class SignedTimeStampToken extends TSPTimeStampTokenImpl {

	private X509Certificate tsaCertificate = null;

	/**
	 * Konstruktor; weryfikuje podpis znacznika certyfikatem wystawcy
	 * 
	 * @param encoded
	 *            kodu znacznika czasu
	 * @throws TimeStampTokenException
	 */
	public SignedTimeStampToken(byte[] encoded) throws TimeStampTokenException {
		super(encoded);
		try {
			// The signing certificate is taken from the token itself, and the token signature is
			// verified with it, so this constructor fails for a token that does not verify.
			tsaCertificate = UniTSTUtils.getSigningCertificate(this.token_);
			token_.verifyTimeStampToken(tsaCertificate);
		} catch (TspVerificationException e) {
			throw new TimeStampTokenException(e);
		} catch (PKIException e) {
			throw new TimeStampTokenException(e);
		}
	}

	/**
	 * Konstruktor
	 * 
	 * @param token
	 *            obiekt reprezentujacy znacznik czasu
	 * @throws TimeStampTokenException
	 */
	public SignedTimeStampToken(TimeStampToken token) throws TimeStampTokenException {
		super(token);
		try {
			// Unlike the byte array constructor, this one only extracts the certificate and does
			// not verify the token signature.
			tsaCertificate = UniTSTUtils.getSigningCertificate(this.token_);
		} catch (Exception e) {
			throw new TimeStampTokenException(e);
		}
	}

	/**
	 * Zwraca certyfikat wystawcy
	 * 
	 * @return certyfikat
	 */
	@Override
	public X509Certificate getTSACertificate() {
		return tsaCertificate;
	}
}
