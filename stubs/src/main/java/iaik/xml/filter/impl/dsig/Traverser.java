// Stand-in for the crypto library's DOM node-set traverser (iaik.xml.filter.impl.dsig): the nodes of a subtree in document order, optionally with comments and attributes.
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Traverser implements Iterator {
    private final Iterator<Node> it;

    public Traverser(Node root, boolean withComments, boolean withAttributes) {
        List<Node> nodes = new ArrayList<Node>();
        collect(root, withComments, withAttributes, nodes);
        it = nodes.iterator();
    }

    private static void collect(Node n, boolean comments, boolean attributes, List<Node> out) {
        if (n.getNodeType() == Node.COMMENT_NODE && !comments) {
            return;
        }
        out.add(n);
        NamedNodeMap attrs = n.getAttributes();
        if (attributes && attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                out.add(attrs.item(i));
            }
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            collect(c, comments, attributes, out);
        }
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }
}
