/*
 * Lists the XAdES signature properties a signature may carry and rejects any other. Signed
 * properties must be SigningTime, SigningCertificate, SignatureProductionPlace or SignerRole, or
 * their subclasses. Unsigned ones may be counter-signatures, time stamps, certificate and
 * revocation references and values, or archive time stamps. The constructor fills the two
 * inherited sets. UniXAdESUtils.checkAttrSupport passes the runtime classes of a signature's
 * property objects, minus an implied SignaturePolicyIdentifier, to checkSignedAttr and
 * checkUnsignedAttr.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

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
* Implementacja {@link SignatureAttrSupport} obsługi atrybutów podpisu XAdES.
*/
public class XAdESSignaturePropertiesSupport extends
		SignatureAttrSupport<Class<?>> {

	private static final Logger logger = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);
	
	public XAdESSignaturePropertiesSupport()
	{
		super();
		// The sets must be assigned before the add helpers run, since those helpers write into the
		// set passed to them.
		supportedSignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
		addSignedAttributes(supportedSignedAttributes);
		
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
		addUnsignedAttributes(supportedUnsignedAttributes);
	}
	
	@Override
	public void checkSignedAttr(Class<?>... supportedAttrs)
			throws SignatureAttributeSupportException {
		// Matching uses isAssignableFrom, so a class passes when it equals or extends a listed
		// class. The first unmatched class ends the check with
		// SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED carrying its name, and an empty argument returns
		// normally.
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
		// Classes are checked in array order, so the exception names only the first unmatched
		// class, not every unsupported one.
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
					logger.debug ("Sprawdzany atrybut niepodpisany jest obsługiwany (" + attr.toString() + ")");
			}
		}
	}

	private static void addUnsignedAttributes(Set<Class<?>> set)
	{
		// CounterSignature is listed here, so a signature with counter-signatures passes the
		// unsigned check.
		set.addAll(Arrays.asList(
				CounterSignature.class,
				SignatureTimeStamp.class,
				CompleteRevocationRefs.class,
				CompleteCertificateRefs.class,
				SigAndRefsTimeStamp.class,
				RefsOnlyTimeStamp.class,
				CertificateValues.class,
				RevocationValues.class,
				ArchiveTimeStamp.class));
	}
	
	private static void addSignedAttributes(Set<Class<?>> set)
	{
		// SignaturePolicyIdentifier is not in this list. checkAttrSupport removes an implied one
		// before calling checkSignedAttr, while a non-implied one reaches the check as its own
		// class.
		set.addAll(Arrays.asList(
				SigningTime.class,
				SigningCertificate.class,
				SignatureProductionPlace.class,
				SignerRole.class)
		);
	}
	
}
