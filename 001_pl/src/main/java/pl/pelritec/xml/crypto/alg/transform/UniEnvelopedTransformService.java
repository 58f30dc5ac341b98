/*
 * Replaces the provider's enveloped-signature transform with one that passes nodes through
 * EnhancedEnvelopedFilter. install must run after the XSec provider has been added to Security,
 * because it rebinds the transform URI on that registered instance. From then on, transform turns
 * octet or node-set input into a node iterator and returns the filtered node set.
 */
package pl.pelritec.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.filter.EnhancedEnvelopedFilter;

public class UniEnvelopedTransformService extends
		EnvelopedSignatureTransformService
{

	private static final Logger logger = LoggerFactory
			.getLogger(UniEnvelopedTransformService.class);

	@Override
	public Data transform(Data data, XMLCryptoContext context) throws TransformException
	{

		Iterator it;
		if (data instanceof OctetStreamData) {
			// Octet input is first parsed into nodes by the superclass; any other Data type is
			// rejected with ClassCastException.
			it = super.parse((OctetStreamData) data);
		} else if (data instanceof NodeSetData) {
			it = ((NodeSetData) data).iterator();
		} else {
			throw new ClassCastException(
					"NodeSetData or OctetStreamData type expected");
		}

		// No Id is passed here, just as UniXPathTransformService does for the plain
		// not(ancestor-or-self::ds:Signature) expression.
		EnhancedEnvelopedFilter filter = new EnhancedEnvelopedFilter(it, null);

		return new DOMNodeSetData(filter);
	}

	public static void install() {
		Provider xsecProvider = new XSecProvider();
		String xsecProviderName = xsecProvider.getName();
		Provider provider = Security.getProvider(xsecProviderName);
		if (provider == null) {
			throw new IllegalStateException("Provider " + xsecProviderName + " not installed");
		}
		provider
				.put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature",
						"pl.pelritec.xml.crypto.alg.transform.UniEnvelopedTransformService");
	}
}
