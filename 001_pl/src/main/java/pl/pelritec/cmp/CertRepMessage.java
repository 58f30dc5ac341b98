package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * Holds an optional caPubs sequence and a required response sequence, both kept in encoded form
 * and parsed again on each read.
 */
public class CertRepMessage implements ASN1Type {

	//caPubs [1] SEQUENCE OF CMPCertificate OPTIONAL,
	private SEQUENCE caPubs;
	//response SEQUENCE OF CertResponse }
	private SEQUENCE response;

	public CertRepMessage(){
		// Only this constructor starts an empty response; the array constructor fills it, and the
		// other constructors leave caPubs null.
		response = new SEQUENCE();
	}

	/**
	 * Constructor
	 *
	 * @param certResponse CertResponse[]
	 * @throws CodingException
	 */
	public CertRepMessage(CertResponse[] certResponse) throws CodingException {
		response = (SEQUENCE) ASN.createSequenceOf(certResponse);
	}

	/**
	 * Constructor
	 *
	 * @param certRepMessage ASN1Object
	 * @throws CodingException
	 */
	public CertRepMessage(ASN1Object certRepMessage) throws CodingException {
		decode(certRepMessage);
	}

	/**
	 * Set caPubs optional field
	 *
	 * @param caPubs CMPCertificate[]
	 * @throws CodingException
	 */
	public void setCaPubs(CMPCertificate[] caPubs) throws CodingException {
		// Passing null or an empty array still yields a caPubs sequence, which is then encoded
		// under tag [1].
		this.caPubs = (SEQUENCE)ASN.createSequenceOf(caPubs);
	}

	/**
	 * Returns caPubs optional field
	 *
	 * @return CMPCertificate[] caPubs
	 * @throws CodingException
	 */
	public CMPCertificate[] getCaPubs() throws CodingException {
		// Null means caPubs is absent, not empty.
		if(caPubs == null){
			return null;
		}
		ASN1Type[] parsed = ASN.parseSequenceOf(caPubs, CMPCertificate.class);
		CMPCertificate[] cMPCertificate = new CMPCertificate[parsed.length];
		for(int i=0; i<parsed.length; i++){
			cMPCertificate[i] = (CMPCertificate)parsed[i];
		}
		return cMPCertificate;
	}

	/**
	 * Add CMPCertificate to SEQUENCE OF CMPCertificates
	 *
	 * @param cMPCertificate CMPCertificate
	 * @throws CodingException
	 */
	public void addCMPCertificate(CMPCertificate cMPCertificate) throws CodingException {

		if(cMPCertificate == null){
			throw new RuntimeException("caPubs");
		}

		// caPubs must already be set through setCaPubs or decode, otherwise this throws a
		// NullPointerException.
		caPubs.addComponent(cMPCertificate.toASN1Object());
	}

	/**
	 * Get CMPCertificate from SEQUENCE OF CMPCertificates
	 *
	 * @param index int
	 * @return CMPCertificate
	 * @throws CodingException
	 */
	public CMPCertificate getCMPCertificate(int index) throws CodingException {
		// Bounds are checked against the encoded count. For example, 3 entries accept indexes 0 to
		// 2.
		if(index < 0 || index > caPubs.countComponents()-1)
			throw new CodingException("Index of CMPCertificate is beyond the Array scope.");

		// The whole sequence is parsed to read one entry, so looping over indexes costs quadratic
		// work.
		CMPCertificate[] cMPCertificates = getCaPubs();
		return cMPCertificates[index];
	}

	public int getResponseCount() {
		return response.countComponents();
	}

	/**
	 * Add CertResponse to SEQUENCE OF CertResponses
	 *
	 * @param certResponse CertResponse
	 * @throws CodingException
	 */
	public void addCertResponse(CertResponse certResponse) throws CodingException {

		if(certResponse == null){
			throw new RuntimeException("response");
		}

		response.addComponent(certResponse.toASN1Object());
	}

	/**
	 * Get CertResponse from SEQUENCE OF CertResponses
	 *
	 * @param index int
	 * @return CertResponse
	 * @throws CodingException
	 */
	public CertResponse getCertResponse(int index) throws CodingException {
		if(index < 0 || index > response.countComponents()-1)
			throw new CodingException("Index of CertResponse is beyond the Array scope.");

		CertResponse[] certResponse = getResponses();
		return certResponse[index];
	}

	/**
	 * Returns responses
	 *
	 * @return CertResponse[]
	 * @throws CodingException
	 */
	public CertResponse[] getResponses() throws CodingException {
		// An empty response sequence also returns null, so callers must handle null and not only a
		// zero-length array.
		if(response == null || response.countComponents() == 0){
			return null;
		}
		ASN1Type[] parsed = ASN.parseSequenceOf(response, CertResponse.class);
		CertResponse[] certResponse = new CertResponse[parsed.length];
		for(int i=0; i<parsed.length; i++){
			certResponse[i] = (CertResponse)parsed[i];
		}
		return certResponse;
	}

	/**
	 * Returns content as an ASN.1 structure
	 *
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();

		// caPubs gets explicit tag [1] and goes before response; decode depends on this order.
		if(caPubs != null)
			sequence.addComponent(new CON_SPEC(1, caPubs));

		sequence.addComponent(response);

		return sequence;
	}

	/**
	 * Fills the fields from an ASN1Object.
	 *
	 * @param certRepMessage ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object certRepMessage) throws CodingException {
		int i=0, size;
		CON_SPEC cs = null;

		size = certRepMessage.countComponents();

		//caPubs [1] SEQUENCE OF CMPCertificate OPTIONAL,
		if ((i<size)&&(certRepMessage.getComponentAt(i) instanceof CON_SPEC)) {
        	cs = (CON_SPEC) certRepMessage.getComponentAt(i);
        	if (cs.getAsnType().getTag() == 1) {
        		caPubs = (SEQUENCE) cs.getValue();
        		i++;
        	}
         }

		 //response SEQUENCE OF CertResponse }
		 response = (SEQUENCE)certRepMessage.getComponentAt(i);
	}

	/**
	 * Returns whole class as String
	 *
	 * @return String
	 */
	public String toString() {
		StringBuffer sbCaPubs = new StringBuffer("\ncaPubs: ");
		if(caPubs != null){
			try {
				CMPCertificate[] cMPCertificates = getCaPubs();
				for(int i=0; i<cMPCertificates.length; i++){
					sbCaPubs.append("\n" + cMPCertificates[i].toString());
				}
			}catch (CodingException ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		StringBuffer sbResponse = new StringBuffer("\nresponse: ");
		try {
			CertResponse[] certResponse = getResponses();
			if(certResponse != null){
				for(int i=0; i<certResponse.length; i++){
					// Responses are numbered from 1 in the output.
					sbResponse.append("\n" + (i+1) + ") " + certResponse[i].toString());
				}
			}
		}catch (CodingException ex) {
			throw new RuntimeException(ex.toString());
		}

		String string = sbCaPubs.toString() +
							sbResponse.toString();

		return string;
	}
}
