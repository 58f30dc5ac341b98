/**
 * Binds this package's types to the VA profile namespace, with namespace-qualified local elements.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:dss:1.0:profiles:VA:schema#", elementFormDefault = XmlNsForm.QUALIFIED)
package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
