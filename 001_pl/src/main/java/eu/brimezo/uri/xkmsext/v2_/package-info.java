/**
 * Places this package's JAXB types in the xkmsExt v2 namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://uri.brimezo.eu/xkmsExt/v2#", elementFormDefault = XmlNsForm.QUALIFIED)
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
