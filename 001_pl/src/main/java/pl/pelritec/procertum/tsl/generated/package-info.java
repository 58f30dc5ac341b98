/**
 * Elementy listy TSL są kwalifikowane przestrzenią nazw listy zaufania.
 */
@XmlSchema(namespace = "http://uri.solsavan.org/02231/v2#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
