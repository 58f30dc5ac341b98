/*
 * Holds a qualified-certificate statement made of a currency code, an amount and an exponent, and
 * converts it to and from an ASN.1 SEQUENCE of a PrintableString and two INTEGERs in that order.
 * The setters and the full constructor check their inputs, while decode fills the fields from
 * whatever it finds at positions 0 to 2. Creating an instance through either constructor registers
 * this class with QCStatement under statementID.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

import java.math.BigInteger;

public class TransactionLimitQCStatement extends QCStatementInfo
{
	/**
	 * Fixed identifier returned by getStatementID and passed to QCStatement.register as the key
	 * for this class.
	 */
	public static final ObjectID statementID;
	static{statementID=new ObjectID("0.4.0.1862.1.2", "TransactionLimitQCStatement");}
	
	public final static String CURRENCY_CODE_PLN = "PLN";
	/**
	 * Until set or decoded, the statement holds zero PLN with exponent zero.
	 */
	private String iso4217CurrencyCodeAlphabetic=CURRENCY_CODE_PLN;
	private BigInteger amount=new BigInteger("0");
	private BigInteger exponent=new BigInteger("0");

	public TransactionLimitQCStatement()
	{
		super();

		// Runs on every construction, including through this() in the full constructor, so
		// registration happens again for each new instance.
		QCStatement.register(statementID, TransactionLimitQCStatement.class);
	}

	public TransactionLimitQCStatement(String currencyCodeAlphabetic,
			BigInteger newAmount,
			BigInteger newExponent) 
	{
	    this();
		
	    if ((currencyCodeAlphabetic == null)||(currencyCodeAlphabetic.length()!=3))
		{
		    throw new IllegalArgumentException("invalid currencyCodeAlphabetic");
		}

	    // compareTo gives -1 only for negatives, so -5 is rejected while 0 passes; the exponent is
	    // checked only for null and may be negative.
	    if ((newAmount == null)||(newAmount.compareTo(BigInteger.ZERO)==-1))
		{
		    throw new IllegalArgumentException("invalid amount");
		}
	    
	    if (newExponent == null)
		{
		    throw new IllegalArgumentException("invalid exponent");
		}

	    iso4217CurrencyCodeAlphabetic = currencyCodeAlphabetic;
	    amount = newAmount;
		exponent = newExponent;
	}

	@Override public ObjectID getStatementID()
	{
		return statementID;
	}
	
	@Override public void decode(ASN1Object obj) throws CodingException
	{
		if (obj.getComponentAt(0) instanceof PrintableString)
		{
			iso4217CurrencyCodeAlphabetic = (String) ((PrintableString)obj.getComponentAt(0)).getValue();
		}
		else
		{
			StringBuffer sb = new StringBuffer("B??d dekodowania sktuktury MonetaryValue");
			sb.append(" Brak pola currency w spodziewanym miejscu.");
			throw new CodingException(sb.toString());
		}

		// The catch below also takes the CodingExceptions thrown inside this block, so a missing
		// amount or exponent ends up with the generic message rather than the specific one.
		try
		{
			if (obj.getComponentAt(1) instanceof INTEGER)
			{
				amount = (BigInteger) ((INTEGER)obj.getComponentAt(1)).getValue();
			}
			else
			{
				StringBuffer sb = new StringBuffer("B??d dekodowania sktuktury MonetaryValue.");
				sb.append(" Brak pola amount w spodziewanym miejscu.");
				throw new CodingException(sb.toString());
			}

			if (obj.getComponentAt(2) instanceof INTEGER)
			{
				exponent = (BigInteger) ((INTEGER)obj.getComponentAt(2)).getValue();
			}
			else
			{
				StringBuffer sb = new StringBuffer("B??d dekodowania sktuktury MonetaryValue.");
				sb.append(" Brak pola exponent w spodziewanym miejscu.");
				throw new CodingException(sb.toString());
			}
		}
		catch (Exception ex)
		{
			throw new CodingException("B??d parsowanie struktury MonetaryValue.");
		}
	}

	@Override public ASN1Object toASN1Object()
	{
		// Component order must match what decode reads: for "PLN", 5000 and 0 this yields SEQUENCE
		// { "PLN", 5000, 0 }.
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent((new PrintableString(iso4217CurrencyCodeAlphabetic)));
		seq.addComponent((new INTEGER(amount)));
		seq.addComponent((new INTEGER(exponent)));
		
		return seq;
	}

	public void setCurrencyCode(String currencyCodeAlphabetic)
	{
		// Only the length is checked, so any three characters are accepted.
		if ((currencyCodeAlphabetic == null)||(currencyCodeAlphabetic.length()!=3))
		{
		     throw new IllegalArgumentException("invalid currencyCodeAlphabetic");
		}

		iso4217CurrencyCodeAlphabetic = currencyCodeAlphabetic;
	}

	public String getCurrencyCode()
	{
		return iso4217CurrencyCodeAlphabetic;
	}
	
	public void setAmount(BigInteger newAmount)
	{
		if ((newAmount == null)||(newAmount.compareTo(BigInteger.ZERO)==-1))
		{
		    throw new IllegalArgumentException("invalid amount");
		}

		amount = newAmount;
	}

	public BigInteger getAmount()
	{
		return amount;
	}

	public void setExponent(BigInteger newExponent)
	{
		if (newExponent == null)
		{
			throw new IllegalArgumentException("invalid exponent");
		}

		exponent = newExponent;
	}

	public BigInteger getExponent()
	{
		return exponent;
	}

	@Override public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Each field goes on its own line, and the output starts with a line break before the
		// first field.
		sb.append("\ncurrencyCode: ");
		sb.append(iso4217CurrencyCodeAlphabetic);
		sb.append("\namount: ");
		sb.append(amount.toString());
		sb.append("\nexponent: ");
		sb.append(exponent.toString());
		return sb.toString();
	}
}
