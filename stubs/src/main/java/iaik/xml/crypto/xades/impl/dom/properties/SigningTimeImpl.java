// Stand-in for the crypto library's XAdES SigningTime element (iaik.xml.crypto.xades.impl.dom.properties): xsd:dateTime in UTC.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.util.Date;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.datatype.DatatypeFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SigningTimeImpl extends XadesDOMStructure implements SigningTime {
    protected Date date_;

    public SigningTimeImpl(Date date) {
        date_ = date;
    }

    public SigningTimeImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        try {
            date_ = DatatypeFactory.newInstance().newXMLGregorianCalendar(node.getTextContent().trim()).toGregorianCalendar().getTime();
        } catch (Exception e) {
            throw new MarshalException("Invalid SigningTime: " + e.getMessage(), e);
        }
    }

    public Date getDate() {
        return date_;
    }

    public String getLocalName() {
        return "SigningTime";
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        element.appendChild(element.getOwnerDocument().createTextNode(formatTime(date_)));
    }
}
