package iaik.cms.ecc;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;

/**
 * ECC specific Public Key Info.
 */
class ECCPublicKey extends PublicKeyInfo 
{

  private OCTET_STRING encodedPoint;
  
  /**
   * Create a new ECCPublicKey from the given ASN1 object.
   * @param encoded The ASN1 encoded Public Key Info.
   * @throws InvalidKeyException If the key is no ECC key.
   */  
  ECCPublicKey(ASN1Object encoded) throws InvalidKeyException
  {
    super(encoded);
  }

  /**
   * Create a new ECCPublicKey from the given ECC point.
   * @param encodedPoint The public point on the curve.
   */  
  ECCPublicKey(ECPoint encodedPoint)
  {
    if (encodedPoint == null){
      throw new NullPointerException("Public key (ECPoint) must not be null.");
    }
    // The point's ASN.1 form is cast to OCTET_STRING, so a point that encodes to some other type
    // fails here with a ClassCastException.
    this.encodedPoint = (OCTET_STRING)encodedPoint.toASN1Object();
    // The shared ecdsa AlgorithmID is cloned before its parameters are cleared, so the common
    // constant is not changed.
    public_key_algorithm = (AlgorithmID)AlgorithmID.ecdsa.clone();
    public_key_algorithm.setParameter(null);
    createPublicKeyInfo();
  }

  /**
   * Creates the ECCPublicKey from the passed encoded ASN.1 key bitstring.
   *
   * @param encodedKey The encoded key as ASN1 byte array of an OCTET_STRING.
   * @exception InvalidKeyException If the key cannot be decoded correctly.
   */
  public void decode(byte[] encodedKey) throws InvalidKeyException
  {
    if (encodedKey == null){
      throw new NullPointerException("Cannot decode null public key!");
    }

    // Decoding requires that the algorithm has already been set to ecdsa. Despite the wording of
    // the message, only the ECDSA identifier is accepted.
    if (!AlgorithmID.ecdsa.equals(public_key_algorithm)){
      throw new InvalidKeyException("No ECDH key!");
    }
    this.encodedPoint = new OCTET_STRING(encodedKey);
  }
  
  /**
  * Encodes the public key bits to be suitable for a PublicKeyInfo object.
  * @return The encoded key as standard bytes.
  */
  public byte[] encode()
  {
    // Returns the raw contents of the octet string, which is the encoded point without its ASN.1
    // tag or length. The result is null if no point was ever set.
    return (byte[])encodedPoint.getValue(); 
  }

  
  /**
   * Get the "ECDSA" public key name.
   * @return The "ECDSA" string.
   */
  public String getAlgorithm() 
  {
    return "ECDSA";
  }


  /**
   * This method just returns the encoded public key bits.
   *
   * @return The encoded key as a byte array.
   */
  public byte[] getPublicKeyBytes()
  {
    return (byte[])encodedPoint.getValue();
  }
}
