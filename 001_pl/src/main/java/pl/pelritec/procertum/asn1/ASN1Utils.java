package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.attr.attributes.Role;

import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;

/**
 * Helpers that turn DER encodings and IAIK attribute values into bytes or display strings.
 */
public class ASN1Utils {

	private static final Logger log = LoggerFactory.getLogger(ASN1Utils.class);

	/**
	 * Wyciąga wartość (Value) z przekazanej struktury ({@code tlv})
	 * kodującej wartość w typie <b>Tag Length Value</b>,
	 * czyli wartość ukrytą za polami T i L.
	 * 
	 * @param tlv
	 *          <i>T</i> - "tag", <i>L</i> - "length", <i>V</i> - wartość
	 * @return array with bytes representation of <i>V</i>
	 * @throws CodingException
	 *           when struct is invalid
	 */
	public static byte[] getValueFromTLV(final byte[] tlv) throws CodingException {
		// A null or empty array is a caller error, so it raises IllegalArgumentException, not
		// CodingException.
		if (tlv == null || tlv.length == 0) {
			throw new IllegalArgumentException("tlv is null or empty");
		}

		int n;       // Liczba bajtow pozostalych w tlv.
		int i;       // Indeks w tlv.
		int b1, b2;  // bajty z tlv.
		int len;

		// n counts the bytes not yet consumed. It must equal the value length at the end, so
		// trailing or missing bytes are rejected.
		n = tlv.length;

		i = 0;

		// tagi wielobajtowe nie sa obslugiwane
		if ((tlv[i] & 0x1F) == 0x1F) {
			// Tag number 31 in the low five bits signals a multi-byte tag, which this parser does
			// not read.
			throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
		}
		i++;

		// rozstrzygamy co do długości pól
		b1 = tlv[i];
		n--;

		// Short form: for example 0x04 0x03 AA BB CC has length byte 0x03, and after the tag and
		// length bytes n is 3, which matches.
		if ((b1 & 0x80) == 0) // "short" postac dlugosci
		{                     // wartosc bajtu = dlugosc wartosci
			n--;
			if (n != (b1 & 0x7F)) {
				throw new CodingException("Invalid DER");
			}
			i++;
		} else {
			// "long" postac dlugosci
			len = 0;
			if ((b1 & 0x80) == 0) {
				throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
			}
			// In long form the low seven bits give how many length bytes follow. More than 4 could
			// overflow the int length.
			int n2 = b1 & 0x7F;

			// kolejne n2 bajtow przechowuje dlugosc wartosci

			if (n2 > 4 || n2 > n) {
				throw new CodingException("Invalid DER");
			}
			n--;
			i++;
			b2 = tlv[i];
			for (int k = 0; k < n2; k++) {
				if (k != 0) {
					len <<= 8;
				}
				// Java bytes are signed, so 0x82 reads as -126. The mask restores 130 before it is
				// OR-ed into len.
				if (b2 < 0) {
					b2 &= 0xFF;
				}
				
				len |= b2;
				
				n--;
				i++;
				b2 = tlv[i];
			}
			// An empty value is rejected in long form, although short form with length 0 is
			// accepted.
			if (n == 0) {
				throw new CodingException("Invalid DER");
			}
			// For example 04 81 80 followed by 128 bytes gives len 128, and n must also be 128.
			if (len != n) {
				throw new CodingException("Invalid DER");
			}
		}

		// NB: teraz i wskazuje pierwszy bajt wartosci
		
		// wartość ustalona, tworzymy odpowiednią tablicę
		byte[] res = new byte[n];
		// przekopiowujemy wartosc

		for (int idx = 0; i < tlv.length; i++, idx++) {
			res[idx] = tlv[i];
		}

		return res;
	}

	/**
	 * Konwertuje {@link X500Principal} z JCA do {@link GeneralName} wykorzystywanego
	 * w IAIK.
	 * 
	 * @param x500Principal {@link X500Principal} w formacie JCA do skonwertowania
	 * 
	 * @return {@link GeneralName} - uzyskana wartość {@link X500Principal}
	 * w formacie IAIK
	 * 
	 * @throws CodingException when encoded certificate is invalid
	 */
	public static GeneralName x500PrincipalToGeneralName(X500Principal x500Principal) throws CodingException {
		if (null == x500Principal) {
			throw new IllegalArgumentException("'x500Principal' mustn't be null");
		}
		byte[] encoded = x500Principal.getEncoded();
		// Re-parses the JCA DER encoding, so the IAIK Name keeps the same attribute order and
		// string types.
		Name name = new Name(encoded);
		return new GeneralName(GeneralName.directoryName, name);
	}

