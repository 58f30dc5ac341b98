/*
 * Fixes the caller format to SignFormatEnum.PAdES_T, so PadesSignBase.process requires PAdES_T
 * entries, adds timestamp settings and loads the cades_t policy.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.padest;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.base.PadesSignBase;

public class PadestSign extends PadesSignBase {
    public PadestSign(HandlerMessages handlerMessages) {
        super(handlerMessages, SignFormatEnum.PAdES_T);
    }
}
