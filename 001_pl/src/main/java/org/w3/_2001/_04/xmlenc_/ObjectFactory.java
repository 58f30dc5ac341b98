package org.w3._2001._04.xmlenc_;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the XML encryption namespace; encrypted data (an XKMS private key) is kept as DOM,
 * so no element is bound here.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

}
