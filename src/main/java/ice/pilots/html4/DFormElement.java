/*
 * Implements the HTML form element for the DOM and for scripts. It keeps a list of controls
 * registered to it and exposes them through a DFormList that is created on first use, and it
 * submits or resets those controls. Submission collects data from each control, in list order,
 * into a FormSubmitData. It then hands either a POST ContentLoader or a query URL to the Pilot.
 * Scripts reach the form through lookupDynamicId, where positive ids are properties, negative ids
 * are methods and zero falls back to DElement; a script submit is queued through SubmitAction
 * rather than run inline.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.Pilot;
import ice.util.alg.HashArray;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

public class DFormElement extends DElement implements HTMLFormElement
{
  private int count;
  /**
   * Created by whichever accessor needs it first; every path that reads it checks for null and
   * builds it, so code after those checks may assume it exists.
   */
  private DFormList formList;

  /**
   * Controls that registered themselves with this form, which may sit outside its subtree;
   * rebuildIndex prunes detached ones, and addFormData compares its size with the list length to
   * detect removals.
   */
  Vector controls;
  
  /**
   * Adds elem at most once, checked with contains. setHackForm(this) still runs on every call, even for an
   * element already in the list.
   */
  void registerControl(DElement elem){
    if(controls == null) controls = new Vector();
    if(!controls.contains(elem)) controls.addElement(elem);
    if(elem instanceof FormTypeElement) {	
	((FormTypeElement)elem).setHackForm(this);
    }
  }

  protected DFormElement(DDocument document, int i) {
    super(document, i);
  }

  public HTMLCollection getElements()
  {
    if (formList == null) {
      formList = new DFormList(this);
    }

    return formList;
  }

  public int getLength()
  {
    if (formList == null) {
      formList = new DFormList(this);
    }

    return formList.getLength();
  }

  /**
   * Called from DFormList.rebuild before the subtree walk, so registered controls enter itemList
   * first and keep their registration order; indexNode skips them when the walk meets them again.
   */
  void rebuildIndex (HashArray namedIndex, Vector itemList)
  {
    if (controls == null) return;
    for (int i = 0; i < controls.size(); i++) {
      // Is this control still in the document?
      DNode elem = (DNode)controls.elementAt(i);
      // Follows parent links upward: reaching doc means the control is attached, reaching null
      // means it is not.
      DNode par = elem;
      while (par != doc && par != null) par = par.getParentDNode();
      if (par == null) {
	// The element is not part of the document any more.
	controls.removeElementAt(i--);
	continue;
      }
      if (formList == null) {
	formList = new DFormList(this);
      }
      // It is still valid - add it to index.
      formList.indexNode(elem, namedIndex, itemList);
    }
  }

  public String getAcceptCharset()
  {
    return null;
  }

  public void setAcceptCharset(String var)
  {
  }

  public String getAction()
  {
    return getAttribute(5);
  }

  public void setAction(String var)
  {
    setAttribute(5, var);
  }

  public String getEnctype()
  {
    // Falls back to the URL-encoded type when the attribute is absent; submit compares this value
    // with multipart/form-data, so an unset enctype never selects multipart on its own.
    String s = getAttribute(39);
    if (s != null) return s;
    return "application/x-www-form-urlencoded";
  }

  public void setEnctype(String var)
  {
  }

  public String getMethod()
  {
    return getAttribute(61);
  }

  public void setMethod(String var)
  {
    setAttribute(61, var);
  }

  public String getTarget()
  {
    return getAttribute(108);
  }

  public void setTarget(String var)
  {
    setAttribute(108, var);
  }

  /**
   * Returns true as soon as any control's attribute id 111 equals "file", ignoring case; the cast
   * relies on indexNode admitting only FormTypeElement items.
   */
  boolean hasFileField ()
  {
    if (formList == null) {
      formList = new DFormList(this);
    }
    DFormList flist = formList;
    for (int i = 0; i < flist.getLength(); i++) {
      FormTypeElement fce = (FormTypeElement)flist.item(i);
      String type = fce.getAttribute(111);
      if ("file".equalsIgnoreCase(type)) return true;
    }
    return false;
  }

  /**
   * Decides what happens on an implicit submit. With 0 text or password inputs it returns false;
   * with exactly 1 it calls submit(true); with 2 or more it clicks the first enabled image or
   * submit input, and returns false if there is none. Example: two text fields and a disabled
   * submit button give false with nothing submitted.
   */
  boolean submitImplicitly ()
  {
    HTMLCollection formItems = getElements();
    if (formItems == null) return false;
    if (formItems.getLength() == 0) return false;
    int textInputCount = 0;
    // Count text inputs (they make implicit form submission possible)
    for (int i = 0; i < formItems.getLength(); i++) {
      DNode node = (DNode)formItems.item(i);
      if (node.nameId == 47 &&
	  ("text".equalsIgnoreCase(((DInputElement)node).getType()) ||
	   "password".equalsIgnoreCase(((DInputElement)node).getType()))) {
	++textInputCount;
	// Counting stops at two because only the cases 0, 1 and more than 1 are told apart below.
	if (textInputCount > 1) break;
      }
    }
    if (textInputCount == 0) {
      return false;
    }
    if (textInputCount == 1) {
      // Implicit submission possible, if only one text field
      submit(true);
      return true;
    }
    // For all other cases, implicit submission possible only
    // if there's an image or a button.
    for (int i = 0; i < formItems.getLength(); i++) {
      DNode node = (DNode)formItems.item(i);
      if (node.nameId == 47 &&
	  ("image".equalsIgnoreCase(((DInputElement)node).getType()) ||
	   "submit".equalsIgnoreCase(((DInputElement)node).getType()))) {
	DInputElement inputElem = (DInputElement)node;
	if (!inputElem.getDisabled()) {
	  inputElem.click();
	  return true;
	}
      }
    }
    return false;
  }

  public void submit() {
	  submit(false);
  }
  
  /**
   * Queues a SubmitAction on the pilot's event thread with zero delay, so a script-triggered
   * submit runs outside the calling script; it passes fromKey false, so no SUBMIT event is fired.
   */
  void submitLater() {
	  doc.pilot.runOnEventThreadLater(new SubmitAction(this), 0);
  }
  
  /**
   * Only fromKey true dispatches SUBMIT and lets a handler cancel; submit() and the queued submit
   * skip the event entirely.
   */
  public void submit (boolean fromKey)
  {
    // Generate submit event and test if the event is cancelled
    if (fromKey) {
	DOMEvent dom = new DOMEvent(DOMEvent.SUBMIT, this);
	doc.processEvent(dom);
	if (dom.cancelDefault) {
	    return;
	}
    }
    Pilot pilot = getPilot();
    if (pilot == null) return;
    // Any file control makes the submission multipart, whatever the enctype says.
    boolean isMultipart = hasFileField();
    if (!isMultipart) {
      // Check enctype attribute
      isMultipart ="multipart/form-data".equalsIgnoreCase(getEnctype());
    }
    String methodStr = getAttribute(61);
    String targetStr = getAttribute(108);
    
    // A form without its own target uses the document's target.
    if (targetStr == null) {
	targetStr = doc.getTarget();
    }
    String actionStr = getAttribute(5);
    if(actionStr==null){
      actionStr = "";
    }
    else{
      // For anything but POST the form data becomes the query, so any query already in the action
      // is cut off. Example: action "r.cgi?x=1" with no method becomes "r.cgi", then '?' and
      // fsd.getText() are appended, and x=1 is lost.
      if(methodStr==null || !methodStr.equalsIgnoreCase("POST")){
        int queryIx = actionStr.indexOf('?');
        if (queryIx >= 0) {
          actionStr = actionStr.substring(0, queryIx);
        }
      }
    }
    // When the pilot has a scripter for the action string, that string is rendered directly with
    // the target, and no form data is collected or sent.
    if (pilot.getScripterForCodeLocation(actionStr) != null) {
      pilot.renderContent(actionStr, null, targetStr);
      return;
    }
    URL actionURL = doc.resolveURL(actionStr);
    FormSubmitData fsd = new FormSubmitData(isMultipart);
    addFormData(fsd);
    // POST is used only when the action resolved to a URL and the method is POST ignoring case;
    // any other method, or an unresolvable action, takes the query route.
    boolean doPost = actionURL != null &&
      methodStr!= null && methodStr.equalsIgnoreCase("POST");
    if (doPost) {
      ContentLoader cl = new ContentLoader(actionURL, null);
      fsd.applyPost(cl);
      cl.setReferer(doc.getCurrentLocation());
      pilot.renderContent(cl, targetStr);
    }
    else {
      if (actionURL != null) actionStr = actionURL.toExternalForm();
      String searchPart = fsd.getText();
      pilot.renderContent(actionStr + '?' + searchPart, null, targetStr);
    }
  }

  /**
   * Fires RESET first and stops if it is cancelled. It then calls reset on each control whose
   * nameId is 15, 47, 71 or 82 and whose class matches the cast; other controls keep their values.
   */
  public void reset()
  {
    DOMEvent evt = new DOMEvent(DOMEvent.RESET, this);
    doc.processEvent(evt);
    if (evt.cancelDefault) return;
    HTMLCollection formItems = getElements();
    for (int i = 0; i < formItems.getLength(); i++) {
      DNode node = (DNode)formItems.item(i);
      // The following switch statement could be replaced
      // by a virtual 'reset' method, like the one used
      // by 'submit'.
      switch (node.nameId) {
	case 15:
	case 47:
	  if (node instanceof DInputElement) {
            DInputElement elem = (DInputElement)node;
            elem.reset();
          }
          break;
	case 71:
	  if (node instanceof DSelectElement) {
            DSelectElement elem = (DSelectElement)node;
            elem.reset();
          }
	  break;
	case 82:
	  if (node instanceof DTextAreaElement) {
	    DTextAreaElement elem = (DTextAreaElement)node;
	    elem.reset();
	  }
          break;
      }
    }
  }

  /**
   * Rebuilds the list when it is shorter than controls, then asks each control in list order to
   * append its data, so the field order of the submission follows the list.
   */
  private void addFormData (FormSubmitData fsd)
  {
    if (formList == null) {
      formList = new DFormList(this);
    }
    DFormList flist = formList;
    if (controls != null) {
      // Check if some controls were removed dynamically
      if (flist.getLength() < controls.size()) {
	flist.rebuild();
      }
    }
    for (int i = 0; i < flist.getLength(); i++) {
      FormTypeElement fce = (FormTypeElement)flist.item(i);
      fce.appendFormData(fsd);
    }
  }

   /**
    * Integer slots map to controls by position; an index with no control makes item return null
    * and falls back to DElement's slot.
    */
   public Object getSlot(int index, DynEnv denv)
  {
    if (formList == null) {
      formList = new DFormList(this);
    }
    Node node = formList.item(index);
    if (node != null) return node;
    return super.getSlot(index, denv);
  }

  /**
   * Tries names in this order: a named control (a DFlatList when several share the name), then an
   * img in the form with that name, then the form's own properties. So a control named "action"
   * hides the action attribute. Negative ids return a wrapped method, so scripts can call reset or
   * submit.
   */
  public Object getDynamicValue (String propName, DynEnv denv)
  {
    if (formList == null) {
      formList = new DFormList(this);
    }
    Object node = formList.script_namedItem(propName, denv);
    if (node == null) {
      node = new DNodeList(this, "img").namedItem(propName);
    }
    if (node != null) return node;
    int id = lookupDynamicId(propName);
    if (id < 0) return denv.wrapMethod(this, propName);
    if (id > 0) return getDynamicValue(id, denv);
    return super.getDynamicValue(propName, denv);
  }

  /**
   * Assigning to reset or submit is ignored; unknown names go to DElement.
   */
  public int setDynamicValue (String propName, Object newValue, DynEnv denv)
  {
    int id = lookupDynamicId(propName);
    if (id < 0) return SETD_IGNORE;
    if (id > 0) return setDynamicValue(id, newValue, denv);
    return super.setDynamicValue(propName, newValue, denv);
  }

  /**
   * Only negative ids (reset, submit) run here; properties and unknown names go to DElement.
   */
  public Object execDynamicMethod (String propName, Object[] args, DynEnv denv)
  {
    int id = lookupDynamicId(propName);
    if (id < 0) return execDynamicMethod(id, args, denv);
    return super.execDynamicMethod(propName, args, denv);
  }

  /**
   * Length is the only value wrapped through denv.wrapInt; the others return strings or the
   * collection as they are.
   */
  private Object getDynamicValue (int id, DynEnv denv)
  {
    switch (id) {
      case ACCEPTCHARSET:
        return getAcceptCharset();
      case ACTION:
        return getAction();
      case ELEMENTS:
        return getElements();
      case ENCTYPE:
        return getEnctype();
      case LENGTH:
        return denv.wrapInt(getLength());
      case METHOD:
        return getMethod();
      case TARGET:
        return getTarget();
    }
    return null;
  }

  /**
   * Elements and length have no case here, so assigning them returns SETD_IGNORE.
   */
  private int setDynamicValue (int id, Object newValue, DynEnv denv)
  {
    switch (id) {
      case ACCEPTCHARSET:
        setAcceptCharset(denv.toStr(newValue));
        return SETD_OK;
      case ACTION:
        setAction(denv.toStr(newValue));
        return SETD_OK;
      case ENCTYPE:
        setEnctype(denv.toStr(newValue));
        return SETD_OK;
      case METHOD:
        setMethod(denv.toStr(newValue));
        return SETD_OK;
      case TARGET:
        setTarget(denv.toStr(newValue));
        return SETD_OK;
    }
    return SETD_IGNORE;
  }

  /**
   * Reset runs at once, while submit is only queued; both return the void wrapper.
   */
  Object execDynamicMethod (int id, Object[] args, DynEnv denv)
  {
    switch (id) {
      case RESET:
        reset();
        break;
      case SUBMIT:
	submitLater();
    }
    return denv.wrapVoid();
  }

  /**
   * Positive ids are readable properties and negative ids callable methods; 0, returned by
   * lookupDynamicId, means the name is not handled here.
   */
  private final static int ACCEPTCHARSET = 1;
  private final static int ACTION = 2;
  private final static int ELEMENTS = 3;
  private final static int ENCTYPE = 4;
  private final static int LENGTH = 5;
  private final static int METHOD = 6;
  private final static int TARGET = 7;
  private final static int RESET = -1;
  private final static int SUBMIT = -2;

  /**
   * Picks a candidate by length, and for length 6 by first letter, then confirms it with an exact,
   * case-sensitive comparison; the identity test avoids equals for the same String instance.
   * Example: "target" has length 6 and starts with 't', giving TARGET, while "Target" starts with
   * 'T', finds no candidate and gives 0.
   */
  private static int lookupDynamicId (String propName)
  {
    int id = 0;
    String match = null;
    switch (propName.length()) {
      case 5:
        id = RESET;
        match = "reset";
        break;
      case 6:
        switch (propName.charAt(0)) {
          case 'a':
            id = ACTION;
            match = "action";
            break;
          case 'l':
            id = LENGTH;
            match = "length";
            break;
          case 'm':
            id = METHOD;
            match = "method";
            break;
          case 's':
            id = SUBMIT;
            match = "submit";
            break;
          case 't':
            id = TARGET;
            match = "target";
            break;
        }
        break;
      case 7:
        id = ENCTYPE;
        match = "enctype";
        break;
      case 8:
        id = ELEMENTS;
        match = "elements";
        break;
      case 13:
        id = ACCEPTCHARSET;
        match = "acceptCharset";
        break;
    }
    if (match != null && match != propName && !match.equals(propName)) {
      id = 0;
    }
    return id;
  }

}
