// Stand-in for the crypto library's node-set data that turns itself into octets (iaik.xml.crypto.dsig).
package iaik.xml.crypto.dsig;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

public interface NodeSetData2OctetStreamDataExpatiator {
    Data expatiateNodeSetData2OctetstreamData(XMLCryptoContext context, boolean withComments) throws TransformException;
}
