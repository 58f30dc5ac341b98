package org.solsavan.uri._02231.v2_;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the trust-list namespace as seen from the XKMS client; the client binds no element
 * of it, the service information arrives as extension content.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

}
