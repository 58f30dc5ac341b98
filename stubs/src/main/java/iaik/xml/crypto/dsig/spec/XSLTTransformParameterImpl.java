// Stand-in for the crypto library's XSLT transform parameter (iaik.xml.crypto.dsig.spec): the stylesheet element.
package iaik.xml.crypto.dsig.spec;

import org.w3c.dom.Node;

public class XSLTTransformParameterImpl {
    private final Node stylesheet;

    public XSLTTransformParameterImpl(Node stylesheet) {
        this.stylesheet = stylesheet;
    }

    public Node getStylesheet() {
        return stylesheet;
    }
}
