/*
 * Overrides how the signing-time element is written into the DOM. The new element is inserted in
 * front of a given sibling, and its text is the stored date rendered in UTC with a trailing Z.
 */
package pl.pelritec.procertum.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.apache.commons.lang.time.DateFormatUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;


public class SigningTimeUTC  extends SigningTimeImpl {

    public SigningTimeUTC(Date date) {
        super(date);
    }
 

    @Override
    protected Element marshalElement(DOMCryptoContext dcc, Node signing,
                                     Node sibling) throws MarshalException {
            Document document = DOMUtils.getOwnerDocument(signing);
            // The prefix is the one the context maps to this property's namespace, falling back to
            // the context's default prefix.
            String qName = getQualifiedName(
                dcc.getNamespacePrefix(getNamespace(),
                dcc.getDefaultNamespacePrefix()));
            // With a null sibling, standard DOM insertBefore appends the element as the last child
            // of signing.
            Element element =
                (Element) signing.insertBefore(
                document.createElementNS(getNamespace(), qName), sibling);
    
            writeUtcTime(element, getDate());
    
            return element;
        }


    private void writeUtcTime(Element signingTime, Date date) {

        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
    	
        // The commons-lang ISO pattern has no zone field, so the zone is forced to UTC here and
        // the Z is appended by hand; for example, 12:00 local time at UTC+2 is written as
        // T10:00:00Z.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_FORMAT.getPattern());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));        
        sb.append(dateFormat.format(cal.getTime())).append("Z");
    	
        DOMUtils.addTextToElement(signingTime, sb.toString());
    }
}
