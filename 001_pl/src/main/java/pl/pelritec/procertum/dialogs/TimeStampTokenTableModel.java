/*
 * Fills the inherited property list from a time stamp token, one row per TSTInfo field, in the
 * order the constructor calls the creators. Each creator returns a Property or null, and null rows
 * are left out. Some creators test the token and TSTInfo for null first. Others wrap all access in
 * try/catch, log the failure and return null, so in those an unreadable field drops only its own
 * row. Labels come from the Messages bundle, looked up with the Polish texts as keys.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.GeneralName;
import iaik.tsp.Accuracy;
import iaik.tsp.TimeStampToken;

import java.math.BigInteger;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Property table model presenting the fields of a time stamp token
 *
 */
class TimeStampTokenTableModel extends PropertyTableModel {
	private static final Logger log = LoggerFactory.getLogger(TimeStampTokenTableModel.class);
    
	private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	
    /**
     * Row order here is the display order: version, serial number, time, nonce, TSA, hash, policy,
     * accuracy, ordering.
     */
    public TimeStampTokenTableModel(TimeStampToken token) {
    	Property property; 
    	property = null;
    	property = createVersionProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createSerialNumberProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createGenTimeProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createNonceProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createTsaProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createHashProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createPolicyProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createAccuracyProperty(token);
    	if (property != null)
    		properties.add(property);
    	property = null;
    	property = createOrderingProperty(token);
    	if (property != null)
    		properties.add(property);
    }
    
	private Property createNonceProperty( final TimeStampToken token ) {
		Property result = null;
		// A token without a nonce gets no row. The nonce is shown as upper-case hex passed through
		// addSpaces with a step of 2.
		if (token != null && token.getTSTInfo() != null && token.getTSTInfo().getNonce() != null) {
			result = new Property(messages.getString("Token transakcji (nonce)"), StringUtils.addSpaces(HexUtil.biToHex(token.getTSTInfo().getNonce()).toUpperCase(), 2));
		}
		return result;
	}
	
	private Property createOrderingProperty( final TimeStampToken token ) {
		Property result = null;
		if (token != null && token.getTSTInfo() != null) {
			// Yields a row whenever TSTInfo exists, with the bundle's yes or no text for the
			// ordering flag.
			result = new Property(messages.getString("Uporządkowanie żądań"), token.getTSTInfo().getOrdering() ? messages.getString("tak") : messages.getString("nie"));
		}
		return result;
	}
	
	private Property createPolicyProperty( final TimeStampToken token ) {
		Property result = null;
		if (token != null && token.getTSTInfo() != null) {
			result = new Property(messages.getString("Identyfikator polityki"), token.getTSTInfo().getTSAPolicyID().getID());
		}
		return result;
	}

	private Property createTsaProperty(final TimeStampToken token) {
		Property result = null;
		if (token != null && token.getTSTInfo() != null) {
			GeneralName gname = token.getTSTInfo().getTsa();
			// Tokens without a TSA name get no row.
			if (gname != null) {
				String value = gname.getName().toString();
				// The second form turns each comma into a line break, e.g. CN=TSA,O=Org becomes
				// CN=TSA and O=Org on separate lines. It is passed as the Property's third
				// argument.
				String toolTip = value.replace(',', '\n');
				result = new Property(messages.getString("Urząd znakowania czasem"), value, toolTip);
			}
		}
		return result;
	}
	
	private Property createVersionProperty(TimeStampToken token ) {
		Property result = null;

		try {
			// Shown with a V prefix, e.g. version 1 becomes V1. A null token or TSTInfo ends in
			// the catch, and no row is added.
			result = new Property(messages.getString("Wersja"), "V" + new Integer(token.getTSTInfo().getVersion()));
		} catch (Exception e) {
			log.error("Błąd podczas pobierania wersji znacznika czasu", e);
		}
		
		return result;
	}
	
	private Property createSerialNumberProperty(TimeStampToken token) {
		Property result = null;
		try {
			BigInteger serial = token.getTSTInfo().getSerialNumber();
			// The serial is formatted by CertificateInfoUtil as hex; failures are logged and the
			// row is omitted.
			result = new Property(messages.getString("Numer seryjny"), CertificateInfoUtil.getBigIntegerHexString(serial));
		} catch (Exception e) {
			log.error("Błąd podczas pobierania numeru seryjnego znacznika czasu", e);
		}
		return result;
	}
	
	private Property createGenTimeProperty(TimeStampToken token) {
		Property result = null;
		try {
			Date genTime = token.getTSTInfo().getGenTime();
			// The pattern gives the local date and time followed by the numeric zone offset, such
			// as +0100.
			result = new Property(messages.getString("Czas"), DateFormatUtils.format(genTime, "yyyy-MM-dd HH:mm:ss Z"));
		} catch (Exception e) {
			log.error("Błąd podczas pobierania daty wygenerowania znacznika czasu", e);
		}
		return result;
	}
	
	private Property createHashProperty(final TimeStampToken token) {
		Property result = null;
		try {
			byte[] hashedMessage = token.getTSTInfo().getMessageImprint().getHashedMessage();
			String algorithmName = token.getTSTInfo().getMessageImprint().getHashAlgorithm().getName();
			// Here the algorithm name is the Property's second argument. The third is the
			// upper-case hex digest, passed through addSpaces with a step of 2.
			result = new Property(messages.getString("Skrót z oznakowanych danych"), algorithmName, StringUtils.addSpaces(HexUtil.bytesToHex(hashedMessage).toUpperCase(), 2));
		} catch (Exception e) {
			log.error("Błąd podczas pobierania skrótu podpisanej wiadomości ze znacznika czasu", e);
		}
		return result;
	}
	
	private Property createAccuracyProperty(final TimeStampToken token) {
		Property result = null;
		try {
			Accuracy accuracy = token.getTSTInfo().getAccuracy();
			// A token without accuracy gets no row.
			if (accuracy != null) {
				StringBuilder displayValue = new StringBuilder();
				
				// Every part, the last included, is followed by a comma and space. For example,
				// seconds 1, millis 0 and micros 0 give three labelled numbers and a trailing
				// separator.
				displayValue.append(messages.getString("Sekundy") + ": " + accuracy.getSeconds() + ", ");
				
				displayValue.append(messages.getString("Milisekundy") + ": " + accuracy.getMillis() + ", ");
				
				displayValue.append(messages.getString("Mikrosekundy") + ": " + accuracy.getMicros() + ", ");
				
				// The third argument swaps each comma-space for the platform line separator,
				// putting each part on its own line and ending with a line break.
				result = new Property(messages.getString("Dokładność"), displayValue.toString(), org.apache.commons.lang.StringUtils.replace(displayValue.toString(), ", ", SystemUtils.LINE_SEPARATOR));
			}
		} catch (Exception e) {
			log.error("Błąd podczas pobierania dokładności znacznika czasu", e);
		}
		return result;
	}
	
}
