package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Formaty sygnatury XAdES. Wartość {@link #level} porządkuje formaty od najmniej do najbardziej
 * rozbudowanych.
 * 
 * @see XAdESFormatChecker
 */
public enum ValidationDataFormat 
{
	/**
	 * level orders formats by how much validation data they carry; code is read only inside this
	 * package and its numbers are kept as given.
	 */
	XADES 			(1, 	1),
	
	XADES_T 		(2,  	3),
	XADES_C 		(3,		15),
	/**
	 * Both X types share level 4, so level alone cannot tell them apart; code differs for each.
	 */
	XADES_X_TYPE_1  (4,     143),
	XADES_X_TYPE_2  (4,     79),
	/**
	 * All three X-L variants share level 5.
	 */
	XADES_X_LONG	(5, 	63),
	XADES_X_LONG_TYPE_1  (5, 191),
	XADES_X_LONG_TYPE_2  (5, 127),
	/**
	 * XADES_A is the highest level, 6.
	 */
	XADES_A			(6,		307);
	
	private int level = 0;
	private int code = 0;
	ValidationDataFormat(int level, int code)
	{
		this.level = level;
		this.code = code;
	}
	
	/**
	 * 
	 * @return Porządek od 1 (najniższy)
	 */
	public int getLevel()
	{
		return this.level;
	}

	/**
	 * Package-private; callers outside the package compare by level only.
	 */
	int getCode()
	{
		return this.code;
	}
	
	/**
	 * Wykrywa obecne formaty.
	 * 
	 * @param sigStream Strumień wejściowy z podpisem.
	 * @param sigId Identyfikator podpisu do wykrycia lub <code>null</code>, jeśli wykrywanie
	 * ma być przeprowadzone dla wszystkich podpisów.
	 * @return Zbiór formatów użytych. Nie ma gwarancji uporządkowania.
	 */
	public static Set<ValidationDataFormat> getFormats(InputStream sigStream, String sigId) throws PKIException, IOException
	{
		return XAdESFormatChecker.getFormats(sigStream, sigId);
	}
	
	/**
	 * Wykrywa obecne formaty w pojedynczym podpisie XAdES (bez kontrasygnat).
	 * @param sigStream Strumień zawierający podpis.
	 * @return Zbiór formatów użytych.
	 * @throws pl.pelritec.procertum.exception.PKIException
	 * @throws java.io.IOException
	 */
	public static Set<ValidationDataFormat> getFormatsOfSingleSignature(InputStream sigStream) throws PKIException, IOException
	{
		Document sigEls = null;
		List<XAdESSignature> xadesSigs = null;
		try
		{
			sigEls = SignatureUtil.parseSignature(sigStream);
			xadesSigs = SignatureUtil.unmarshalSignatures(sigEls, false);
			
			// Counter-signatures are unmarshalled as separate signatures here, so any count other
			// than one is rejected, including zero.
			if (xadesSigs.size() != 1)
				throw new IllegalArgumentException("Funkcja przyjmuje tylko pojedyńczy podpis bez kontrasygnat");
			
			XAdESSignature sig = xadesSigs.get(0);

			return XAdESFormatChecker.getFormats(sig);
		} catch (MarshalException e)
		{
			// Only the exception class name is kept in the error data; the cause itself is not
			// attached.
			throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e)
		{
			throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e)
		{
			throw new UniXAdESException(PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Sprawdza, czy co najmniej jeden podpis zawiera dany format.
	 * NIE MOŻNA UŻYWAĆ TEJ METOD DO "CO NAJWYŻEJ".
	 * 
	 * @param sigStream Strumień wejściowy prowizujący zawartość podpisu.
	 * @param sigId Identyfikator podpisu, który ma być sprawdzany lub <code>null</code>, jeśli wsyzstkie podpisy
	 * @return <code>true</code> tylko gdy format jest obecny, inaczej <code>false</code>
	 */
	public boolean isAtLeast(InputStream sigStream, String sigId) throws PKIException, IOException
	{
		// Succeeds if any one checked signature meets this format. It cannot answer "at most",
		// which needs isAtMost.
		return XAdESFormatChecker.meetsFormat(sigStream, sigId, this);
	}
	
	/**
	 * Sprawdza, czy podpisy mają co najwyżej dany format.
	 * @param sigStream Strumień wejściowy prowizujący zawartość podpisu.
	 * @param sigId Identyfikator podpisu, który ma być sprawdzany lub <code>null</code>, jeśli wsyzstkie podpisy
	 */
	public boolean isAtMost(InputStream sigStream, String sigId) throws PKIException, IOException
	{
		return XAdESFormatChecker.isHighestFormat(sigStream, sigId, this);
	}
	
	static Set<ValidationDataFormat> detectFormats(XAdESSignature sig)
	{
		return XAdESFormatChecker.getFormats(sig);
	}
	
	/**
	 * Sprawdza, czy podany podpis ma co najmniej dany format. 
	 * @param sig Sprawdzany podpis.
	 */
	boolean isAtLeastIn(XAdESSignature sig)
	{
		return XAdESFormatChecker.meetsFormat(sig, this);
	}
	
	/**
	 * Sprawdza, czy podany podpis ma co najwyżej dany format.
	 * @param sig Sprawdzany podpis.
	 */
	boolean isAtMostIn(XAdESSignature sig)
	{
		return XAdESFormatChecker.isHighestFormat(sig, this);
	}
}
