/*
 * Decides which XAdES data-object properties a signature may carry. Signed ones must be
 * DataObjectFormat, CommitmentTypeIndication, AllDataObjectsTimeStamp or
 * IndividualDataObjectsTimeStamp, or subclasses of them, and no unsigned one is accepted. The
 * constructor fills the two sets inherited from SignatureAttrSupport.
 * UniXAdESUtils.checkAttrSupport then passes the runtime classes of a signature's data-object
 * property objects to checkSignedAttr and checkUnsignedAttr, which throw on the first class that
 * no set entry covers.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.SignatureAttrSupport;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
* Implementacja {@link SignatureAttrSupport} obsługi atrybutów danych
* podpisu w formacie XAdES.
*/
public class XAdESDataObjectPropertiesSupport extends
		SignatureAttrSupport<Class<?>> {

	private static final Logger logger = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);
	
	public XAdESDataObjectPropertiesSupport()
	{
		super();
		// The set is filled here once, and in this class it is afterwards only read by the check
		// methods.
		supportedSignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
		addSignedAttributes(supportedSignedAttributes);
		
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());	// brak obsługiwanych atrybutów niepodpisanych
		addUnsignedAttributes(supportedUnsignedAttributes);
	}
	
	@Override
	public void checkSignedAttr(Class<?>... supportedAttrs)
			throws SignatureAttributeSupportException {
		// A checked class passes if some supported class is the same class or a supertype, so a
		// subclass of DataObjectFormat is accepted. The loop stops with an exception at the first
		// class that fails, and an empty argument list passes without error.
		for (Class<?> attr : supportedAttrs)
		{
			boolean supported = false;
			for (Class<?> suppAttr : supportedSignedAttributes)
			{
				if (suppAttr.isAssignableFrom(attr))
				{
					supported = true;
					break;
				}
			}
			if (!supported)
			{
				logger.warn("Sprawdzany atrybut podpisany jest nieobsługiwany (" + attr.toString() + ")");
				throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED,
						attr.toString());
			} else
			{
				if (logger.isDebugEnabled())
					logger.debug("Sprawdzany atrybut podpisany jest obsługiwany (" + attr.toString() + ")");
			}
		}
	}

	@Override
	public void checkUnsignedAttr(Class<?>... supportedAttrs)
			throws SignatureAttributeSupportException {
		// With no supported unsigned classes the inner loop never runs, so any argument throws
		// SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, while an empty array returns normally.
		for (Class<?> attr : supportedAttrs)
		{
			boolean supported = false;
			for (Class<?> suppAttr : supportedUnsignedAttributes)
			{
				if (suppAttr.isAssignableFrom(attr))
				{
					supported = true;
					break;
				}
			}
			if (!supported)
			{
				logger.warn("Sprawdzany atrybut niepodpisany jest nieobsługiwany (" + attr.toString() + ")");
				throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED,
						attr.toString());
			} else
			{
				if (logger.isDebugEnabled())
					logger.debug("Sprawdzany atrybut niepodpisany jest obsługiwany (" + attr.toString() + ")");
			}
		}
	}

	private void addSignedAttributes(Set<Class<?>> set)
	{
		set.addAll(Arrays.asList(
				DataObjectFormat.class,
				CommitmentTypeIndication.class,
				AllDataObjectsTimeStamp.class,
				IndividualDataObjectsTimeStamp.class)
		);
	}
	
	/**
	 * Left empty, so supportedUnsignedAttributes stays empty and checkUnsignedAttr rejects every
	 * class given to it.
	 */
	private void addUnsignedAttributes(Set<Class<?>> set)
	{

	}
}
