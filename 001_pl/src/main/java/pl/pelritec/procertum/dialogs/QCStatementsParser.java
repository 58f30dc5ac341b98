/*
 * Turns the QCStatements certificate extension into readable, localised text. parse formats each
 * statement in turn and ends each with a newline. formatStatement picks a formatter by statement
 * ID, covering EU compliance, transaction limit value and subject signature type, and falls back
 * to the statement's own toString for any other ID. Labels come from the shared Messages bundle,
 * whose keys are the Polish texts themselves.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.CodingException;
import iaik.utils.Util;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;

import java.util.ResourceBundle;

import org.slf4j.LoggerFactory;

import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeQCStatement;

/**
 * Parser informacji zawartych w rozszerzeniu 1.3.6.1.5.5.7.1.3 (QCStatements)
 */
public class QCStatementsParser {
	/**
	 * Loaded once for the class; a key missing from the bundle makes getString throw
	 * MissingResourceException.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	/**
	 * Parsuje obiekt zawierający informacje QCStatement 
	 * 
	 * @param s obiekt zawierający informacje QCStatement
	 * @return opis poszczególnych statementów
	 */
	public static String parse(QCStatements s) {
		StringBuffer buf = new StringBuffer();

		// Every statement, including the last, is followed by "\n"; an empty statement list gives
		// an empty string.
		for (QCStatement statement : s.getQCStatements()) {
			buf.append(formatStatement(statement) + "\n");
		}
		
		return buf.toString();
	}
	
	/**
	 * Formatuje i zwraca informację QcCompliance
	 */
	private static String formatQcCompliance(QCStatement s) {
		// Compliance is reported as one fixed sentence from the bundle, whatever the statement
		// holds.
		String qcCompliance = messages.getString("Certyfikat został wydany jako certyfikat kwalifikowany zgodnie z wymaganiami ustawy o podpisie elektronicznym oraz towarzyszącymi jej rozporządzeniami");
		return qcCompliance;
	}
	
	/**
	 * Formatuje i zwraca informację QcEuLimitValue
	 */
	private static String formatLimitValue(QCStatement s) {
		StringBuffer buf = new StringBuffer();

		buf.append(messages.getString("Limit kwoty transakcji") + ":\n");
		
		// The cast holds because formatStatement calls this only for the QcEuLimitValue statement
		// ID.
		QcEuLimitValue limitValue = (QcEuLimitValue)s.getStatementInfo();
		
		buf.append(messages.getString("Kwota") + ": " + limitValue.getValue().toString() + "\n");
		buf.append(messages.getString("Symbol waluty") + ": " + limitValue.getCurrency());
		
		return Util.printIndented(buf.toString(), false, "  ");
	}

	/**
	 * Formatuje i zwraca informację SubjectSignatureTypeQCStatement
	 */
	private static String formatSignatureType(QCStatement s) {
		String signatureType = null;
		StringBuffer buf = new StringBuffer();

		buf.append(messages.getString("Typ podpisu") + ":\n");

		try {
			SubjectSignatureTypeQCStatement signatureTypeQCStatement = new SubjectSignatureTypeQCStatement();
			
			// The statement info is re-encoded to ASN.1 and decoded into the project's own type to
			// read the numeric signature type.
			signatureTypeQCStatement.decode(s.getStatementInfo().toASN1Object());
			
			// Codes 1 to 4 map to bundle texts, e.g. 2 gives "Upoważniony przedstawiciel"; any
			// other code shows the "error" entry.
			switch (signatureTypeQCStatement.getSubjectSignatureType()) {
			case 1:
				signatureType = messages.getString("We własnym imieniu");
				break;
			case 2:
				signatureType = messages.getString("Upoważniony przedstawiciel");
				break;
			case 3:
				signatureType = messages.getString("Członek organu");
				break;
			case 4:
				signatureType = messages.getString("Organ władzy publicznej");
				break;
			default:
				signatureType = messages.getString("error");
				break;
			}
		} catch (CodingException codingException) {
			LoggerFactory.getLogger(QCStatementsParser.class).error("", codingException);	
			// On a decoding failure the exception message is shown in place of a type, after
			// logging.
			signatureType = codingException.getMessage();
			
		}

		buf.append(Util.printIndented(signatureType, true, "  "));
		
		return buf.toString();
	}
	
	/**
	 * Formatuje i zwraca dany statement
	 */
	private static String formatStatement(QCStatement s) {
		if (s.getStatementID().equals(QcEuCompliance.statementID)) {
			return formatQcCompliance(s);
		} else if (s.getStatementID().equals(QcEuLimitValue.statementID)) {
			return formatLimitValue(s);
		} else if (s.getStatementID().equals(SubjectSignatureTypeQCStatement.statementID)) {
			return formatSignatureType(s);
		} else {
			//zamiast się rozbić wyświetla surowe informacje
			return s.toString();
		}		
	}
}
