/*
 * Holds the four parameters of a password-based MAC: a salt, a one-way function, an iteration
 * count and a MAC algorithm. All four are positional and mandatory in the encoding. toASN1Object
 * writes them into a SEQUENCE in that fixed order, and decode reads them back from positions 0 to
 * 3, so the two methods must keep the same order.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;

public class PBMParameter implements ASN1Type {

	private OCTET_STRING salt;
	private AlgorithmID owf;
	private INTEGER iterationCount;
	private AlgorithmID mac;

	public PBMParameter() {
	}

	public PBMParameter(OCTET_STRING salt, AlgorithmID owf, INTEGER iterationCount, 
		AlgorithmID mac) {
		
		this.salt = salt;
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;
	}
	
	public PBMParameter(ASN1Object pBMParameter) throws CodingException {
		decode(pBMParameter);
	}
	
	public OCTET_STRING getSalt() {
		return this.salt;
	}

	public AlgorithmID getOwf() {
		return this.owf;
	}
	
	public INTEGER getIterationCount() {
		return this.iterationCount;
	}
	
	public AlgorithmID getMac() {
		return this.mac;
	}

	/**
	 * owf and mac must be set before encoding, because their toASN1Object is called directly, and
	 * the no-argument constructor leaves them null.
	 */
	public ASN1Object toASN1Object() throws CodingException {

		SEQUENCE sequence = new SEQUENCE();

		sequence.addComponent(salt);
		sequence.addComponent(owf.toASN1Object());
		sequence.addComponent(iterationCount);
		sequence.addComponent(mac.toASN1Object());

		return sequence;
	}

	public void decode(ASN1Object pBMParameter) throws CodingException {
		
		// Each component is taken by position with no tag check. If component 0 is not an
		// OCTET_STRING or component 2 is not an INTEGER, the cast fails with a ClassCastException.
		this.salt = (OCTET_STRING)pBMParameter.getComponentAt(0);
		this.owf = new AlgorithmID(pBMParameter.getComponentAt(1));
		this.iterationCount = (INTEGER)pBMParameter.getComponentAt(2);
		this.mac = new AlgorithmID(pBMParameter.getComponentAt(3));
	}
	
	public String toString() {
		
		StringBuffer sbSalt = new StringBuffer("\nsalt: ");
		if (salt != null) {
			// getWholeValue can throw IOException, which toString cannot declare, so it is
			// rethrown as an unchecked RuntimeException.
			try {
				byte[] bytes = getSalt().getWholeValue();
				sbSalt.append(bytes.length + " bytes=" + 
						Util.toString(bytes));
			} catch (IOException ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		StringBuffer sbOwf = new StringBuffer("\nowf: ");
		if (owf != null) {
			sbOwf.append(getOwf().toString());
		}
		
		StringBuffer sbIterationCount = new StringBuffer("\niterationCount: ");
		if (iterationCount != null) {
			sbIterationCount.append(getIterationCount().getValue().toString());
		}

		StringBuffer sbMac = new StringBuffer("\nmac: ");
		if (mac != null) {
			sbMac.append(getMac().toString());
		}

		String string = sbSalt.toString() + sbOwf.toString() + 
			sbIterationCount.toString() + sbMac.toString();
		
		return string;
	}
	
}
