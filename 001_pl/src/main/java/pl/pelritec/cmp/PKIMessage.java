/*
 * Holds a CMP message made of a header, a body, an optional protection value and optional extra
 * certificates, and converts it to and from its ASN.1 SEQUENCE form through toASN1Object and
 * decode. Protection is always computed over getProtectionPart, the DER encoding of a SEQUENCE
 * holding only the header and the body. setProtection(byte[]) and verify(byte[]) derive a MAC key
 * from a shared secret and the PBMParameter stored in the header's protectionAlg, while
 * verify(PublicKey) checks a signature. The header's protectionAlg must therefore be set before
 * protecting or verifying, and the header and body must not change afterwards.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.SecretKey;
import iaik.utils.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Mac;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.SecretSymmetricalKey;
import pl.pelritec.pki.util.OIDs;

public class PKIMessage implements ASN1Type {

    private PKIHeader header;
    private PKIBody body;
    /**
     * Stored untagged; toASN1Object wraps it in context tag [0].
     */
    private BIT_STRING protection;
    /**
     * Kept in encoded SEQUENCE form and wrapped in context tag [1] on output; getExtraCerts parses
     * it on each call.
     */
    private SEQUENCE extraCerts;

    public PKIMessage() {
    }

    /**
     * Leaves protection and extraCerts unset. toASN1Object and getProtectionPart need both header
     * and body to be non-null.
     */
    public PKIMessage(PKIHeader header, PKIBody body) {
        this.header = header;
        this.body = body;
    }

    public PKIMessage(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Reads a single ASN.1 object from the stream and decodes it as a whole message.
     */
    public PKIMessage(InputStream s) throws IOException, CodingException {
        ASN1 asn = new ASN1(s);
        decode(asn.toASN1Object());
    }

    public PKIMessage(byte[] s) throws CodingException {
        if (s == null) {
            throw new NullPointerException("Cannot parse PKIMessage from a null byte[]!");
        }
        ASN1 asn = new ASN1(s);
        decode(asn.toASN1Object());
    }

    /**
     * The result includes the protection and extraCerts fields when they are set, unlike
     * getProtectionPart.
     */
    public byte[] getEncoded() throws CodingException {
        return DerCoder.encode(toASN1Object());
    }

    public void write(OutputStream out) throws IOException, CodingException {

        ASN1 asn = new ASN1(toASN1Object());
        asn.writeTo(out);
    }

    public PKIHeader getHeader() {
        return header;
    }

    public PKIBody getBody() {
        return body;
    }

    public void setProtection(BIT_STRING protection) {
        this.protection = protection;
    }

    public BIT_STRING getProtection() {
        return protection;
    }

    /**
     * Header comes first and body second. Both MAC and signature are computed over exactly these
     * bytes, so any change to the header after protecting makes verification fail.
     */
    public byte[] getProtectionPart() throws CodingException {
        if (header == null || body == null) {
            throw new CodingException();
        }
        SEQUENCE protectedPart = new SEQUENCE();
        protectedPart.addComponent(header.toASN1Object());
        protectedPart.addComponent(body.toASN1Object());
        return DerCoder.encode(protectedPart);
    }

    /**
     * Overwrites any existing protection. The header's protectionAlg parameter must decode as a
     * PBMParameter.
     */
    public void setProtection(byte[] secret) throws CodingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException {
        protection = createProtection(secret);
    }

    public void verify(byte[] secret) throws CodingException, ProtectionException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException {

        if (protection == null) {
            throw new ProtectionException("Cannot verify this PKIMessage. First it has to be protected.");
        }
        if (getHeader().getProtectionAlg() == null) {
            throw new NoSuchAlgorithmException("Cannot verify PKIMessage. Protection algorithm is not set.");
        }

        // Recomputes the MAC with the given secret over the current header and body, then compares
        // it byte for byte with the stored value.
        BIT_STRING calculated = createProtection(secret);

        byte[] prot = (byte[]) (byte[]) protection.getValue();
        byte[] calc = (byte[]) (byte[]) calculated.getValue();

        if (!CryptoUtils.equalsBlock(prot, calc)) {
            throw new ProtectionException("Protection is corrupted.");
        }
    }

    public void verify(PublicKey key) throws CodingException, ProtectionException, NoSuchAlgorithmException {

        if (protection == null) {
            throw new ProtectionException("Cannot verify this PKIMessage. First it has to be protected.");
        }
        if (getHeader().getProtectionAlg() == null) {
            throw new NoSuchAlgorithmException("Cannot verify PKIMessage. Protection algorithm is not set.");
        }

        Signature sig = null;
        try {
            // The JCA algorithm name is looked up from the protectionAlg OID through OIDs.
            String algByOID = OIDs.getOIDName(getHeader().getProtectionAlg().getAlgorithm().getID());
            sig = Signature.getInstance(algByOID);

            byte[] recProtection = (byte[]) (byte[]) protection.getValue();
            byte[] decProtPart = getProtectionPart();

            sig.initVerify(key);
            sig.update(decProtPart);
            if (!sig.verify(recProtection)) {
                throw new ProtectionException("Protection is corrupted.");
            }
        }
        catch (NoSuchAlgorithmException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ProtectionException(ex.getMessage());
        }
    }

    /*
     * Finds mac algorithm and initializes it (sets algorithm parameters). Calculates protection over the protected part.
     */
    private BIT_STRING createProtection(byte[] secret) throws CodingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException {
        Mac mac = null;
        try {

            // The MAC key comes from SecretSymmetricalKey, built from the secret and the PBM
            // parameters. The MAC algorithm OID comes from the PBMParameter, not from
            // protectionAlg itself.
            PBMParameter pbm = new PBMParameter(getHeader().getProtectionAlg().getParameter());
            SecretSymmetricalKey symKey = new SecretSymmetricalKey(secret, pbm);
            SecretKey key = symKey.getSecretSymmetricalKey();
            String algOID = pbm.getMac().getAlgorithm().getID();

            // Only HMAC-SHA1 is accepted. Any other OID leaves mac null and ends in
            // InvalidAlgorithmParameterException.
            if (algOID.equals(OIDs.getOID("HMAC-SHA1"))) {
                mac = Mac.getInstance("HMAC/SHA");
            }
            if (mac == null) {
                throw new InvalidAlgorithmParameterException("No such mac algorithm.");
            }

            mac.init(key);
        }
        catch (CryptoManagerException ex) {
            throw new CodingException(ex.getMessage());
        }
        catch (IOException ex) {
            throw new CodingException(ex.getMessage());
        }
        catch (InvalidKeyException ex) {
            throw new CodingException(ex.getMessage());
        }
        byte[] protection = mac.doFinal(getProtectionPart());

        return new BIT_STRING(protection);
    }

    public void setExtraCerts(CMPCertificate[] calist) throws CodingException {
        // Replaces any previous extra certificates rather than adding to them.
        extraCerts = (SEQUENCE) ASN.createSequenceOf(calist);
    }

    public CMPCertificate[] getExtraCerts() throws CodingException {
        // Returns null when no extraCerts were set, which differs from an empty array for an empty
        // SEQUENCE.
        if (extraCerts == null) {
            return null;
        }
        ASN1Type[] aarr = ASN.parseSequenceOf(extraCerts, CMPCertificate.class);

        CMPCertificate[] calist;
        calist = new CMPCertificate[aarr.length];
        for (int i = 0; i < aarr.length; i++)
            calist[i] = (CMPCertificate) aarr[i];
        return calist;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE constructed = new SEQUENCE();
        constructed.addComponent(header.toASN1Object());
        constructed.addComponent(body.toASN1Object());
        if (protection != null) {
            constructed.addComponent(new CON_SPEC(0, protection));
        }
        if (extraCerts != null) {
            constructed.addComponent(new CON_SPEC(1, extraCerts));
        }
        return constructed;
    }

    public void decode(ASN1Object obj) throws CodingException {

        // Index 2 is the first position after the mandatory header and body. Optional tagged
        // fields are read in order, [0] then [1]. A component with another tag, or one that is not
        // a CON_SPEC, is skipped without error. Example: with only [1] at index 2, the tag-0 check
        // fails, i stays 2, and the tag-1 check then reads extraCerts.
        int i = 2;
        int nrOfOpts = obj.countComponents();
        CON_SPEC coptset;

        header = new PKIHeader(obj.getComponentAt(0));
        body = new PKIBody(obj.getComponentAt(1));

        if ((i < nrOfOpts) && (obj.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) obj.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 0) {
                protection = (BIT_STRING) coptset.getValue();
                i++;
            }
        }

        if ((i < nrOfOpts) && (obj.getComponentAt(i) instanceof CON_SPEC)) {
            coptset = (CON_SPEC) obj.getComponentAt(i);
            if (coptset.getAsnType().getTag() == 1) {
                extraCerts = (SEQUENCE) coptset.getValue();
                i++;
            }
        }
    }

    public String toString() {
        StringBuffer h = new StringBuffer("\nheader: ");
        h.append(header.toString());

        StringBuffer b = new StringBuffer("\nbody: ");
        b.append(body.toString());

        StringBuffer p = new StringBuffer("\nprotection: ");
        if (protection != null) {
            p.append(protection.getValue().toString());
        }

        StringBuffer e = new StringBuffer("\nextraCerts: ");
        if (extraCerts != null) {
            try {
                CMPCertificate[] cert = getExtraCerts();
                for (int i = 0; i < cert.length; i++) {
                    e.append("\n" + cert[i].toString());
                }
            }
            catch (CodingException ex) {
                // toString cannot throw a checked exception, so a certificate parse failure is
                // turned into an unchecked one.
                throw new RuntimeException("iaik.asn1.CodingException");
            }
        }
        String ret = h.toString() + b.toString() + p.toString() + e.toString();
        return ret;
    }

}
