/*
 * Holds an X.509 SubjectPublicKeyInfo, an algorithm identifier plus the public key bit string, and
 * converts it to and from the IAIK ASN.1 form SEQUENCE { AlgorithmID, BIT STRING }. Instances are
 * built from the two parts or decoded from an ASN1Object, and toASN1Object rebuilds the sequence
 * in the same order.
 */
package pl.pelritec.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;


public class SubjectPublicKeyInfo implements ASN1Type {

  private AlgorithmID algorithm;

  private BIT_STRING subjectPublicKey;



  public SubjectPublicKeyInfo ( AlgorithmID algorithm, BIT_STRING subjectPublicKey )
  {
    this. algorithm = algorithm;
    this.subjectPublicKey = subjectPublicKey;
  }


  public SubjectPublicKeyInfo ( ASN1Object subjectPublicKeyInfo ) throws CodingException 
    {
	decode(subjectPublicKeyInfo);
    }


  public AlgorithmID getAlgorithm ()
  {
    return algorithm;
  }


  public BIT_STRING getSubjectPublicKey ()
  {
    return subjectPublicKey;
  }


  public ASN1Object toASN1Object ()
  {

	// A new SEQUENCE is built on each call, algorithm first, matching the order decode reads.
	SEQUENCE seq= new SEQUENCE();
	seq.addComponent(algorithm.toASN1Object());
	seq.addComponent(subjectPublicKey);	
	return seq;
  }


  public void decode ( ASN1Object subjectPublicKeyInfo ) throws CodingException
  {
	// Component 0 is taken as the algorithm and component 1 as the key; a second component that is
	// not a BIT_STRING throws ClassCastException.
	algorithm = new AlgorithmID((ASN1Object)subjectPublicKeyInfo.getComponentAt(0));
    subjectPublicKey = (BIT_STRING)subjectPublicKeyInfo.getComponentAt(1);
  }

 
  public String toString () {
	  
	  StringBuffer alg=new StringBuffer();
	  alg.append("\nalgorithm: ");
	  alg.append(this.algorithm.getName());
	  
	  StringBuffer pKey=new StringBuffer();
	  pKey.append("\nsubjectPublicKey: ");
	  // Shows the key's byte count followed by its bytes as formatted by Util.toString.
	  byte[] value=(byte[])subjectPublicKey.getValue();
	  pKey.append(String.valueOf(value.length)+"bytes="+Util.toString(value));
	  
	  String ret=alg.toString()+pKey.toString();
	  return ret;	  
  }
}
