// Stand-in for the crypto library's iaik.x509.ocsp.CertID: an OCSP CertID (hashes of the issuer's name and key, serial number).
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {
  final org.bouncycastle.asn1.ocsp.CertID id;

  CertID(org.bouncycastle.asn1.ocsp.CertID id) { this.id = id; }

  public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber) throws NoSuchAlgorithmException {
    this(hashAlgorithm.getAlgorithm().getID(), issuerName.getEncoded(), issuerKey, serialNumber);
  }

  CertID(String hashOid, byte[] issuerName, PublicKey issuerKey, BigInteger serialNumber) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(hashOid);
    byte[] nameHash = md.digest(issuerName);
    byte[] keyBits;
    try {
      keyBits = SubjectPublicKeyInfo.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(issuerKey.getEncoded())).getPublicKeyData().getBytes();
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("Bad issuer key", e);
    }
    id = new org.bouncycastle.asn1.ocsp.CertID(new AlgorithmIdentifier(new DERObjectIdentifier(hashOid), DERNull.INSTANCE),
        new DEROctetString(nameHash), new DEROctetString(md.digest(keyBits)), new DERInteger(serialNumber));
  }

  public AlgorithmID getHashAlgorithm() throws CodingException { return new AlgorithmID(Der.iaik(id.getHashAlgorithm())); }
  public byte[] getIssuerNameHash() { return id.getIssuerNameHash().getOctets(); }
  public byte[] getIssuerKeyHash() { return id.getIssuerKeyHash().getOctets(); }
  public BigInteger getSerialNumber() { return id.getSerialNumber().getValue(); }
  public ASN1Object toASN1Object() { return Der.iaik(id); }

  public boolean equals(Object o) {
    if (!(o instanceof CertID)) return false;
    CertID c = (CertID) o;
    return id.getHashAlgorithm().getObjectId().equals(c.id.getHashAlgorithm().getObjectId())
        && Arrays.equals(getIssuerNameHash(), c.getIssuerNameHash()) && Arrays.equals(getIssuerKeyHash(), c.getIssuerKeyHash())
        && getSerialNumber().equals(c.getSerialNumber());
  }
  public int hashCode() { return getSerialNumber().hashCode(); }
  public String toString() { return "CertID: serial " + getSerialNumber(); }
}
