/*
 * Carries an error report made of a required status info, an optional numeric error code and
 * optional free-text details. It converts them to and from an ASN.1 SEQUENCE, keeping that order.
 * Because both optional parts may be missing, decode tells them apart by their ASN.1 type instead
 * of by a fixed position.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

/**
 * ErrorMsgContent ::= SEQUENCE {
 *						pKIStatusInfo          PKIStatusInfo,
 *						errorCode              INTEGER           OPTIONAL,
 *						-- implementation-specific error codes
 *						errorDetails           PKIFreeText       OPTIONAL } 
 *						-- implementation-specific error details
 *
 */
public class ErrorMsgContent implements ASN1Type
{

	private PKIStatusInfo pKIStatusInfo;
	private INTEGER errorCode;
	private PKIFreeText errorDetails;


	public ErrorMsgContent()
	{
	}


	public ErrorMsgContent(PKIStatusInfo pKIStatusInfo)
	{
		this.pKIStatusInfo = pKIStatusInfo;
	}


	public ErrorMsgContent(ASN1Object errorMsgContent) throws CodingException
	{
		decode(errorMsgContent);
	}


	public void setErrorCode(INTEGER errorCode)
	{
		this.errorCode = errorCode;
	}


	public void setErrorDetails(PKIFreeText errorDetails)
	{
		this.errorDetails = errorDetails;
	}


	public PKIStatusInfo getPKIStatusInfo()
	{
		return pKIStatusInfo;
	}


	public INTEGER getErrorCode()
	{
		return errorCode;
	}


	public PKIFreeText getErrorDetails()
	{
		return errorDetails;
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE sequence = new SEQUENCE();
		// required
		sequence.addComponent(pKIStatusInfo.toASN1Object());
		// optional
		if (errorCode != null)
		{
			sequence.addComponent(errorCode);
		}
		// optional
		if (errorDetails != null)
		{
			sequence.addComponent(errorDetails.toASN1Object());
		}
		return sequence;
	}


	@Override
	public void decode(ASN1Object errorMsgContent) throws CodingException
	{
		// Cursor over the optional components: it advances past position 1 only when an error code
		// was consumed there.
		int index = 1;
		int size = errorMsgContent.countComponents();
		/**
		 * index#0 - pKIStatusInfo
		 */
		pKIStatusInfo = new PKIStatusInfo(errorMsgContent.getComponentAt(0));
		/**
		 * index#1 - errorCode
		 */
		if (index < size)
		{
			// Example: for [statusInfo, SEQUENCE] the element at position 1 is not an INTEGER, so
			// errorCode stays null and index stays 1. The details are then read from that same
			// position.
			if (errorMsgContent.getComponentAt(index) instanceof INTEGER)
			{
				errorCode = (INTEGER) errorMsgContent.getComponentAt(index);
				index++;
			}
		}
		/**
		 * index#2 - errorDetails
		 */
		if (index < size)
		{
			// A component at this position of any other type is skipped without an error, and
			// components after it are never examined.
			if (errorMsgContent.getComponentAt(index) instanceof SEQUENCE)
			{
				errorDetails = new PKIFreeText(errorMsgContent.getComponentAt(index));
			}
		}

	}


	@Override
	public String toString()
	{
		StringBuffer sbPKIStatusInfo = new StringBuffer("\npKIStatusInfo: ");
		sbPKIStatusInfo.append(getPKIStatusInfo().toString());
		StringBuffer sbErrorCode = new StringBuffer("\nerrorCode: ");
		if (errorCode != null)
		{
			// Prints the numeric value of the error code; statusInfo, read above, must be
			// non-null.
			sbErrorCode.append(getErrorCode().getValue().toString());
		}
		StringBuffer sbErrorDetails = new StringBuffer("\nerrorDetails: ");
		if (errorDetails != null)
		{
			sbErrorDetails.append(getErrorDetails().toString());
		}
		String string = sbPKIStatusInfo.toString() + sbErrorCode.toString() + sbErrorDetails.toString();
		return string;
	}
}
