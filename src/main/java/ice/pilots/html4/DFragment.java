/*
 * Provides the DOM document-fragment node: a DNode created with name id 0 that reports the fixed
 * name "#document-fragment" and the DOCUMENT_FRAGMENT_NODE type.
 */
package ice.pilots.html4;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Document fragment: a parentless holder of nodes.
 */
class DFragment extends DNode implements DocumentFragment {

    DFragment(DDocument doc) {
        super(doc, 0);
    }

    public String getNodeName() {
        return "#document-fragment";
    }

    public short getNodeType() {
        return Node.DOCUMENT_FRAGMENT_NODE;
    }
}
