/*
 * Represents a revocation announcement: a status, a certificate id, the time revocation takes
 * effect, the date from which the certificate is bad, and optional CRL extensions. The constructor
 * or decode sets the four required fields; crlDetails comes only from its setter or from decode.
 * toASN1Object and decode keep the field order of the ASN.1 definition. toString resolves the
 * status number through a status bundle loaded once for the class.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import pl.pelritec.crmf.CertId;

/**
 * ASN.1 Definition:
 *   RevAnnContent ::= SEQUENCE {
 *	status                PKIStatus,
 *	certId                CertId,
 *	willBeRevokedAt       GeneralizedTime,
 *	badSinceDate          GeneralizedTime, 
 *	crlDetails            Extensions OPTIONAL
 *	}
 */
public class RevAnnContent implements ASN1Type {
 	private INTEGER status;

	private CertId certId;

	private GeneralizedTime willBeRevokedAt;

	private GeneralizedTime badSinceDate;

	private X509Extensions crlDetails;

    /**
     * Loaded when the class is first initialized; if the bundle is missing, class initialization
     * fails, not just toString.
     */
    static ResourceBundle res = ResourceBundle.getBundle("pl.pelritec.cmp.PKIStatus");

	public RevAnnContent() {
	}

	
	public RevAnnContent(INTEGER status, CertId certId, 
												GeneralizedTime willBeRevokedAt, GeneralizedTime badSinceDate) {
   this.status = status;
   this.certId = certId;
   this.willBeRevokedAt = willBeRevokedAt;
   this.badSinceDate = badSinceDate;
	}


	public RevAnnContent(ASN1Object revAnnContent) throws CodingException {
      decode(revAnnContent);
	}



	public INTEGER getStatus() {
		return status;
	}

	
	public CertId getCertId() {
		return certId;
	}


	public GeneralizedTime getWillBeRevokedAt() {
		return willBeRevokedAt;
	}


	public GeneralizedTime getBadSinceDate() {
		return badSinceDate;
	}


	public void setCrlDetails(X509Extensions crlDetails)	{
		this.crlDetails = crlDetails;
	}


	public X509Extensions getCrlDetails() {
		return crlDetails;
	}


	/**
	 * Encode asn1 data - RevAnnContent object.
	 */
	public ASN1Object toASN1Object() throws CodingException {
                // Fields are added in the order of the ASN.1 definition; all four required fields
                // must be non-null.
                SEQUENCE sequence = new SEQUENCE();

		sequence.addComponent(status);

		sequence.addComponent(certId.toASN1Object());


		sequence.addComponent(willBeRevokedAt);

		sequence.addComponent(badSinceDate);

		if (crlDetails != null) {
		  try {
			  sequence.addComponent(crlDetails.toASN1Object());
		  } catch (X509ExtensionException ex) {
		     // X509ExtensionException is replaced by a CodingException without message or cause.
		     throw new CodingException();

		  }

		}

		return sequence;

	}



	/**
	 * Decode ASN.1 data into RevAnnContent object.
	 */
	public void decode(ASN1Object revAnnContent) throws CodingException {
    // crlDetails can only sit at index 4, after the four required components; it is read only when
    // it is a SEQUENCE and is otherwise ignored.
    int i=4;
	  int size = revAnnContent.countComponents();

	  // The required fields are read by position with casts, so a wrong type throws
	  // ClassCastException.
	  status = (INTEGER)revAnnContent.getComponentAt(0);

	  certId = new CertId(revAnnContent.getComponentAt(1));

	  willBeRevokedAt = (GeneralizedTime)revAnnContent.getComponentAt(2);

	  badSinceDate = (GeneralizedTime)revAnnContent.getComponentAt(3);


	  if (i<size && revAnnContent.getComponentAt(i) instanceof SEQUENCE) {
		try { 
	        crlDetails = new X509Extensions(revAnnContent.getComponentAt(i));
		} catch (X509ExtensionException ex) {
		   throw new CodingException();
		 }
	  }

	}



  public String toString() {
  	StringBuffer sb = new StringBuffer("\nstatus: ");
    BigInteger bi = (BigInteger)(getStatus().getValue());
		try {
		  // Looks up the status in the bundle by its decimal value; a missing key prints "unknown
		  // (n)".
		  sb.append(res.getString(String.valueOf(bi.intValue()))+" ("+bi.intValue()+")");
		} catch (MissingResourceException ex) {
      sb.append("unknown ("+bi.intValue()+")");
		}
		
	  sb.append("\ncertId: "+certId.toString());
	  sb.append("\nwillBeRevokedAt: "+willBeRevokedAt.getValue().toString());
	  sb.append("\nbadSinceDate: "+badSinceDate.getValue().toString());
	  if (crlDetails != null)	{
	    sb.append("\ncrlDetails: "+crlDetails.toString());
	  }

	  return sb.toString();
	}


}
