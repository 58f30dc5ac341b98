/**
 * Binds this package's classes to the XKMS namespace, with element names namespace-qualified.
 */
@XmlSchema(namespace = "http://www.w3.org/2002/03/xkms#", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
