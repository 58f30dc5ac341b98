/*
 * Holds the CLIDE info attribute value and converts it to and from an IAIK ASN.1 SEQUENCE. The
 * constructors fill the five fields directly, decode rebuilds them from a parsed SEQUENCE by
 * handing the nested parts to CLIDEPrivKeyInfo and CLIDELogHash, and toASN1Object writes them back
 * in the same order, skipping the optional version and bicasContract when they are null.
 * getAttribute wraps that encoding in a CLIDEInfoAttribute under objectID.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.math.BigInteger;

/**
 * Atrybut CLIDE.
 * <pre>
 * clideInfo ATTRIBUTE ::= WITH SYNTAX CliDEInfo {
 *  ID id-pl-clideInfo}
 *
 * CliDEInfo ::= SEQUENCE {
 *  clideInfoVer INTEGER OPTIONAL,
 *  privKeyInfo CliDEPrivKeyInfo,
 *  clideReqId OCTET STRING,
 * 	logHash CliDELogHash, 
 * 	bicasContract OCTET STRING OPTIONAL}
 * </pre>
 */
public class CLIDEInfo implements ASN1Type 
{
	/**
	 * Attribute type identifier that CLIDEInfoAttribute puts in front of the encoded value.
	 */
	public static ObjectID objectID = new ObjectID("1.2.616.1.113527.3.1.1.2", "clideInfoId");

	private INTEGER version;
	private CLIDEPrivKeyInfo privKeyInfo;
	private OCTET_STRING clideReqId;
	private CLIDELogHash logHash;
	private OCTET_STRING bicasContract;
	
	/**
	 * Builds an instance without version or bicasContract; both stay null and are left out when
	 * encoding.
	 */
	public CLIDEInfo(CLIDEPrivKeyInfo privKeyInfo,
			byte[] clideReqId,
			CLIDELogHash logHash)
	{
		this(null, privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}
		
	public CLIDEInfo(int version,
			CLIDEPrivKeyInfo privKeyInfo,
			byte[] clideReqId,
			CLIDELogHash logHash)
	{
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}
	
	public CLIDEInfo(BigInteger version,
			CLIDEPrivKeyInfo privKeyInfo,
			byte[] clideReqId,
			CLIDELogHash logHash)
	{
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, null);
	}
	
	public CLIDEInfo(CLIDEPrivKeyInfo privKeyInfo,
			byte[] clideReqId,
			CLIDELogHash logHash,
			byte[] bicasContract)
	{
		this(null, privKeyInfo, new OCTET_STRING(clideReqId), logHash, new OCTET_STRING(bicasContract));
	}
	
	public CLIDEInfo(int version,
			CLIDEPrivKeyInfo privKeyInfo,
			byte[] clideReqId,
			CLIDELogHash logHash,
			byte[] bicasContract)
	{
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, new OCTET_STRING(bicasContract));
	}
	
	public CLIDEInfo(BigInteger version,
			CLIDEPrivKeyInfo privKeyInfo,
			byte[] clideReqId,
			CLIDELogHash logHash,
			byte[] bicasContract)
	{
		this(new INTEGER(version), privKeyInfo, new OCTET_STRING(clideReqId), logHash, new OCTET_STRING(bicasContract));
	}
	
	/**
	 * All other constructors funnel here; fields are stored as given, with null meaning an
	 * optional element is absent.
	 */
	public CLIDEInfo(INTEGER version,
			CLIDEPrivKeyInfo privKeyInfo,
			OCTET_STRING clideReqId,
			CLIDELogHash logHash,
			OCTET_STRING bicasContract)
	{
		this.version = version;
		this.privKeyInfo = privKeyInfo;
		this.clideReqId = clideReqId;
		this.logHash = logHash;
		this.bicasContract = bicasContract;
	}
	
	public CLIDEInfo(ASN1Object ans1Object) throws CodingException {
		decode(ans1Object);
	}
	
	public void decode(ASN1Object ans1Object) throws CodingException {
		if(!(ans1Object instanceof SEQUENCE)) {
			throw new CodingException("Object is not CLIDEInfo");
		} else {
			SEQUENCE s = (SEQUENCE) ans1Object;
			int seqLength = s.countComponents();
			
			if((seqLength < 3) || (seqLength > 5))
				throw new CodingException("Object is not CLIDEInfo");
			
			// Slots indexed by schema position: 0 version, 1 privKeyInfo, 2 clideReqId, 3 logHash,
			// 4 bicasContract; danePtr is the next slot and may run one ahead of i.
			Object[] dane = new Object[5];
			int danePtr = 0;
			
			for(int i=0; i<seqLength; i++) {
				ASN1Object ao = s.getComponentAt(i);

				switch(danePtr) {
				case 0:
					// When the first component is not an INTEGER, danePtr skips the version slot
					// and control falls through into case 1, so that same component is parsed as
					// privKeyInfo. Example: components SEQUENCE, OCTET STRING, SEQUENCE give i
					// 0,1,2 and slots 1,2,3.
					if(!(ao instanceof INTEGER)) {
						// brak opcjonalnej wersji - element jest już privKeyInfo
						danePtr++;
					} else {
						dane[danePtr] = ao;
						break;
					}
				case 1:
					try {
						dane[danePtr] = new CLIDEPrivKeyInfo(ao);
					} catch(CodingException ce) {
						// Any nested decoding failure is reported with the same message as the
						// outer checks.
						throw new CodingException("Object is not CLIDEInfo");	
					}
					break;
					
				case 2:
					if(!(ao instanceof OCTET_STRING)) {
						throw new CodingException("Object is not CLIDEInfo");
					} else {
						dane[danePtr] = ao;
						break;
					}
				case 3:
					try {
						dane[danePtr] = new CLIDELogHash(ao);
					} catch(CodingException ce) {
						throw new CodingException("Object is not CLIDEInfo");	
					}
					break;
				case 4:
					if(!(ao instanceof OCTET_STRING)) {
						throw new CodingException("Object is not CLIDEInfo");
					} else {
						dane[danePtr] = ao;
						break;
					}
				}
				danePtr++;
			}
			// Slots never filled stay null, so a decode replaces every earlier field value,
			// setting absent optional ones to null.
			this.version = (INTEGER) dane[0];
			this.privKeyInfo = (CLIDEPrivKeyInfo) dane[1];
			this.clideReqId = (OCTET_STRING) dane[2];
			this.logHash = (CLIDELogHash) dane[3];
			this.bicasContract = (OCTET_STRING) dane[4];
		}
		
	}

	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		if(null != this.version) {
			seq.addComponent(this.version);
		}
		// privKeyInfo and logHash are dereferenced here, so both must be set before encoding.
		seq.addComponent(this.privKeyInfo.toASN1Object());
		seq.addComponent(this.clideReqId);
		seq.addComponent(this.logHash.toASN1Object());
		if((null != this.bicasContract)) {
			seq.addComponent(this.bicasContract);
		}
				
		return seq;
	}

	public INTEGER getVersion() {
		return this.version;
	}
	
	public CLIDEPrivKeyInfo getPrivKeyInfo() {
		return this.privKeyInfo;
	}
	
	public OCTET_STRING getClideReqId() {
		return this.clideReqId;
	}
	
	public CLIDELogHash getLogHash() {
		return this.logHash;
	}
	
	public OCTET_STRING getBicasContract() {
		return this.bicasContract;
	}
	
	public Attribute getAttribute() {
		return new CLIDEInfoAttribute(this);
	}
}
