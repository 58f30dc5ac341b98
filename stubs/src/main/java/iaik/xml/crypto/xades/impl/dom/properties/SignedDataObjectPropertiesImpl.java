// Stand-in for the crypto library's XAdES SignedDataObjectProperties element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignedDataObjectPropertiesImpl extends ContainerImpl implements SignedDataObjectProperties {
    public SignedDataObjectPropertiesImpl(List dataObjectFormats, List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id) {
        super(id, dataObjectFormats, commitmentTypeIndications, allDataObjectsTimeStamps, individualDataObjectsTimeStamps);
    }

    public SignedDataObjectPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignedDataObjectProperties";
    }

    public List getDataObjectFormats() {
        return of(DataObjectFormat.class);
    }

    public List getCommitmentTypeIndications() {
        return of(CommitmentTypeIndication.class);
    }

    public List getAllDataObjectsTimeStamps() {
        return of(AllDataObjectsTimeStamp.class);
    }

    public List getIndividualDataObjectsTimeStamps() {
        return of(IndividualDataObjectsTimeStamp.class);
    }
}
