/*
 * Empty JAXB registry for this package, with no factory methods.
 */
package org.elbera.xmlschema.common;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

}
