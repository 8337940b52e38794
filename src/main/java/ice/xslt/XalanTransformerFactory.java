/*
 * Runs XSLT for the engine's Transformer interface through the JDK's javax.xml.transform. Both the
 * source node and the style sheet document are first written out as XML text by serialize and then
 * parsed again as StreamSources, so the JDK processor never works on the engine's DOM directly.
 * Results go one of two ways: to a Writer as text, or as SAX events into TreeBuilder, which builds
 * them into a caller-supplied document using that document's own factory methods. Any exception
 * from setup or from the transform comes out as an ICEException for a failed XSLT transform, with
 * the original exception as its cause.
 */
package ice.xslt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.Transformer;
import ice.pilots.html4.TransformerFactory;
import ice.util.ICEException;

import java.io.StringReader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XSLT for the engine, done by the JDK's javax.xml.transform. Installed
 * by the xalan module. The source and the style sheet are handed over as
 * XML text; a result document is built through its DOM methods.
 */
public class XalanTransformerFactory implements TransformerFactory {

    public XalanTransformerFactory() {
    }

    /**
     * XsltTransformer has no fields, so each transformer returned here is independent of every
     * other.
     */
    public Transformer createTransformer() {
        return new XsltTransformer();
    }

    /**
     * Writes a node and its subtree as XML text.
     */
    static void serialize(Node node, StringBuffer buf) {
        // Node types not listed below, such as comments, processing instructions and doctypes,
        // write nothing, so they are missing from the text the processor parses.
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
            // A document or fragment writes only its children, with no XML declaration or wrapper
            // element; a fragment with several top-level elements gives text with more than one
            // root.
            case Node.DOCUMENT_FRAGMENT_NODE:
                for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                    serialize(c, buf);
                }
                break;
            case Node.ELEMENT_NODE: {
                String name = node.getNodeName();
                buf.append('<').append(name);
                NamedNodeMap attrs = node.getAttributes();
                // Each attribute value is escaped with DElement.appendEscaped and put in double
                // quotes; the attribute name is written as getNodeName reports it.
                if (attrs != null) {
                    for (int i = 0; i < attrs.getLength(); i++) {
                        Node a = attrs.item(i);
                        buf.append(' ').append(a.getNodeName()).append("=\"");
                        DElement.appendEscaped(a.getNodeValue(), buf);
                        buf.append('"');
                    }
                }
                // An element without children is written in empty-tag form, e.g. <br/>; otherwise
                // it gets an open tag, its children in order, and a matching close tag.
                if (node.getFirstChild() == null) {
                    buf.append("/>");
                } else {
                    buf.append('>');
                    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                        serialize(c, buf);
                    }
                    buf.append("</").append(name).append('>');
                }
                break;
            }
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                // CDATA sections are written as escaped plain text rather than as CDATA, which
                // gives the parser the same character data.
                DElement.appendEscaped(node.getNodeValue(), buf);
                break;
        }
    }

    /**
     * The node is serialized to a string and wrapped in a StreamSource, so the processor parses a
     * copy and later changes to the node do not reach it.
     */
    private static Source toSource(Node node) {
        StringBuffer buf = new StringBuffer();
        serialize(node, buf);
        return new StreamSource(new StringReader(buf.toString()));
    }

    /**
     * Every failure becomes the same browser-module, render-phase ICEException; initCause keeps
     * the underlying exception for the stack trace.
     */
    private static ICEException failure(Exception cause) {
        ICEException e = new ICEException(ICEException.MOD_BROWSER, ICEException.PHASE_RENDER,
                                          ICEException.PROBLEM_XSLT_TRANSFORM_FAILED);
        e.initCause(cause);
        return e;
    }

    static class XsltTransformer implements Transformer {

        /**
         * A new JDK factory is made on each call, so no settings are shared between transforms;
         * the style sheet is compiled every time before the source is transformed into the given
         * result.
         */
        private void run(Node source, Document xsl, Result result) throws ICEException {
            try {
                javax.xml.transform.TransformerFactory factory =
                    javax.xml.transform.TransformerFactory.newInstance();
                // Set on the factory before newTransformer, because the style sheet is compiled
                // with the settings the factory holds at that moment.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // Secure processing shuts out Java extension functions; imported style sheets are
                // still read.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "all");
                javax.xml.transform.Transformer t = factory.newTransformer(toSource(xsl));
                t.transform(toSource(source), result);
            } catch (Exception e) {
                throw failure(e);
            }
        }

        public void transform(Node source, Document xsl, Writer out) throws ICEException {
            // Text output: the processor writes the result directly to the caller's Writer, which
            // this code does not close.
            run(source, xsl, new StreamResult(out));
        }

        public void transform(Node source, Document xsl, Document result) throws ICEException {
            // Tree output: SAX events from the processor drive a TreeBuilder that appends the
            // result under the given document.
            run(source, xsl, new SAXResult(new TreeBuilder(result)));
        }
    }

    /**
     * Builds the transformation result in a document. Elements the
     * document cannot create are left out, their content kept.
     */
    static class TreeBuilder extends DefaultHandler {

        private final Document doc;
        /**
         * The node that new children go into. It starts as the document itself, moves down to each
         * element built, and moves back up when that element ends.
         */
        private Node current;
        /** the element made for each open element, null where left out */
        private final java.util.Stack open = new java.util.Stack();

        TreeBuilder(Document doc) {
            this.doc = doc;
            this.current = doc;
        }

        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            // The local name is used when the parser supplies one, otherwise the qualified name.
            // Elements are made with createElement, so namespace URIs are not kept.
            String name = (localName != null && localName.length() > 0) ? localName : qName;
            // A document holds one root element. Once it has one, an element started at document
            // level gets no node, and current stays the document. Its child elements then meet the
            // same test, and its text is dropped by characters, so nothing of that subtree is
            // built.
            Element e = (current == doc && doc.getDocumentElement() != null) ? null : doc.createElement(name);
            if (e != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    e.setAttribute(attrs.getQName(i), attrs.getValue(i));
                }
                current.appendChild(e);
                current = e;
            }
            // Null is pushed for a skipped element, so each endElement pops exactly one entry and
            // can tell whether current has to move back up.
            open.push(e);
        }

        public void endElement(String uri, String localName, String qName) {
            // Only a built element moved current down, so only its end moves current to its
            // parent; the end of a skipped element leaves current unchanged.
            if (open.pop() != null) {
                current = current.getParentNode();
            }
        }

        public void characters(char[] ch, int start, int length) {
            // Text at document level has no element to go into and is dropped.
            if (current == doc) {
                return;
            }
            String text = new String(ch, start, length);
            Node last = current.getLastChild();
            // SAX may split one run of text across several characters calls. Appending to a
            // trailing text node keeps the run as one node: calls with "ab" and then "c" give a
            // single "abc".
            if (last != null && last.getNodeType() == Node.TEXT_NODE) {
                last.setNodeValue(last.getNodeValue() + text);
            } else {
                current.appendChild(doc.createTextNode(text));
            }
        }
    }
}
