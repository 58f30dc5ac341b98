package pl.pelritec.socrates.cryptoagent.command.sign.xades;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.base.XadesSignBase;

/**
 * Implements XAdES signature producing
 * 
 */
public class XadesSign extends XadesSignBase {

    /**
     * Public constructor to create an object
     * 
     * @param handlerMessages the messages handler
     */
    public XadesSign(final HandlerMessages handlerMessages) {
        // The only thing this class sets is the format passed to the base class; everything that
        // produces the signature comes from XadesSignBase.
        super(handlerMessages, SignFormatEnum.XAdES);
    }

    
}
