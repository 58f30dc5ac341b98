/*
 * Xerces parser configuration that answers false to any query of the load-external-dtd feature,
 * whatever value was set, and passes every other feature query to the XInclude-aware base.
 */
package pl.pelritec.xml;

import org.apache.xerces.parsers.XIncludeAwareParserConfiguration;
import org.apache.xerces.xni.parser.XMLConfigurationException;

public class UniParserConfiguration extends XIncludeAwareParserConfiguration
{

	@Override
	public boolean getFeature(String featureId)
			throws XMLConfigurationException
	{
		if (featureId.equals("http://apache.org/xml/features/nonvalidating/load-external-dtd"))
			return false;
		else
			return super.getFeature(featureId);
	}

}
