/*
 * Keeps a reference to a document supplied through setGeneratedDocument and forwards both XSL
 * transform calls to it. Scripts see that document as the property XMLDocument (id +1) and the
 * transforms as the methods transformNode (id -1) and transformNodeToObject (id -2). All other
 * names go to DElement.
 */
package ice.pilots.html4;

/**
 * An element that holds a generated XML document and exposes
 * XSL transformation of it to scripts.
 */
public class DXmlElement extends DElement {

  /**
   * Null until setGeneratedDocument is called. Both transform methods dereference it, so calling
   * them before then throws NullPointerException.
   */
  private DDocument generatedDocument;

  protected DXmlElement(DDocument doc, int nodeType) {
    super(doc, nodeType);
  }

  void setGeneratedDocument(DDocument doc) {
    this.generatedDocument = doc;
  }

  public org.w3c.dom.Document getGeneratedDocument() {
    return generatedDocument;
  }

  protected String transformNode(org.w3c.dom.Document xslStyleSheet)
      throws ice.util.ICEException {
    // Returns the transformation result as a string.
    return generatedDocument.transformNode(xslStyleSheet);
  }

  protected void transformNodeToObject(org.w3c.dom.Document xslStyleSheet, org.w3c.dom.Document resultTree)
      throws ice.util.ICEException {
    // Writes the result into the resultTree document instead of returning it.
    generatedDocument.transformNodeToObject(xslStyleSheet, resultTree);
  }

  // ---------------- Scripting DynAny APIs

  public Object getDynamicValue(String id, ice.storm.DynEnv env) {
    int mid = memberId(id);
    if (mid < 0) return env.wrapMethod(this, id);
    if (mid > 0) return getDynamicValue(mid, env);
    return super.getDynamicValue(id, env);
  }

  public int setDynamicValue(String id, Object value, ice.storm.DynEnv env) {
    int mid = memberId(id);
    if (mid < 0) return SETD_IGNORE;
    if (mid > 0) return setDynamicValue(mid, value, env);
    return super.setDynamicValue(id, value, env);
  }

  public Object execDynamicMethod(String id, Object[] args, ice.storm.DynEnv env) {
    int mid = memberId(id);
    // A checked ICEException thrown by a transform is converted by env.wrapException and thrown to
    // the script.
    if (mid < 0) {
      try {
        return execDynamicMethod(mid, args, env);
      } catch (ice.util.ICEException e) {
        throw env.wrapException(e);
      }
    }
    return super.execDynamicMethod(id, args, env);
  }

  /**
   * Protected, unlike the private setter, so a subclass can add property ids.
   */
  protected Object getDynamicValue(int mid, ice.storm.DynEnv env) {
    switch (mid) {
      case 1:
        return this.getGeneratedDocument();
    }
    return null;
  }

  private int setDynamicValue(int mid, Object value, ice.storm.DynEnv env) {
    switch (mid) {
      case 1:
        // The script value must convert to a DDocument; any other native type makes the cast throw
        // ClassCastException.
        this.setGeneratedDocument((DDocument) env.toNative(value));
        return SETD_OK;
    }
    return SETD_IGNORE;
  }


  /**
   * Runs the scripting method with the given member id.
   */
  protected Object execDynamicMethod(int mid, Object[] args, ice.storm.DynEnv env)
      throws ice.util.ICEException {
    switch (mid) {
      case -1: { // transformNode(Document xslStyleSheet) 
        // The argument must convert to a Document.
        return this.transformNode((org.w3c.dom.Document) env.toNative(args, 0));
      }

      // The result goes into the second argument's document, so the script receives a void value.
      case -2: {
        this.transformNodeToObject((org.w3c.dom.Document) env.toNative(args, 0),
            (org.w3c.dom.Document) env.toNative(args, 1));
      }
      break;
    }
    return env.wrapVoid();
  }

  private static int memberId(final String str) {
    int id = 0;
    String candidate = null;
    switch (str.length()) {
      case 11:
        candidate = "XMLDocument";
        id = +1;
        break;
      case 13:
        candidate = "transformNode";
        id = -1;
        break;
      case 21:
        candidate = "transformNodeToObject";
        id = -2;
        break;
    }
    // Lengths 11, 13 and 21 each select one name, which must then match exactly. "xmlDocument" has
    // the right length but differs in case, so it gives 0.
    if (candidate == null || (candidate != str && !candidate.equals(str))) id = 0;
    return id;
  }

}
