/*
 * Builds and reads a subject alternative name extension through five string lists: e-mail, DNS,
 * URI, GUID and UPN. The GUID and UPN lists are carried as otherName entries keyed by two object
 * IDs that callers can change. Setters append to a list, creating it on first use, and the single
 * getters return its first entry. createSubjectAltName turns the lists into a new SubjectAltName
 * each time getSubjectAltName, toASN1Object or toString calls it. decode goes the other way,
 * clearing the lists and refilling them from the wrapped extension, and GUIDs are held as hex text
 * and converted to and from raw bytes at these two points.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectAltName;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;

public class SubjectAlternativeNameExtension {
	/**
	 * Set by the constructor or rebuilt from the lists; decode reads its names back.
	 */
	private SubjectAltName subjectAltName;
	private ArrayList email;
	private ArrayList dns;
	private ArrayList uri;
	private ArrayList guid;
	private ArrayList upn;
	private ObjectID guidOid = new ObjectID("1.3.6.1.4.1.311.25.1");
	private ObjectID upnOid = new ObjectID("1.3.6.1.4.1.311.20.2.3");
	/**
	 * Copied into each built extension and refreshed from the wrapped one by decode.
	 */
	private boolean critical = false;

	public SubjectAlternativeNameExtension(){

	}

	public SubjectAlternativeNameExtension(SubjectAltName subjectAltName) throws CodingException, X509ExtensionException {
		this.subjectAltName = subjectAltName;
		// Adding the decoded names to lists keeps duplicates.
		decode();
	}

	public void setCritical(boolean critical){
		this.critical = critical;
	}


	/**
	 * Gets emails for current certificate.
	 *
	 * @return first email for current certificate
	 */
	public String getEmail() {
		// A list is either null or non-empty, because setters create it only when adding and
		// decode resets it to null, so get(0) is reached only when an entry exists.
		if (email == null) return null;
		return (String)email.get(0);
	}

	/**
	 * toArray fills a new array in insertion order, so decoded names of one kind keep the order
	 * they had in the extension.
	 */
	public String[] getEmails() {
		if (email == null) return null;
		String[] t = new String[email.size()];
		email.toArray(t);
		return t;
	}

	/**
	 * Sets email for current certificate.
	 *
	 * @param e email for current certificate
	 */
	public void setEmail(String e) {
		if (email == null) email = new ArrayList();
		email.add(e);
	}

	/**
	 * Gets dns for current certificate.
	 *
	 * @return first dns for current certificate
	 */
	public String getDns() {
		if (dns == null) return null;
		return (String)dns.get(0);
	}

	public String[] getDnss() {
		if (dns == null) return null;
		String[] t = new String[dns.size()];
		dns.toArray(t);
		return t;
	}

	/**
	 * Sets dns for current certificate.
	 *
	 * @param d dns for current certificate
	 */
	public void setDns(String d) {
		if (dns == null) dns = new ArrayList();
		dns.add(d);
	}

	/**
	 * Gets uri for current certificate.
	 *
	 * @return first uri for current certificate
	 */
	public String getUri() {
		if (uri == null) return null;
		return (String)uri.get(0);
	}

	public String[] getUris() {
		if (uri == null) return null;
		String[] t = new String[uri.size()];
		uri.toArray(t);
		return t;
	}

	/**
	 * Sets uri for current certificate.
	 *
	 * @param u uri for current certificate
	 */
	public void setUri(String u) {
		if (uri == null) uri = new ArrayList();
		uri.add(u);
	}

	/**
	 * Gets guid for current certificate.
	 *
	 * @return first guid for current certificate
	 */
	public String getGuid() {
		if (guid == null) return null;
		return (String)guid.get(0);
	}

	public String[] getGuids() {
		if (guid == null) return null;
		String[] t = new String[guid.size()];
		guid.toArray(t);
		return t;
	}

	/**
	 * Sets guid for current certificate.
	 *
	 * @param g guid for current certificate
	 */
	public void setGuid(String g) {
		if (guid == null) guid = new ArrayList();
		guid.add(g);
	}

	public ObjectID getGuidOid(){
		return guidOid;
	}

	public void setGuidOid(ObjectID guidOid){
		this.guidOid = guidOid;
	}

	/**
	 * Gets upn for current certificate.
	 *
	 * @return first upn for current certificate
	 */
	public String getUpn() {
		if (upn == null) return null;
		return (String)upn.get(0);
	}

	public String[] getUpns() {
		if (upn == null) return null;
		String[] t = new String[upn.size()];
		upn.toArray(t);
		return t;
	}

	/**
	 * Sets upn for current certificate.
	 *
	 * @param u upn for current certificate
	 */
	public void setUpn(String u) {
		if (upn == null) upn = new ArrayList();
		upn.add(u);
	}

	public ObjectID getUpnOid(){
		return upnOid;
	}

	public void setUpnOid(ObjectID upnOid){
		this.upnOid = upnOid;
	}

	/**
	 * Reads the names of the wrapped SubjectAltName into the lists.
	 *
	 * @throws CodingException the coding exception
	 */
	public void decode() throws CodingException {
		// Without a wrapped extension the lists are left untouched.
		if (subjectAltName == null) return;
		// Clearing first keeps a second decode from adding the same names again; the critical flag
		// is then taken from the extension.
		email = dns = uri = guid = upn = null;
		critical = subjectAltName.isCritical();
		GeneralNames generalNames = subjectAltName.getGeneralNames();
		Enumeration names = generalNames.getNames();
		if (names == null) return;
		while (names.hasMoreElements()) {
			GeneralName gn = (GeneralName)names.nextElement();
			// Other GeneralName types, such as directory names, are skipped and are not kept.
			switch (gn.getType()) {
				case GeneralName.otherName:
					decodeOtherName(gn);
					break;
				case GeneralName.rfc822Name:
					setEmail((String)gn.getName());
					break;
				case GeneralName.dNSName:
					setDns((String)gn.getName());
					break;
				case GeneralName.uniformResourceIdentifier:
					setUri((String)gn.getName());
					break;
			}
		}
	}

	/**
	 * An otherName is a SEQUENCE holding a type ID and a [0] context-specific value; only the GUID
	 * and UPN IDs are read, and a value of an unexpected ASN.1 type under those IDs ends in the
	 * catch block without adding anything.
	 */
	private void decodeOtherName(GeneralName gn){
		SEQUENCE seq = (SEQUENCE)gn.getName();
		ObjectID objectID = (ObjectID)seq.getComponentAt(0);
		CON_SPEC cs = (CON_SPEC)seq.getComponentAt(1);

		if(objectID != null && cs != null){
			try{
				if(objectID.equals(guidOid)){
					OCTET_STRING asnValue = (OCTET_STRING)cs.getValue();
					byte[] bytes = asnValue.getWholeValue();
					String value = "";
					// Each byte becomes two uppercase hex digits, high nibble in l and low nibble
					// in h; for 0xE2, l is 14 and becomes 'A'+4 = 'E', h is 2 and becomes '0'+2 =
					// '2', giving "E2". The & 0xF keeps the sign extension of negative bytes out
					// of l.
					for(int i=0;i < bytes.length; i++ ){
						byte l = (byte)(bytes[i] >> 4 & 0xF);
						byte h = (byte)(bytes[i] & 0xF);
						if(l < 10){
							l += (byte)'0';
						} else {
							l += 'A' - 10;
						}
						if(h < 10){
							h += (byte)'0';
						} else {
							h += 'A' - 10;
						}
						byte[] v = new byte[2];
						v[0] = l;
						v[1] = h;
						value += new String(v);
					}
					System.out.println(value);
					setGuid(value);
				} else if(objectID.equals(upnOid)){
					UTF8String asnValue = (UTF8String)cs.getValue();
					setUpn((String)asnValue.getValue());
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * ziwraca stworzony obiekt SubjectAltName
	 *
	 * @return this.subjectAltName
	 */
	public SubjectAltName getSubjectAltName() {
		// Rebuilds from the current lists before returning; when every list is empty it returns
		// whatever was held before, which may be null.
		this.createSubjectAltName();
		return this.subjectAltName;
	}

	/**
	 * Zwraca zbudowane rozszerzenie jako obiekt ASN1Object
	 *
	 * @return this.subjectAltName.toASN1Object()
	 * @throws CodingException the coding exception
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// Any failure while building or encoding is reported as a CodingException without the
		// original cause.
		try {
			createSubjectAltName();
			return this.subjectAltName.toASN1Object();
		} catch (Exception ex) {
			throw new CodingException();
		}
	}

	/**
	 * Metoda tworzy subject alternative name.
	 */
	private void createSubjectAltName() {
		// Names are added grouped by kind in a fixed order: e-mails, DNS names, URIs, GUIDs, then
		// UPNs, so a decode followed by a rebuild can reorder names of mixed kinds.
		ArrayList generalNames =  new ArrayList();
		GeneralName gn = null;

		if(email != null && email.size() > 0){
			for(int i = 0; i < email.size(); i++){
				String value = (String)email.get(i);
				gn = new GeneralName(GeneralName.rfc822Name, value);
				generalNames.add(gn);
			}
		}

		if(dns != null && dns.size() > 0){
			for(int i = 0; i < dns.size(); i++){
				String value = (String)dns.get(i);
				gn = new GeneralName(GeneralName.dNSName, value);
				generalNames.add(gn);
			}
		}

		if(uri != null && uri.size() > 0){
			for(int i = 0; i < uri.size(); i++){
				String value = (String)uri.get(i);
				gn = new GeneralName(GeneralName.uniformResourceIdentifier, value);
				generalNames.add(gn);
			}
		}

		if(guid != null && guid.size() > 0){
			for(int i = 0; i < guid.size(); i++){
				String value = (String)guid.get(i);
				// Each pair of hex digits becomes one byte, so the string needs an even length;
				// "e2" parses to 226, whose byteValue is the byte 0xE2, and upper and lower case
				// both parse.
				byte[] bytes = new byte[value.length() / 2];
				for(int j = 0; j < value.length(); j += 2){
					BigInteger bi = new BigInteger(value.substring(j,j+2), 16);
					bytes[j/2] = bi.byteValue();
				}

				OCTET_STRING asnValue = new OCTET_STRING(bytes);
				SEQUENCE seq = new SEQUENCE();
				seq.addComponent(guidOid);
				// Wrapped in context tag 0 to match the layout that decodeOtherName reads back.
				seq.addComponent(new CON_SPEC(0, asnValue));
				gn = new GeneralName(GeneralName.otherName, seq);
				generalNames.add(gn);
			}
		}

		if(upn != null && upn.size() > 0){
			for(int i = 0; i < upn.size(); i++){
				String value = (String)upn.get(i);
				UTF8String asnValue = new UTF8String(value);
				SEQUENCE seq = new SEQUENCE();
				seq.addComponent(upnOid);
				seq.addComponent(new CON_SPEC(0, asnValue));
				gn = new GeneralName(GeneralName.otherName, seq);
				generalNames.add(gn);
			}
		}

		// With no names, the previous subjectAltName is kept rather than replaced by an empty one.
		if(generalNames.size() >0) {
			GeneralNames gns = new GeneralNames();
			for(int i = 0; i < generalNames.size(); i++){
				gns.addName((GeneralName)generalNames.get(i));
			}
			this.subjectAltName = new SubjectAltName(gns);
			this.subjectAltName.setCritical(critical);
		}
	}

	/**
	 * Zwraca reprezentacje rozszerzenia w formie stringa
	 *
	 * @return this.subjectAltName.toString()
	 */
	public String toString() {
		this.createSubjectAltName();
		return this.subjectAltName.toString();
	}


	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		try {


			// Round trip: getSubjectAltName builds the extension from the values set here, then
			// decode clears the lists and refills them from it, printing the GUID it reads back in
			// uppercase hex for comparison with the upper-cased input printed afterwards.
			SubjectAlternativeNameExtension  subjectAlternativeName = new SubjectAlternativeNameExtension();
			subjectAlternativeName.setDns("www.dns.pl");
			subjectAlternativeName.setEmail("alice@mail.example");
			subjectAlternativeName.setEmail("bob@mail.example");
			subjectAlternativeName.setUri("URI.uri.URI");
			subjectAlternativeName.setUpn("UPN.upn.UPN");
			String s = "e28a6a7ce4ca4db2bad40b3b5394e132";
			subjectAlternativeName.setGuid(s);
			subjectAlternativeName.getSubjectAltName();
			subjectAlternativeName.decode();
			System.out.println(subjectAlternativeName.toString());
			System.out.println(s.toUpperCase());

			System.out.println("*** KONIEC ***");
		}catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
