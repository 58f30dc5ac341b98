/*
 * Overrides the XPath transform so that two enveloped-signature style expressions are handled by
 * EnhancedEnvelopedFilter instead of by XPath evaluation. transform reads the expression from the
 * parameter spec and lets parseTransformParams classify it. Matching expressions take the filter
 * path, and all others go to the superclass unchanged. install rebinds the XPath transform URI to
 * this class and needs the XSec provider to be registered already.
 */
package pl.pelritec.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.XPathTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.xml.filter.EnhancedEnvelopedFilter;

public class UniXPathTransformService extends XPathTransformService
{

    private static final Logger logger = LoggerFactory
	    .getLogger(UniXPathTransformService.class);

    public static final String ENHANCED_ENVELOPED_TRANSFORM_1 = "not(ancestor-or-self::ds:Signature)";
    /**
     * Captures the Id value between single quotes; the lazy group stops at the first quote that is
     * followed by "])".
     */
    public static final String ENHANCED_ENVELOPED_TRANSFORM_2_REGEX = "not\\(ancestor-or-self::ds:Signature\\[@Id=\\'(.*?)\\'\\]\\)";

    @Override
    public Data transform(Data data, XMLCryptoContext context)
	    throws TransformException
    {

	// The cast throws ClassCastException if the service was initialised with another parameter
	// type.
	EnhancedTransformParams transformParams = parseTransformParams(((XPathFilterParameterSpec) getParameterSpec())
		.getXPath());

	if (transformParams != null) {
	    logger.debug("Enhanced enveloped transform detected. XPath: {}, Id: {}",transformParams.getXPath2(),transformParams.getElementId());

	    Iterator it;
	    if (data instanceof OctetStreamData) {
		it = super.parse((OctetStreamData) data);
	    } else if (data instanceof NodeSetData) {
		it = ((NodeSetData) data).iterator();
	    } else {
		throw new ClassCastException(
			"NodeSetData or OctetStreamData type expected");
	    }

	    EnhancedEnvelopedFilter filter = new EnhancedEnvelopedFilter(it,
		    transformParams.getElementId());

	    return new DOMNodeSetData(filter);

	} else {
	    // The context is used only on this path; the filter path above ignores it.
	    return super.transform(data, context);
	}

    }

    private EnhancedTransformParams parseTransformParams(String xpath)
    {

	String id = null;

	if (ENHANCED_ENVELOPED_TRANSFORM_1.equals(xpath)) {
	    return new EnhancedTransformParams(xpath, null);
	} else {
	    Pattern p = Pattern.compile(ENHANCED_ENVELOPED_TRANSFORM_2_REGEX,
		    Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(xpath);

	    if (m.find()) {
		id = m.group(1);
	    }

	    if (id != null) {
		return new EnhancedTransformParams(xpath, id);
	    }

	}

	return null;
    }

    public static void install()
    {
	Provider xsecProvider = new XSecProvider();
	String xsecProviderName = xsecProvider.getName();
	Provider provider = Security.getProvider(xsecProviderName);
	if (provider == null) {
	    throw new IllegalStateException("Provider " + xsecProviderName
		    + " not installed");
	}
	provider
		.put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116",
			"pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService");
    }

    private static class EnhancedTransformParams
    {

	private String elementId = null;
	private String xPath = null;

	public EnhancedTransformParams(String xpath, String elementId)
	{
	    this.elementId = elementId;
	    this.xPath = xpath;
	}

	/**
	 * Returns the whole expression, which is used here only for logging.
	 */
	public String getXPath2()
	{
	    return this.xPath;
	}

	public String getElementId()
	{
	    return this.elementId;
	}

    }
}
