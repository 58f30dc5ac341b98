/*
 * Wraps the certificate selection request and reads its one optional switch, readPublicKeys, on
 * top of the basic parameters.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

public class CertificateSelectionParams extends BasicParams {

    private static final String PARAM_READ_PUBLIC_KEYS = "readPublicKeys";

    public CertificateSelectionParams(JsonObject requestObject, HandlerMessages handlerMessages) {
        super(requestObject, handlerMessages);
    }

    public Boolean getReadPublicKeys() {
        // If the parameter is absent, the default of false means no public keys are read.
        return getParameters().getBoolean(PARAM_READ_PUBLIC_KEYS, false);
    }
}
