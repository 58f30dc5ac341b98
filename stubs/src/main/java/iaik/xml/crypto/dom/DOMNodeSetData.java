// Stand-in for the crypto library's node-set data (iaik.xml.crypto.dom): a JSR 105 NodeSetData over a node iterator.
package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.crypto.NodeSetData;

public class DOMNodeSetData implements NodeSetData {
    private final List nodes = new ArrayList();

    public DOMNodeSetData(Iterator nodes) {
        while (nodes.hasNext()) {
            this.nodes.add(nodes.next());
        }
    }

    public Iterator iterator() {
        return nodes.iterator();
    }
}
