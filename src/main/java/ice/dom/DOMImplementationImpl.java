package ice.dom;

import ice.pilots.html4.DOM;

/**
 * The DOM implementation installed by the dom2 module: the engine's own
 * DOM Level 2 implementation, made the shared instance before any other.
 */
public class DOMImplementationImpl extends DOM {

    public DOMImplementationImpl() {
    }
}
