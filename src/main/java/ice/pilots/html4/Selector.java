/*
 * Holds a CSS selector's simple selectors in source order and tests an element against them from
 * right to left. The last part must match the element itself, then matchesFrom follows each
 * earlier part's combinator to a parent, a previous element sibling or any ancestor.
 */
package ice.pilots.html4;

// a CSS selector: a chain of simple selectors joined by combinators
class Selector
{
  byte pseudoFlags;
  int  specificity;

  private SimpleSelector[] parts = new SimpleSelector[10];
  private int              count;

  /**
   * Reads the rightmost part, as getKey does, so at least one add must come first; on an empty
   * selector the index is -1 and the access throws.
   */
  int getTagId()
  {
    return parts[count - 1].tagId;
  }

  String getKey()
  {
    return parts[count - 1].getKey();
  }

  boolean isEmpty()
  {
    if (count != 0)
      return false;
    return true;
  }

  void add(SimpleSelector selector)
  {
    // The flags of every part are ORed together, and capacity grows from 10 to 21, then 43.
    pseudoFlags |= selector.pseudoFlags;
    int n = this.count;
    if (n == parts.length) {
      SimpleSelector[] newParts = new SimpleSelector[n * 2 + 1];
      System.arraycopy(parts, 0, newParts, 0, n);
      parts = newParts;
    }
    parts[n] = selector;
    this.count = n + 1;
  }

  // adds the specificity of every part to the running total
  int computeSpecificity()
  {
    for (int i = 0; i != count; i++) {
      SimpleSelector selector = parts[i];
      specificity += selector.specificity();
    }
    return specificity;
  }

  boolean matches(DElement element)
  {
    int i = count - 1;
    if (!parts[i].matches(element))
      return false;
    if (i == 0)
      return true;
    return matchesFrom(element, i - 1);
  }

  // match part i, related to element by that part's combinator, then continue leftwards
  private final boolean matchesFrom(DElement element, int i)
  {
    SimpleSelector selector = parts[i];
    int combinator = selector.combinator;
    if (combinator == '>') {
      DNode parent = element.getParentDNode();
      if (!(parent instanceof DElement))
	return false;
      element = (DElement) parent;
      if (!selector.matches(element))
	return false;
    } else if (combinator == '+') {
      DNode prev;
      // Non-element siblings such as text nodes are skipped, so '+' compares against the nearest
      // preceding element.
      for (prev = element.getPreviousDSibling(); prev != null
	     && !(prev instanceof DElement); prev = prev.getPreviousDSibling())
	;
      if (prev == null)
	return false;
      element = (DElement) prev;
      if (!selector.matches(element))
	return false;
    } else if (combinator == ' ') {
      for (DNode parent = element.getParentDNode(); parent != null; parent = parent.getParentDNode()) {
	if (!(parent instanceof DElement))
	  return false;
	// A matching ancestor can still fail the parts further left, so the loop keeps climbing; for
	// "div p span", if the nearest p has no div above it, a higher p is tried.
	if (selector.matches((DElement) parent)) {
	  if (i == 0)
	    return true;
	  if (matchesFrom((DElement) parent, i - 1))
	    return true;
	}
      }
      return false;
    }
    if (i == 0)
      return true;
    return matchesFrom(element, i - 1);
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < count; i++) {
      buffer.append(parts[i]);
    }
    return buffer.toString();
  }
}
