/*
 * Fixes the caller format to SignFormatEnum.CAdES_T and passes the handler messages on, so every
 * signing step comes from CadesSignBase.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.cadest;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.cades.base.CadesSignBase;

public class CadestSign extends CadesSignBase {
    public CadestSign(HandlerMessages handlerMessages) {
        super(handlerMessages, SignFormatEnum.CAdES_T);
    }
}