	/**
	 * Dekduje ciąg znaków zakodowane w ANS.1 do semantycznego stringa (typ string)
	 * 
	 * @param hexString zakodowane string w formacie hex
	 * 
	 * @return String, odkodowane z ANS.1 (DER)
	 * 
	 * @throws CodingException
	 *          jesli parsowanie się nie udało
	 */
	public static String decodeStringFromASN1HexString(final String hexString) throws CodingException {
		final byte[] bytes = HexUtil.hexToBytes(hexString);

		ASN1Object object = null;

		try {
			// A decode failure is only logged here because the fallback below gets a second try.
			object = DerCoder.decode(bytes);
		} catch (CodingException e) {
			log.error("", e);
		}

		if (object == null) {
			// Sprobuj parsowac jako ANS1String bez nadanego na poczatku Tag-a.
			final byte[] withTag = ArrayUtils.addAll(new byte[] { 0x14, (byte)bytes.length }, bytes);
	
			try {
				object = DerCoder.decode(withTag);
			} catch (CodingException e) {
				log.error("", e);
			}
		}

		// A null object after both attempts falls through to the CodingException at the end.
		if ((object instanceof ASN1String)) {
			return (String) ((ASN1String)object).getValue();
		} else if ((object instanceof SEQUENCE)) {
			Enumeration components = ((SEQUENCE)object).getComponents();
			StringBuilder stringBuilder = new StringBuilder();
			
			while (components.hasMoreElements()) {
				final Object component = components.nextElement();

				// Components that are not strings are skipped. A separator is added whenever more
				// components follow, so a skipped last element leaves a trailing "; ".
				if (component instanceof ASN1String) {
					stringBuilder.append(((ASN1String)component).getValue());
					if (components.hasMoreElements()) {
						stringBuilder.append("; ");
					}
				}
			}
			
			return stringBuilder.toString();
		} else {
			throw new CodingException("Error decoding ASN1String");
		}
	}
	
	/**
	 * Builds a Polish display text for an attribute value. The result is trimmed, so the line
	 * separators added after single entries are removed.
	 */
	public static String getAttributeValueString(AttributeValue attributeValue) throws CodingException {

		StringBuilder stringBuilder = new StringBuilder();
		ObjectID attributeObjID = attributeValue.getAttributeType();
		
		if (attributeObjID.equals(Role.oid)) {
        	Role rola = new Role(attributeValue.toASN1Object());
        	GeneralNames wystawcaRoli = rola.getRoleAuthority();
        	GeneralName nazwaRoli = rola.getRoleName();
        	if (nazwaRoli != null) {
        		stringBuilder.append("Rola: " +  nazwaRoli.getName().toString() + SystemUtils.LINE_SEPARATOR);
        	}
        	if (wystawcaRoli != null) {
        		stringBuilder.append("Wystawca roli: " + wystawcaRoli.toString() + SystemUtils.LINE_SEPARATOR);	
        	}
        	
        } else if (attributeObjID.equals(pl.pelritec.procertum.ObjectID.gender)) {
        	// The cast assumes the gender value is an ASN1String. Any other type throws
        	// ClassCastException, which is not caught here.
        	ASN1String stringPleć = ((ASN1String) attributeValue.toASN1Object());
        	if(stringPleć.getValue().toString().equalsIgnoreCase("M")){
        	stringBuilder.append("Mężczyzna" + SystemUtils.LINE_SEPARATOR);
        	} else if(stringPleć.getValue().toString().equalsIgnoreCase("F")){
        	stringBuilder.append("Kobieta");
        	} else {
        		stringBuilder.append("Nieprawidłowa płeć");
        	}
        	
        } else if ( (attributeObjID.equals(pl.pelritec.procertum.ObjectID.countryOfCitizenship)) || (attributeObjID.equals(pl.pelritec.procertum.ObjectID.countryOfResidence)) ) {
        	// A non-string value falls back to the generic toString of the ASN.1 object instead of
        	// failing.
        	try {
        		stringBuilder.append(((ASN1String) attributeValue.toASN1Object()).getValue().toString());
        	} catch(Exception e) {
        		log.error("", e);
        		stringBuilder.append(attributeValue.toASN1Object().toString());
        		}
        	
    	} else if (attributeObjID.equals(pl.pelritec.procertum.ObjectID.placeOfBirth)) {
    		try {
        		stringBuilder.append(((ASN1String) attributeValue.toASN1Object()).getValue());
        	} catch(Exception e) {
        		log.error("", e);
        		stringBuilder.append(attributeValue.toASN1Object().toString());
        	}
    	
    	} else {
        	ASN1Object object = attributeValue.toASN1Object();
        	if (object instanceof ASN1String) {
        		stringBuilder.append(((ASN1String)object).getValue());
        		
        	} else if (object instanceof GeneralizedTime) {
        		stringBuilder.append(((GeneralizedTime)object).getValue().toString());
        		
        	} else {
        		stringBuilder.append(attributeValue.toASN1Object().toString());
        	}
		}
		return stringBuilder.toString().trim();
	}

}
