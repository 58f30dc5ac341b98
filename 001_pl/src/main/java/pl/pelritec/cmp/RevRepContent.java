/*
 * Represents a revocation response: a required list of PKIStatusInfo, an optional [0]-tagged list
 * of CertId and an optional [1]-tagged list of CRLs. Each list is kept as an encoded SEQUENCE. The
 * constructor and setters build that SEQUENCE with ASN.createSequenceOf, and each getter parses it
 * back with ASN.parseSequenceOf on every call. decode stores the raw sequences without parsing
 * them, so a bad entry only shows up when its getter or toString runs.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;

import pl.pelritec.crmf.CertId;

/**
 * ASN.1 Definition:
 * RevRepContent ::= SEQUENCE {
 * 	 status   SEQUENCE SIZE (1..MAX) of PKIStatusInfo,
 *	 revCerts [0] SEQUENCE SIZE (1..MAX) of CertId OPTIONAL,
 *	 crls     [1] SEQUENCE SIZE (1..MAX) of X509CRL OPTIONAL
 *	}
 */

public class RevRepContent implements ASN1Type {
	/**
	 * Fields hold encoded sequences, not parsed arrays; null means the part is absent.
	 */
	private SEQUENCE status;

	private SEQUENCE revCerts;

	private SEQUENCE crls;


	public RevRepContent()  {
	}



	public RevRepContent(PKIStatusInfo[] status) throws CodingException {
		this.status =  (SEQUENCE)ASN.createSequenceOf(status);
	}


	public RevRepContent(ASN1Object revRepContent) throws CodingException {
      decode(revRepContent);
	}


	public PKIStatusInfo[] getStatus() throws CodingException {
		if (status==null) 
           return null;		

      // parseSequenceOf returns ASN1Type[], so the entries are cast one by one into a typed array.
      ASN1Type[] parsed =  ASN.parseSequenceOf(status, PKIStatusInfo.class);
      PKIStatusInfo[] pKIStatusInfo = new PKIStatusInfo[parsed.length];
      for (int i=0; i<parsed.length; i++)
         pKIStatusInfo[i] = (PKIStatusInfo)parsed[i];

      return pKIStatusInfo;
	}


	public void setRevCerts(CertId[] revCerts) throws CodingException {
		this.revCerts = (SEQUENCE)ASN.createSequenceOf(revCerts);
	}


	public CertId[] getRevCerts() throws CodingException {
		if (revCerts==null)
		   return null;


    ASN1Type[] parsed =  ASN.parseSequenceOf(revCerts, CertId.class);

    CertId[] certId = new CertId[parsed.length];
    for (int i=0; i<parsed.length; i++)
         certId[i] = (CertId)parsed[i];

    return certId;
	}



	public void setCrls(X509CRL[] crls) throws CodingException {
		this.crls = (SEQUENCE)ASN.createSequenceOf(crls);
	}


	public X509CRL[] getCrls() throws CodingException {
		if (crls==null)
		   return null;
    ASN1Type[] parsed =  ASN.parseSequenceOf(crls, X509CRL.class);

    X509CRL[] x509CRL = new X509CRL[parsed.length];
    for (int i=0; i<parsed.length; i++)
         x509CRL[i] = (X509CRL)parsed[i];

    return x509CRL;
	}


	/**
	 * Encode asn1 data - RevRepContent object.
	 */
	public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE sequence = new SEQUENCE();

		// status is always written first, with no null check.
		sequence.addComponent(status);

		// The optional lists are wrapped in context-specific tags 0 and 1, in that order.
		if (revCerts != null) 
         sequence.addComponent(new CON_SPEC(0, revCerts));


      if (crls != null) 
         sequence.addComponent(new CON_SPEC(1, crls));


      return sequence;

	}


	/**
	 * Decode asn.1 data into RevRepContent.
	 * 
	 */
	public void decode(ASN1Object revRepContent) throws CodingException {
    // i points at the next optional component, starting after status at index 0.
    int i=1;
	  int size = revRepContent.countComponents();

	  status = (SEQUENCE)revRepContent.getComponentAt(0);

    // The tag is checked before anything is consumed, and i advances only when revCerts is found;
    // so for {status, [1] crls} the first check fails and the second reads crls from index 1.
    if (i<size && revRepContent.getComponentAt(i) instanceof CON_SPEC) {
        CON_SPEC cs = (CON_SPEC) revRepContent.getComponentAt(i);
        if (cs.getAsnType().getTag() == 0) {
            revCerts = (SEQUENCE)cs.getValue();
            i++;
        }
    }

    // i is not advanced after crls, so any later components are ignored.
    if (i<size && revRepContent.getComponentAt(i) instanceof CON_SPEC) {
        CON_SPEC cs = (CON_SPEC) revRepContent.getComponentAt(i);
        if (cs.getAsnType().getTag() == 1) {
            crls = (SEQUENCE)cs.getValue();
        }
    }
	}


	public String toString() {
	  StringBuffer sb = new StringBuffer("\nstatus: ");
		// Any exception is caught and printed as "unknown", including the one from dereferencing a
		// null list when status is absent.
		try {
      PKIStatusInfo[] pKIStatusInfo = getStatus();
      for (int i=0; i<pKIStatusInfo.length; i++) 
            sb.append("\n"+(i+1)+") "+pKIStatusInfo[i].toString());
		} catch (Exception ex) {
       sb.append("unknown");
		} 

	  if (revCerts != null) {
        sb.append("\nrevCerts: ");
		  try {
            // Parse failures in either optional list print "error" instead of propagating; entries
            // are numbered from 1.
            CertId[] certId = getRevCerts();
            for (int i=0; i<certId.length; i++)
                sb.append("\n" + (i+1)+") " + certId[i].toString());
		  } catch (Exception ex1) {
		    sb.append("error");
		  }
    }


	  if (crls != null) {
        sb.append("\ncrls: ");
		  try {
            X509CRL[] x509CRL = getCrls();
            for (int i=0; i<x509CRL.length; i++)
                sb.append("\n"+(i+1)+") "+x509CRL[i].toString());
		  } catch (Exception ex1) {
               sb.append("error");
		  }


      }



		return sb.toString();
	}

	


}
