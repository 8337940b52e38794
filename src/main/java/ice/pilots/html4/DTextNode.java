/*
 * Holds a text node's characters in its own array and rebuilds a break array every time the
 * content is set: in the constructors, in setData and in the CharacterData editing methods that
 * call setData. Preformatted text records newline positions; other text records word starts and
 * newlines. A newline at index i is stored as -i-1, so a newline at index 0 becomes -1 and is not
 * confused with a word start at 0. setData also increments the document's changeCount. Scripting
 * access resolves a name through memberId: positive ids are properties, negative ids are methods,
 * and zero is passed to the superclass.
 */
package ice.pilots.html4;

import java.text.BreakIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DTextNode extends DNode implements Text, CharacterData {

  /**
   * Chooses which break rule applies. It is set at construction and kept by setData; normalize
   * merges only nodes whose flags are equal.
   */
  private boolean preformatted = false;
  char[] chars;
  /**
   * Filled by computeLineBreaks or computeWordBreaks. A non-negative value v is the index where a
   * word starts; a negative value v marks a newline at index -v-1.
   */
  int[] breaks;
  /**
   * Size reserved for breaks. In word mode, a run of several spaces is counted once per space but
   * fills only one entry.
   */
  int breakCount;

  DTextNode(DDocument doc, char[] chars, int offset, int len, boolean preformatted) {
    super(doc, 92);
    this.preformatted = preformatted;
    this.chars = new char[len];
    // Copies only the len chars starting at offset, so later changes to the caller's array do not
    // reach this node.
    System.arraycopy(chars, offset, this.chars, 0, len);
    if (this.preformatted) computeLineBreaks();
    else computeWordBreaks();
  }

  DTextNode(DDocument doc, String text, boolean preformatted) {
    super(doc, 92);
    this.preformatted = preformatted;
    this.chars = text.toCharArray();
    if (this.preformatted) computeLineBreaks();
    else computeWordBreaks();
  }

  private void init() {
    if (preformatted) computeLineBreaks();
    else computeWordBreaks();
  }

  /**
   * Makes two passes: the first counts newlines to size the array, the second stores each newline
   * as -i-1. For "a\nb" the result is breaks {-2}.
   */
  private void computeLineBreaks() {
    // count line breaks
    breakCount = 0;
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '\n') breakCount++;
    }
    // build break array
    breaks = new int[breakCount];
    int bi = 0;
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '\n') breaks[bi++] = -i - 1;
    }
  }

  /**
   * Computes the break positions between words, using the document's
   * BreakIterator if there is one, else spaces and newlines.
   * Breaks after a newline are stored negated.
   */
  private void computeWordBreaks() {
    // count break positions
    breakCount = 0;
    // If the document supplies a BreakIterator, its boundaries are used; otherwise each space or
    // newline counts as a separator.
    BreakIterator breaker = doc.getBreakIterator();
    if (breaker != null) {
      // count words
      breaker.setText(new String(chars));
      int bi = breaker.first();
      while ((bi = breaker.next()) != BreakIterator.DONE) breakCount++;
      // Subtracts one because next() also reports the boundary at the very end of the text.
      if (breakCount > 0) breakCount--;
    } else {
      for (int i = 0; i < chars.length; i++) {
        if (chars[i] == ' ' || chars[i] == '\n') breakCount++;
      }
    }
    // build break array
    breaks = new int[breakCount];
    int size = 0;
    int bi = 0;
    // Gives the iterator the text again so the fill loop walks the boundaries from the start.
    if (breaker != null) breaker.setText(new String(chars));
    while (bi < chars.length) {
      if (breaker != null) {
        bi = breaker.next();
        if (bi == BreakIterator.DONE) break;
      } else {
        // Without an iterator, scans forward to the next space or newline.
        while (bi < chars.length) {
          if (chars[bi] == ' ' || chars[bi] == '\n') break;
          bi++;
        }
      }
      if (bi >= chars.length) break;
      // A newline is stored negated and skipped on its own; spaces after it are not consumed here.
      if (chars[bi] == '\n') {
        breaks[size++] = -bi - 1;
        bi++;
        continue;
      }
      // Skips the whole run of spaces so the stored value is where the next word starts. Tracing
      // "ab cd\nef" gives breaks {3, -6}.
      while (bi < chars.length) {
        if (chars[bi] != ' ') break;
        bi++;
      }
      breaks[size++] = bi;
    }
  }

  /**
   * True only when the text is exactly one space character.
   */
  boolean isSingleSpace() {
    if (chars.length == 1 && chars[0] == ' ') return true;
    return false;
  }

  /**
   * Merges the following adjacent text nodes with the same
   * preformatting into this node.
   */
  public void normalize() {
    // Merges only a following sibling that has the nameId this class passes to its superclass
    // constructor and the same preformatted flag.
    if (next == null || next.nameId != 92) return;
    DTextNode n = (DTextNode) next;
    if (preformatted != n.preformatted) return;

    StringBuffer buf = new StringBuffer();
    synchronized (buf) {
      buf.append(chars);
      // Each merged node's characters are appended and the node is removed from the parent; the
      // loop then reads this node's next again to find the following candidate.
      do {
        buf.append(n.chars);
        parent.removeDChild(n);
        if (next == null || next.nameId != 92) break;
        n = (DTextNode) next;
      } while (preformatted == n.preformatted);
      // A single setData call stores the merged text, rebuilds breaks and bumps changeCount once.
      setData(buf.toString());
    }
  }

  // ---------------------------------------------------------------------
  // DOM methods. from interface Node

  public short getNodeType() {
    return TEXT_NODE;
  }

  public String getNodeName() {
    return "#text";
  }

  public String getNodeValue() {
    return this.getData();
  }

  public void setNodeValue(String value) {
    this.setData(value);
  }

  /**
   * Text nodes take no children, so all four child accessors return null.
   */
  protected DNode appendDChild(DNode child) {
    return null;
  }

  protected DNode removeDChild(DNode child) {
    return null;
  }

  protected DNode getFirstDChild() {
    return null;
  }

  protected DNode getLastDChild() {
    return null;
  }

  // DOM methods. from interface CharacterData

  public String getData() {
    return new String(chars);
  }

  /**
   * Every content change passes through here, which keeps breaks in step with chars.
   */
  public void setData(String str) {
    this.chars = str.toCharArray();
    if (preformatted) computeLineBreaks();
    else computeWordBreaks();
    doc.changeCount++;
  }

  public int getLength() {
    return chars.length;
  }

  public String substringData(int offset, int count) {
    return new String(chars, offset, count);
  }

  public void appendData(String str) {
    // Builds the old text plus str and passes the whole string to setData, so all breaks are
    // recomputed.
    setData(getData() + str);
  }

  public void insertData(int pos, String str) {
    String txt = getData();
    // pos must lie in 0..length; otherwise substring throws StringIndexOutOfBoundsException.
    setData(txt.substring(0, pos) + str + txt.substring(pos));
  }

  public void deleteData(int pos, int len) {
    // not implemented
  }

  public void replaceData(int pos, int len, String str) {
    // not implemented
  }

  // DOM methods. from interface Text

  public Text splitText(int pos) {
    return null;
  }

  public Node cloneNode(boolean deep) {
    // The constructor copies the array, so the clone shares no characters with this node. deep has
    // no effect because a text node has no children.
    return new DTextNode(doc, this.chars, 0, chars.length, preformatted);
  }

  public String toString() {
    return getData();
  }

  // ---------------------------------------------------------------------
  // Scripting DynAny APIs

  public Object getDynamicValue(String id, ice.storm.DynEnv env) {
    int mid = memberId(id);
    // A negative id names a method; env wraps it so it can be called later through
    // execDynamicMethod.
    if (mid < 0) return env.wrapMethod(this, id);
    if (mid > 0) return getDynamicValue(mid, env);
    return super.getDynamicValue(id, env);
  }

  public int setDynamicValue(String id, Object value, ice.storm.DynEnv env) {
    int mid = memberId(id);
    // Methods cannot be assigned, so an assignment to a method name is ignored.
    if (mid < 0) return SETD_IGNORE;
    if (mid > 0) return setDynamicValue(mid, value, env);
    return super.setDynamicValue(id, value, env);
  }

  public Object execDynamicMethod(String id, Object[] args, ice.storm.DynEnv env) {
    int mid = memberId(id);
    // Handles only method ids here; properties and unknown names go to the superclass.
    if (mid < 0) return execDynamicMethod(mid, args, env);
    return super.execDynamicMethod(id, args, env);
  }

  private Object getDynamicValue(int mid, ice.storm.DynEnv env) {
    switch (mid) {
      case 1:
        return this.getData();
      case 2:
        return env.wrapInt(this.getLength());
    }
    return null;
  }

  private int setDynamicValue(int mid, Object value, ice.storm.DynEnv env) {
    switch (mid) {
      case 1:
        this.setData(env.toStr(value));
        return SETD_OK;
      case 2:
        // An assignment to length is accepted but leaves the text unchanged.
        return SETD_OK;
    }
    return SETD_IGNORE;
  }

  private Object execDynamicMethod(int mid, Object[] args, ice.storm.DynEnv env) {
    switch (mid) {
      case -1: { // appendData
        this.appendData(env.toStr(args, 0));
      }
      break;

      case -2: { // deleteData(int  offset, int  count) 
        this.deleteData(env.toInt(args, 0), env.toInt(args, 1));
      }
      break;

      case -3: { // insertData(int  offset, String  arg) 
        this.insertData(env.toInt(args, 0), env.toStr(args, 1));
      }
      break;

      case -4: { // replaceData(int  offset, int  count, String  arg) 
        this.replaceData(env.toInt(args, 0), env.toInt(args, 1), env.toStr(args, 2));
      }
      break;

      case -5: { // splitText(int  offset) 
        return this.splitText(env.toInt(args, 0));
      }

      case -6: { // substringData(int  offset, int  count) 
        return this.substringData(env.toInt(args, 0), env.toInt(args, 1));
      }

    }
    // The methods with no result, ids -1 to -4, reach this line and return a void value.
    return env.wrapVoid();
  }

  private static int memberId(final String str) {
    int id = 0;
    String candidate = null;
    // Each length matches at most one name, so a single comparison decides. "length" gives +2;
    // "append" also has length 6 but fails the comparison and gives 0.
    switch (str.length()) {
      case 4:
        candidate = "data";
        id = +1;
        break;
      case 6:
        candidate = "length";
        id = +2;
        break;
      case 9:
        candidate = "splitText";
        id = -5;
        break;
      case 10:
        // Three names share length 10; any other first letter leaves candidate null.
        switch (str.charAt(0)) {
          case 'a':
            candidate = "appendData";
            id = -1;
            break;
          case 'd':
            candidate = "deleteData";
            id = -2;
            break;
          case 'i':
            candidate = "insertData";
            id = -3;
            break;
        }
        break;
      case 11:
        candidate = "replaceData";
        id = -4;
        break;
      case 13:
        candidate = "substringData";
        id = -6;
        break;
    }
    // The reference test skips equals when the very same string object is passed; any mismatch
    // sets the id back to 0.
    if (candidate == null || (candidate != str && !candidate.equals(str))) id = 0;
    return id;
  }


//{{{ DOM Level 3 Text

  public boolean isElementContentWhitespace() {
    return false;
  }

  /**
   * Returns only this node's own data, not the text of adjacent text nodes.
   */
  public String getWholeText() {
    return getData();
  }

  public org.w3c.dom.Text replaceWholeText(String content) {
    // Replaces only this node's content and returns this same node.
    setData(content);
    return this;
  }
//}}}
}
