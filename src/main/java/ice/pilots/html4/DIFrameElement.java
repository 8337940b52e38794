/*
 * Exposes an iframe's attributes as DOM getters and setters, each reading or writing one numeric
 * attribute id. Script property access reaches them through lookupDynamicId. Reading
 * contentDocument yields the embedded document, which may be null. Reading document yields the
 * embedded document or, when there is none, a dochack object whose location href reads and writes
 * the frame's src.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

public class DIFrameElement extends DElement implements HTMLIFrameElement
{
  protected DIFrameElement(DDocument document, int i) {
    super(document, i);
  }

  public String getFrameBorder()
  {
    return getAttribute(43);
  }

  public void setFrameBorder(String var)
  {
    setAttribute(43, var);
  }

  public String getHeight()
  {
    return getAttribute(45);
  }

  public void setHeight(String var)
  {
    setAttribute(45, var);
  }

  public String getLongDesc()
  {
    return getAttribute(56);
  }

  public void setLongDesc(String var)
  {
    setAttribute(56, var);
  }

  public String getSrc()
  {
    return getAttribute(102);
  }

  public void setSrc(String var)
  {
    setAttribute(102, var);
  }

  public String getScrolling()
  {
    return getAttribute(97);
  }

  public void setScrolling(String var)
  {
    setAttribute(97, var);
  }

  public String getWidth()
  {
    return getAttribute(119);
  }

  public void setWidth(String var)
  {
    setAttribute(119, var);
  }

  public String getBorder()
  {
    return getAttribute(13);
  }

  public void setBorder(String var)
  {
    setAttribute(13, var);
  }

  public String getMarginHeight()
  {
    return getAttribute(57);
  }

  public void setMarginHeight(String var)
  {
    setAttribute(57, var);
  }

  public String getMarginWidth()
  {
    return getAttribute(58);
  }

  public void setMarginWidth(String var)
  {
    setAttribute(58, var);
  }

  /**
   * A null embedded document passes through the cast as null; a non-null object must be a
   * Document.
   */
  public Document getContentDocument()
  {
    return (Document)getEmbeddedDocument();
  }

  /**
   * With nothing embedded, a new dochack is made on every call, so two reads do not return the
   * same object.
   */
  private Object getDocumentOrStub()
  {
    Object docObj = getEmbeddedDocument();
    if (docObj == null) docObj = new dochack(this);
    return docObj;
  }

  public String getAlign()
  {
    return getAttribute(6);
  }

  public void setAlign(String var)
  {
    setAttribute(6, var);
  }

  /**
   * Names known to lookupDynamicId are answered from this class; any other name goes to DElement.
   */
  public Object getDynamicValue (String propName, DynEnv denv)
  {
    int id = lookupDynamicId(propName);
    if (id < 0) return denv.wrapMethod(this, propName);
    if (id > 0) return getDynamicValue(id, denv);
    return super.getDynamicValue(propName, denv);
  }

  public int setDynamicValue (String propName, Object newValue, DynEnv denv)
  {
    int id = lookupDynamicId(propName);
    if (id < 0) return SETD_IGNORE;
    if (id > 0) return setDynamicValue(id, newValue, denv);
    return super.setDynamicValue(propName, newValue, denv);
  }

  /**
   * CONTENTDOCUMENT returns the embedded object as it is, possibly null, while DOCUMENT never
   * returns null.
   */
  private Object getDynamicValue (int id, DynEnv denv)
  {
    switch (id) {
      case ALIGN:
        return getAlign();
      case BORDER:
        return getBorder();
      case CONTENTDOCUMENT:
        return getEmbeddedDocument();
      case DOCUMENT:
        return getDocumentOrStub();
      case FRAMEBORDER:
        return getFrameBorder();
      case HEIGHT:
        return getHeight();
      case LONGDESC:
        return getLongDesc();
      case MARGINHEIGHT:
        return getMarginHeight();
      case MARGINWIDTH:
        return getMarginWidth();
      case SCROLLING:
        return getScrolling();
      case SRC:
        return getSrc();
      case WIDTH:
        return getWidth();
    }
    return null;
  }

  private int setDynamicValue (int id, Object newValue, DynEnv denv)
  {
    // contentDocument and document have no case here, so assigning them returns SETD_IGNORE.
    switch (id) {
      case ALIGN:
        setAlign(denv.toStr(newValue));
        return SETD_OK;
      case BORDER:
        setBorder(denv.toStr(newValue));
        return SETD_OK;
      case FRAMEBORDER:
        setFrameBorder(denv.toStr(newValue));
        return SETD_OK;
      case HEIGHT:
        setHeight(denv.toStr(newValue));
        return SETD_OK;
      case LONGDESC:
        setLongDesc(denv.toStr(newValue));
        return SETD_OK;
      case MARGINHEIGHT:
        setMarginHeight(denv.toStr(newValue));
        return SETD_OK;
      case MARGINWIDTH:
        setMarginWidth(denv.toStr(newValue));
        return SETD_OK;
      case SCROLLING:
        setScrolling(denv.toStr(newValue));
        return SETD_OK;
      case SRC:
        setSrc(denv.toStr(newValue));
        return SETD_OK;
      case WIDTH:
        setWidth(denv.toStr(newValue));
        return SETD_OK;
    }
    return SETD_IGNORE;
  }

  private final static int ALIGN = 1;
  private final static int BORDER = 2;
  private final static int CONTENTDOCUMENT = 3;
  private final static int DOCUMENT = 4;
  private final static int FRAMEBORDER = 5;
  private final static int HEIGHT = 6;
  private final static int LONGDESC = 7;
  private final static int MARGINHEIGHT = 8;
  private final static int MARGINWIDTH = 9;
  private final static int SCROLLING = 10;
  private final static int SRC = 11;
  private final static int WIDTH = 12;

  /**
   * Picks a candidate by length and, where lengths collide, by first letter, then confirms it with
   * an exact, case-sensitive match. Example: "align" and "width" both have length 5 and split on
   * 'a' and 'w'. "marginWidth" and "frameBorder" both have 11 and split on 'm' and 'f'.
   * "marginHeight", with 12, needs no letter test.
   */
  private static int lookupDynamicId (String propName)
  {
    int id = 0;
    String match = null;
    switch (propName.length()) {
      case 3:
        id = SRC;
        match = "src";
        break;
      case 5:
        switch (propName.charAt(0)) {
          case 'a':
            id = ALIGN;
            match = "align";
            break;
          case 'w':
            id = WIDTH;
            match = "width";
            break;
        }
        break;
      case 6:
        switch (propName.charAt(0)) {
          case 'b':
            id = BORDER;
            match = "border";
            break;
          case 'h':
            id = HEIGHT;
            match = "height";
            break;
        }
        break;
      case 8:
        switch (propName.charAt(0)) {
          case 'd':
            id = DOCUMENT;
            match = "document";
            break;
          case 'l':
            id = LONGDESC;
            match = "longDesc";
            break;
        }
        break;
      case 9:
        id = SCROLLING;
        match = "scrolling";
        break;
      case 11:
        switch (propName.charAt(0)) {
          case 'f':
            id = FRAMEBORDER;
            match = "frameBorder";
            break;
          case 'm':
            id = MARGINWIDTH;
            match = "marginWidth";
            break;
        }
        break;
      case 12:
        id = MARGINHEIGHT;
        match = "marginHeight";
        break;
      case 15:
        id = CONTENTDOCUMENT;
        match = "contentDocument";
        break;
    }
    if (match != null && match != propName && !match.equals(propName)) {
      id = 0;
    }
    return id;
  }

  /**
   * Minimal object returned for document when the frame has nothing embedded. getLocation returns
   * the object itself, so its getHref and setHref act as the location's href and read or write the
   * frame's src attribute.
   */
  public static class dochack
  {
    private DIFrameElement frame;

    public dochack (DIFrameElement frameElem){
      frame = frameElem;
    }

    public Object getLocation()
    {
      return this;
    }

    /**
     * Setting href only rewrites the src attribute through the frame.
     */
    public void setHref (String newValue)
    {
      frame.setSrc(newValue);
    }

    public String getHref()
    {
      return frame.getSrc();
    }
  }

}
