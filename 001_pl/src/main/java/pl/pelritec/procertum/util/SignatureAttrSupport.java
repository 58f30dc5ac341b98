package pl.pelritec.procertum.util;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;

/**
 * Klasa zarządzająca obsługiwanymi atrybutami podpisu
 *
 * @param <T> typ listy obsługiwanych atrybutów 
 */
public abstract class SignatureAttrSupport<T> {
    
    private static final Logger logger = LoggerFactory.getLogger(SignatureAttrSupport.class);
    
    /** lista obsługiwanych atrybutów podpisanych */
    protected Set<T> supportedSignedAttributes;
    
    /** lista obsługiwanych atrybutów niepodpisanych */
    protected Set<T> supportedUnsignedAttributes;

    /**
     * Sprawdza czy atrybuty podpisane są obsługiwane przez generator
     *
     * @param attributes sprawdzane atrybuty
     * @throws SignatureAttributeSupportException - gdy któryś z tych atrybutów nie jest obsługiwany
     */
    public void checkSignedAttr(T... attributes) throws SignatureAttributeSupportException {
        // Null sets are never defaulted here, so subclasses must fill both sets before any check
        // runs; a null set throws NullPointerException on the first attribute. An empty or absent
        // argument list passes without a lookup.
        for (Object attr : attributes) {
            // The loop stops at the first unsupported attribute, so later attributes in the same
            // call are neither logged nor checked. A null element throws NullPointerException at
            // toString when it is missing from the set.
            if (!supportedSignedAttributes.contains(attr)) {
                logger.warn("Sprawdzany atrybut podpisany jest nieobs\u0142ugiwany (" + attr.toString() + ")");
                throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED, attr.toString());
            }
            
            if (logger.isDebugEnabled()) logger.debug("Sprawdzany atrybut podpisany jest obs\u0142ugiwany (" + attr.toString() + ")");
        }
    }

    /**
     * Sprawdza czy atrybuty niepodpisane są obsługiwane przez generator
     * 
     * @param attributes sprawdzane atrybuty
     * @throws SignatureAttributeSupportException - gdy któryś z tych atrybutów nie jest obsługiwany
     */
    public void checkUnsignedAttr(T... attributes)  throws SignatureAttributeSupportException {
        // Mirrors checkSignedAttr against the unsigned set. It fails on the first unsupported
        // attribute and lets an empty argument list pass.
        for (Object attr : attributes) {
            if (!supportedUnsignedAttributes.contains(attr)) {
                logger.warn("Sprawdzany atrybut niepodpisany jest nieobs\u0142ugiwany (" + attr.toString() + ")");
                throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, attr.toString());
            }
            
            if (logger.isDebugEnabled()) logger.debug("Sprawdzany atrybut niepodpisany jest obs\u0142ugiwany (" + attr.toString() + ")");
        }
    }
}
