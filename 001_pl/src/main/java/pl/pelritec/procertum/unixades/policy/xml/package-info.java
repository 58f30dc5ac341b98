/**
 * Polityka podpisu XML (przestrzeń nazw polityk podpisu); identyfikatory w przestrzeni XAdES.
 */
@XmlSchema(namespace = "http://uri.solsavan.org/2038/v1.1.1#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
