package ice.pilots.html4;

import ice.util.ICEException;

import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Applies an XSL style sheet to a node.
 */
public interface Transformer {

    /**
     * Writes the result of the transformation as text.
     */
    void transform(Node source, Document xsl, Writer out) throws ICEException;

    /**
     * Builds the result of the transformation in the given document.
     */
    void transform(Node source, Document xsl, Document result) throws ICEException;
}
