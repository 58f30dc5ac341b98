// Stands in for the RSA signatures of IAIK's PKCS#11 provider: hashes in Java, signs the DigestInfo with CKM_RSA_PKCS on the token, verifies with the JDK.
package iaik.pkcs.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

class TokenSignature extends SignatureSpi {

    private final String algorithm;
    private final MessageDigest digest;
    private final String digestOid;
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    private IAIKPKCS11PrivateKey signKey;
    private Signature verifier;

    TokenSignature(String algorithm) {
        this.algorithm = algorithm;
        String hash = algorithm.startsWith("SHA") ? algorithm.substring(0, algorithm.indexOf("with")) : null;
        try {
            digest = hash == null ? null : MessageDigest.getInstance(hash.equals("SHA1") ? "SHA-1" : "SHA-" + hash.substring(3));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        digestOid = hash == null ? null : hash.equals("SHA1") ? "1.3.14.3.2.26"
                : "2.16.840.1.101.3.4.2." + ("256".equals(hash.substring(3)) ? 1 : "384".equals(hash.substring(3)) ? 2 : "512".equals(hash.substring(3)) ? 3 : 4);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
            throw new InvalidKeyException("Not a key of a PKCS#11 token: " + privateKey);
        }
        signKey = (IAIKPKCS11PrivateKey) privateKey;
        verifier = null;
        reset();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (digest == null || !(publicKey instanceof RSAPublicKey)) {
            throw new InvalidKeyException("Verification needs an RSA public key and a hash algorithm");
        }
        try {
            RSAPublicKey rsa = (RSAPublicKey) publicKey;
            verifier = Signature.getInstance(algorithm, "SunRsaSign");
            verifier.initVerify(KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())));
        } catch (java.security.GeneralSecurityException e) {
            throw new InvalidKeyException(e);
        }
        signKey = null;
    }

    private void reset() {
        raw.reset();
        if (digest != null) {
            digest.reset();
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[] { b }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (verifier != null) {
            verifier.update(b, off, len);
        } else if (digest != null) {
            digest.update(b, off, len);
        } else {
            raw.write(b, off, len);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (signKey == null) {
            throw new SignatureException("Not initialized for signing");
        }
        byte[] data = digest == null ? raw.toByteArray()
                : new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), new DERNull()), digest.digest()).getDEREncoded();
        reset();
        try {
            return signKey.getTokenManager().sign(new Mechanism(PKCS11Constants.CKM_RSA_PKCS), signKey.getKeyObject(), data);
        } catch (iaik.pkcs.pkcs11.TokenException e) {
            throw new SignatureException("Signing on the token failed: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (verifier == null) {
            throw new SignatureException("Not initialized for verification");
        }
        return verifier.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
