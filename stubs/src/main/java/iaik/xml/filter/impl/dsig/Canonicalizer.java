// Stand-in for the crypto library's node-set canonicalizer (iaik.xml.filter.impl.dsig), on Santuario's C14N of an XPath node set.
package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import org.w3c.dom.Node;

public class Canonicalizer {
    private final Set<Node> nodes = new LinkedHashSet<Node>();
    private final String algorithm;
    private final String inclusiveNamespaces;
    private boolean done;

    public Canonicalizer(Iterator nodes, boolean withComments, boolean exclusive, String inclusiveNamespaces) {
        while (nodes.hasNext()) {
            this.nodes.add((Node) nodes.next());
        }
        this.algorithm = exclusive ? (withComments ? "http://www.w3.org/2001/10/xml-exc-c14n#WithComments" : "http://www.w3.org/2001/10/xml-exc-c14n#")
                : (withComments ? "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments" : "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        this.inclusiveNamespaces = inclusiveNamespaces;
    }

    /** The whole canonical form on the first call, null afterwards. */
    public byte[] processNextNode() {
        if (done) {
            return null;
        }
        done = true;
        try {
            org.apache.xml.security.Init.init();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            org.apache.xml.security.c14n.Canonicalizer c = org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm);
            if (inclusiveNamespaces != null) {
                c.canonicalizeXPathNodeSet(nodes, inclusiveNamespaces, out);
            } else {
                c.canonicalizeXPathNodeSet(nodes, out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Canonicalization failed: " + e.getMessage(), e);
        }
    }
}
