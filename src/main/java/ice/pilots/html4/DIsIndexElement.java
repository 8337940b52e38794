package ice.pilots.html4;

/**
 * HTML 4.x specific implementation.
 * <p>
 * Represents HTMLIsindexElement as a standalone element 
 * ('isindex' is failed form element).
 * <p>
 * @see ice.pilots.html4.DDocument
 * 
 */
public
class DIsIndexElement extends DElement {

    protected DFormElement  form;
    protected DInputElement input;
    protected DElement      p;  


    public DIsIndexElement(DDocument doc, int type) {
	super(doc, type);	
    }

    public void setPrompt(String v) {
    }

    public String getPrompt() { 
	return getAttribute(88); 
    }

    // replaces the content with a form holding a text input
    void initialize(int[] attrs, String[] vals, int alen) {
	super.initialize(attrs, vals, alen);
	// The content is replaced by a generated form holding one text input. With a prompt, the
	// prompt text and the input are first wrapped in another element.
	form = (DFormElement)doc.createElement(32);
	input = (DInputElement)doc.createElement(47);
	p = null;
	String prompt = getAttribute(88);
	if (prompt != null) {
	    p = doc.createElement(64);
	    p.appendDChild(doc.createDTextNode(prompt, false)); 
	    p.appendDChild(input);
	}  
	String action = getAttribute(5);
	if (action != null) {
	    form.setAttribute(5, action);
	}
	input.setAttribute(111, "text");
	input.setAttribute(63, "isindex");
	form.setAttribute(61, "get");  
	if (p != null) {
	    form.appendDChild(p);
	} else {
	    form.appendDChild(input);
	}
	// Only the first existing child is removed before the form is appended.
	if (getFirstDChild() != null) {
	    removeDChild(getFirstDChild());
	}
	appendDChild(form);
    }
}
