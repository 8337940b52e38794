package ice.pilots.html4;

/**
 * Makes the XSL transformers used for the text/xsl processing
 * instruction and the script transformNode calls. Installed with
 * DOM.setTransformerFactory.
 */
public interface TransformerFactory {

    Transformer createTransformer();
}
