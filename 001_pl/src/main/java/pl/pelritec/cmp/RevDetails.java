package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import pl.pelritec.crmf.CertTemplate;

/**
 * ASN.1 Definition:
 *   RevDetails ::= SEQUENCE {
 *    certDetails         CertTemplate,
 *    -- allows requester to specify as much as they can about
 *    -- the cert. for which revocation is requested
 *    -- (e.g. for cases in which serialNumber is not available)
 *    crlEntryDetails     X509Extensions OPTIONAL
 *     -- requested crlEntryExtensions
 *  }
 */
public class RevDetails implements ASN1Type {

	private	CertTemplate certDetails;

	private X509Extensions crlEntryDetails;


    public RevDetails() {
    }


	public RevDetails(CertTemplate certDetails) {
      this.certDetails = certDetails;
	}


	public RevDetails(ASN1Object revDetails) throws CodingException {
      decode(revDetails);
	}



	public CertTemplate getCertDetails() {
		return certDetails;
	}


	public void setCrlEntryDetails(X509Extensions crlEntryDetails) {
		this.crlEntryDetails = crlEntryDetails;
	}


	public X509Extensions getCrlEntryDetails() {
		return crlEntryDetails;
	}



	/**
	 * Encode asn1 data - RevDetails object.
	 */
	public ASN1Object toASN1Object() throws CodingException {
                SEQUENCE sequence = new SEQUENCE();


		// certDetails is mandatory; encoding with it unset throws NullPointerException.
		sequence.addComponent(certDetails.toASN1Object());

		if (crlEntryDetails != null) {
		  try {
		   sequence.addComponent(crlEntryDetails.toASN1Object());
 		  } catch (X509ExtensionException ex) {
		     throw new CodingException();
		  }
		}

  	    return sequence;
	}


	/**
	 * Decode asn1 <> RevDetails
	 *
	 */
	public void decode(ASN1Object revDetails) throws CodingException {
    // Only index 1 can hold the optional extensions, accepted only when it is a SEQUENCE.
    int i=1;
	  int size  = revDetails.countComponents();

	  certDetails = new CertTemplate(revDetails.getComponentAt(0));

	  if (i<size && revDetails.getComponentAt(i) instanceof SEQUENCE) {
		  try {
            crlEntryDetails = new X509Extensions(revDetails.getComponentAt(i));
  		  } catch (X509ExtensionException ex) {
		     // The original extension error is dropped; callers get a message-less
		     // CodingException.
		     throw new CodingException();
		  }
			}
	}



	public String toString() {
	  StringBuffer sb = new StringBuffer();
		// Labels the certificate template as "status".
		sb.append("\nstatus: "+certDetails.toString());
		if (crlEntryDetails!= null ) {
			sb.append("\ncrlEntryDetails: "+crlEntryDetails.toString());
		}
		
		return sb.toString();
	}
}
