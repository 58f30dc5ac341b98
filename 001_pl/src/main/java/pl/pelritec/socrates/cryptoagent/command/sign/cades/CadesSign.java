/*
 * The plain CAdES handler: it runs the shared CAdES logic with CAdES as the caller format, so it
 * adds no time stamp.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cades;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesSignBase;

public class CadesSign extends CadesSignBase {

    public CadesSign(HandlerMessages handlerMessages) {
        super(handlerMessages, SignFormatEnum.CAdES);
    }

}
