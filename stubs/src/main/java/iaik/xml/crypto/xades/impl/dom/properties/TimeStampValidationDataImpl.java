// Stand-in for the crypto library's XAdES TimeStampValidationData element (iaik.xml.crypto.xades.impl.dom.properties): validation data of the time stamp just before it.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class TimeStampValidationDataImpl extends ContainerImpl implements TimeStampValidationData {
    public TimeStampValidationDataImpl(CertificateValuesImpl certificateValues, RevocationValuesImpl revocationValues, String id) {
        super(id, certificateValues, revocationValues);
    }

    public TimeStampValidationDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "TimeStampValidationData";
    }

    /** The time stamp this data belongs to: the structure before it, when that is a time stamp (the library's package-private a). */
    XAdESTimeStamp getTimeStamp(DOMStructure previous) {
        return previous instanceof XAdESTimeStamp ? (XAdESTimeStamp) previous : null;
    }

    /** Prepares the data for appending; nothing is needed beyond the children given (the library's package-private a). */
    void prepareAppend(DOMCryptoContext context) {
    }
}
