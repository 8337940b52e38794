/*
 * Serves as the document factory and DOMImplementation for this tree and exposes the same calls to
 * scripts through DynamicObject. One shared instance is held statically: setInstance installs one
 * only while none exists, and getInstance falls back to a plain DOM, so a custom implementation
 * must be installed before the first getInstance call. Parsing feeds a Reader through Lex2 into a
 * DOMBuilder that fills a fresh non-HTML DDocument. For scripts, methodIndex maps a property name
 * to a negative code, which the dynamic getters, setters and method calls use to tell the five
 * DOMImplementation methods from other properties.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

public
class DOM
  extends DynamicObject
  implements DOMImplementation
{
    static DOM instance;

    static
    public
    void
    setInstance(DOM domImplementation)
    {
        // Later calls are ignored once an instance exists, including one created by getInstance.
        if (instance == null) {
            instance = domImplementation;
        }
    }

    static
    public
    DOM
    getInstance()
    {
        if (instance == null) {
            instance = new DOM();
        }
        return instance;
    }

    static TransformerFactory transformerFactory = null;

    static
    public
    void
    setTransformerFactory(TransformerFactory value)
    {
	transformerFactory = value;
    }

    static
    public
    TransformerFactory
    getTransformerFactory()
    {
	return transformerFactory;
    }

    protected 
    DOM()
    {
    }

    public
    DDocument
    parseEmbeddedDocumentFromString(String xmlString)
    {
	StringReader reader = new StringReader(xmlString);
	try {
	    return parseEmbeddedDocumentFromReader(reader);
	} catch (IOException e) {
	    // A StringReader has no underlying I/O to fail, so this path is flagged as unreachable
	    // when Debug.chk is on and yields null otherwise.
	    if (Debug.chk)
		Debug.unreachable();
	    return null;
	}
    }

    public
    DDocument
    parseEmbeddedDocumentFromReader(Reader xmlReader)
	throws IOException
    {
	DDocument document = createDDocument(false);
	DOMBuilder domBuilder = new DOMBuilder(document, null);
	Lex2 lexer = new Lex2(domBuilder);
	lexer.setReader(xmlReader);
	// Lex2 reports what it reads to the DOMBuilder, which builds into the document created above.
	lexer.parse();
	return document;
    }

    /// DOMImplementation Implementation /////////////////////////////////////

    public
    boolean
    hasFeature(String feature, String version)
    {
        // A null or unrecognised version accepts every listed feature; "1.0" maps to 1 and "2.0"
        // to 2. For example ("HTML", "1.0") fails the exact-case check because 1 < 2 but then
        // passes the case-insensitive html check, while ("Events", "1.0") returns false.
        int sanctioned =
            (version == null)       ? Integer.MAX_VALUE
            : version.equals("1.0") ? 1
            : version.equals("2.0") ? 2
            :                         Integer.MAX_VALUE;

        if (feature.equals("Core")) {
            if (sanctioned >= 2) return true;

        } else if (feature.equals("Views")) {
            if (sanctioned >= 2) return true;

        } else if (feature.equals("Events")) {
            if (sanctioned >= 2) return true;

        } else if (feature.equals("StyleSheets")) {
            if (sanctioned >= 2) return true;

        } else if (feature.equals("CSS")) {
            if (sanctioned >= 2) return true;

        } else if (feature.equals("HTML")) {
            if (sanctioned >= 2) return true;
        }

        if (feature.equalsIgnoreCase("xml")) {
            if (sanctioned >= 1) return true;
        } else if (feature.equalsIgnoreCase("html")) {
            if (sanctioned >= 1) return true;
        }

        return false;
    }

    public
    DocumentType
    createDocumentType(String qualifiedName,
                       String publicId, String systemId,
                       String internalSubset)
    {
        return null;
    }

    public
    Document
    createDocument(String namespaceURI,
                   String qualifiedName,
                   DocumentType doctype)
    {
        DDocument document = createDDocument(false);
        if (namespaceURI != null) {
            // The namespace URI picks the document's name mode; without one the mode is 0.
            document.mode = Names.DEFAULT.getNamespace(namespaceURI);
        } else {
            document.mode = 0;
        }
        return document;
    }

    public
    HTMLDocument
    createHTMLDocument(String title)
    {
        // tag ids: 43 html, 86 title, 41 head, 13 body
        DDocument document  = createDDocument(true);
        DNode     html      = document.createElement(43);
        DNode     titleNode = document.createElement(86);
        DNode     head      = document.createElement(41);
        DElement  body      = document.createElement(13);

	// A null title gives an empty text node, so the title element always gets exactly one child.
	String titleValue =
	    (title == null)
	    ? ""
	    : title;
	DTextNode titleValueNode =
	    document.createDTextNode(titleValue, false);
	// Builds html > (head > title > text, body) bottom-up, attaching html to the document last.
	titleNode.appendDChild(titleValueNode);
        head.appendDChild(titleNode);
        html.appendDChild(head);
        html.appendDChild(body);
        document.appendDChild(html);

	return document;
    }

    public
    CSSStyleSheet
    createCSSStyleSheet(String title, String media)
    {
	// Type 3 with no owner node, parent sheet or owner rule makes a standalone sheet; the title is
	// set only when one is given.
	DStyleSheet styleSheet =
	    createDStyleSheet(3, null, null, null);
	if (title != null)
	    styleSheet.setTitle(title);

	return styleSheet;
    }

    public
    DStyleSheet
    createDStyleSheet(int type,
		      DNode ownerNode,
		      DStyleSheet parentStyleSheet,
		      DCSSRule ownerRule)
    {
	return new DStyleSheet(type, ownerNode, parentStyleSheet, ownerRule);
    }
    
    public
    DDocument
    createDDocument(boolean isHTML)
    {
        return new DDocument(isHTML);
    }

    public
    DStyleDeclaration
    createDStyleDeclaration(DCSSRule parentRule,
			    DElement parentElement)
    {
	return new DStyleDeclaration(parentRule, parentElement);
    }

    public
    DocumentType
    createDocumentType(String qualifiedName,
		       String publicId, String systemId)
    {
        return null;
    }

    /// DynamicObject Implementation /////////////////////////////////////////

    public
    Object
    getDynamicValue(String key, DynEnv env)
    {
        // Non-method keys go to the superclass; a method name yields a callable wrapped by env and
        // bound to this object.
        return (methodIndex(key) >= 0)
            ? super.getDynamicValue(key, env)
            : env.wrapMethod(this, key);
    }

    public
    int
    setDynamicValue(String key, Object value, DynEnv env)
    {
        // Assigning to one of the method names returns 2 without calling the superclass.
        return (methodIndex(key) >= 0)
            ? super.setDynamicValue(key, value, env)
            : 2;
    }

    public
    Object
    execDynamicMethod(String methodName, Object[] arg, DynEnv env)
    {
        int index = methodIndex(methodName);
        // Negative codes run the local dispatcher; 0 leaves the call to the superclass.
        return (index < 0)
            ? execDynamicMethod(index, arg, env)
            : super.execDynamicMethod(methodName, arg, env);
    }

    // DOMImplementation
    private
    Object
    execDynamicMethod(int index, Object[] arg, DynEnv env)
    {
        // Each case converts script arguments by position with env; any other code returns
        // env.wrapVoid().
        switch (index) {
          case -5:
              return env.wrapBoolean(hasFeature(env.toStr(arg, 0), env.toStr(arg, 1)));
          case -4:
              return createHTMLDocument(env.toStr(arg, 0));
          case -3:
              return createDocumentType(env.toStr(arg, 0), env.toStr(arg, 1), env.toStr(arg, 2), env.toStr(arg, 3));
          case -2:
              return createDocument(env.toStr(arg, 0), env.toStr(arg, 1), (DocumentType)env.toNative(arg, 2));
          case -1:
              return createCSSStyleSheet(env.toStr(arg, 0), env.toStr(arg, 1));
        }
        return env.wrapVoid();
    }

    // Returns a negative index for script-callable methods, 0 otherwise.
    private
    static
    int
    methodIndex(String key)
    {
        String str;
        int    val;
        // Dispatches on length first so at most one string compare runs; the two 18-letter names
        // differ at index 6 ('D' vs 'H'). The str != key test skips equals when the key is the
        // same String object as the literal.
        switch (key.length()) {
          case 10: str = "hasFeature";    val = -5; break;
          case 14: str = "createDocument"; val = -2; break;
          case 18:
            switch (key.charAt(6)) {
              case 'D':
                str = "createDocumentType"; val = -3; break;
              case 'H': str = "createHTMLDocument";  val = -4; break;
              default:  str = null;           val =  0; break;
            }
            break;
          case 19: str = "createCSSStyleSheet"; val = -1; break;
          default: str = null;                     val =  0; break;
        }
        return str == null || (str != key && !str.equals(key)) ? 0 : val;
    }

    public
    Object
    getFeature(String feature, String version)
    {
        // Returns this implementation itself for any feature hasFeature accepts, otherwise null.
        return hasFeature(feature, version) ? this : null;
    }
}
