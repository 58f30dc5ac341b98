/*
 * Fixes the caller format to SignFormatEnum.PAdES, so PadesSignBase.process takes its
 * non-timestamp branch and loads the plain cades policy.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.pades;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.sign.base.enums.SignFormatEnum;
import pl.pelritec.socrates.cryptoagent.command.sign.pades.base.PadesSignBase;

public class PadesSign extends PadesSignBase {
    public PadesSign(HandlerMessages handlerMessages) {
        super(handlerMessages, SignFormatEnum.PAdES);
    }
}
