/*
 * Fixes the shared XAdES signing base to the XAdES-C format. The class adds nothing beyond its
 * constructor, so all signing work comes from XadesSignBase.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.xadesc;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.xades.base.XadesSignBase;

/**
 * Implements XAdES-C signature producing
 * 
 */
public class XadescSign extends XadesSignBase {

    /**
     * @param handlerMessages the messages handler
     */
    public XadescSign(final HandlerMessages handlerMessages) {
        // The format passed here is the only thing that separates this class from the other XAdES
        // variants.
        super(handlerMessages, SignFormatEnum.XAdES_C);
    }

    
}
