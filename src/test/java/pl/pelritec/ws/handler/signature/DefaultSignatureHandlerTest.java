/*
 * Builds an unsigned SOAP message whose body holds an XKMS ValidateResult reporting Success. It
 * marks the message inbound through a minimal SOAPMessageContext.
 * DefaultSignatureHandler.handleMessage must reject it with a SOAPFaultException, so a positive
 * result without a signature is never accepted.
 */
package pl.pelritec.ws.handler.signature;

import java.util.HashMap;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.Test;

/** An inbound message reaches the handler, which must verify its signature before it is accepted. */
public class DefaultSignatureHandlerTest {

    @Test(expected = SOAPFaultException.class)
    public void refusesUnsignedInboundMessage() throws Exception {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        // The Success result gives the handler a positive answer it could accept if it skipped the
        // signature check; nothing is added to the header, so no signature can be found.
        message.getSOAPBody().addChildElement("ValidateResult", "xkms", "http://www.w3.org/2002/03/xkms#")
                .setAttribute("ResultMajor", "http://www.w3.org/2002/03/xkms#Success");
        Context context = new Context(message);
        // FALSE for MESSAGE_OUTBOUND_PROPERTY marks the message as received, the direction in
        // which the handler has to verify.
        context.put(MessageContext.MESSAGE_OUTBOUND_PROPERTY, Boolean.FALSE);

        new DefaultSignatureHandler().handleMessage(context);
    }

    @SuppressWarnings("serial")
    private static class Context extends HashMap<String, Object> implements SOAPMessageContext {
        private SOAPMessage message;

        Context(SOAPMessage message) {
            this.message = message;
        }

        public SOAPMessage getMessage() {
            return message;
        }

        public void setMessage(SOAPMessage message) {
            this.message = message;
        }

        public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) {
            return new Object[0];
        }

        public Set<String> getRoles() {
            return null;
        }

        public void setScope(String name, Scope scope) {
        }

        public Scope getScope(String name) {
            return Scope.HANDLER;
        }
    }
}
