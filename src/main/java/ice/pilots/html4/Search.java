package ice.pilots.html4;

import java.awt.Rectangle;

public class Search
{
  private DDocument doc;
  private CSSLayout cssLayout;
  private int       docVersion;

  private char[] searchChars;
  private char[] lowerSearchChars;
  private boolean matchCase = false;

  private char[]    text;       // contains all the text of the document
  private int       textLength;
  private int[]     nodeOffsets;
  private DTextNode[] textNodes;
  private int         nodeCount;

  private int       searchPos = -1;

  Search(DDocument doc, CSSLayout cssLayout)
  {
    this.doc = doc;
    this.cssLayout = cssLayout;
    this.init();
  }

  public void dispose()
  {
    this.cssLayout.clearSelection();
    this.searchPos = -1;
  }

  public void setSearchPosToStart()
  {
    this.searchPos = -1;
  }

  public void setSearchPosToEnd()
  {
    this.searchPos = Integer.MAX_VALUE;
  }

  public void setSearchText(String s)
  {
    this.searchChars = s.toCharArray();
    this.lowerSearchChars = s.toLowerCase().toCharArray();
  }

  public void setMatchCase(boolean sense)
  {
    this.matchCase = sense;
  }

  public boolean getMatchCase()
  {
    return matchCase;
  }

  public boolean findNext()
  {
    if (searchChars == null)
	return false;

    // The document changed since its text was gathered, so rebuild the flat text and node offsets
    // before indices are used.
    if (doc.changeCount != docVersion) {
      init();
    }

    int i = 0;
    int k = 0;

    for (i = searchPos < textLength ? searchPos + 1 : textLength; i <= textLength - searchChars.length; i++) {
      if (matchCase) {
	  for (k = 0; k < searchChars.length; k++) {
	    if (text[i+k]!=searchChars[k])
	      break;
	  }
      } else {
	  for (k = 0; k < searchChars.length; k++) {
	    if (Character.toLowerCase(text[i+k])!=lowerSearchChars[k])
	      break;
	  }
      }
      if (k==searchChars.length) {
	select(i, i + searchChars.length);
	// searchPos is the start of the selected match, so either direction goes on from it. Resuming
	// one past it finds overlapping matches, e.g. "aa" in "aaa" hits at 0 and then at 1.
	searchPos = i;
	return true;
      }
    }
    cssLayout.clearSelection();
    // With no further match the selection is cleared and the next call starts again from the top.
    searchPos = -1;
    return false;
  }

  public boolean findPrevious()
  {
    if (searchChars == null)
	return false;

    if (doc.changeCount != docVersion) {
      init();
    }

    int i = 0;
    int k = 0;

    for (i = Math.min(searchPos - 1, textLength - searchChars.length); i >= 0; i--) {
      if (matchCase) {
	  for (k = 0; k < searchChars.length; k++) {
	    if (text[i+k]!=searchChars[k])
	      break;
	}
      } else {
	for (k = 0; k < searchChars.length; k++) {
	   if (Character.toLowerCase(text[i+k])!=lowerSearchChars[k])
	    break;
	}
      }
      if (k==searchChars.length) {
	select(i, i + searchChars.length);
	searchPos = i;
	return true;
      }
    }
    cssLayout.clearSelection();
    // Wraps to the end, so the next call starts at the last position that can hold the search text.
    searchPos = textLength;
    return false;
  }

  // select the given range
  private final void select(int s, int e)
  {
    DTextNode startNode = null, endNode = null;
    int sOffset = 0, eOffset = 0;

    for (int i = 0; i < nodeCount; i++) {
      DTextNode n = textNodes[i];
      int nodeOffset = nodeOffsets[i];
      // Node i covers flat offsets from nodeOffsets[i] up to but not including nodeOffsets[i] plus
      // its length. With nodes of 5 and 3 chars, offset 6 is in the second node at local offset 1.
      if (s >= nodeOffset && s < nodeOffset+n.chars.length) {
	startNode = n;
	sOffset = s - nodeOffset;
      }
      // e is one past the match, so a match ending at a node's last character ends in that node.
      if (e > nodeOffset && e <= nodeOffset+n.chars.length) {
	endNode = n;
	eOffset = e - nodeOffset;
      }
    }

    // If either end falls in no node, nothing is scrolled or selected.
    if (startNode != null && endNode != null) {
      // scroll the selection into view.
      // find the bounding box of the start selection.
      TheView v = doc.getDomView();
      if (v != null) {
	Rectangle bounds = new Rectangle();
	v.findBoundingBox(startNode, bounds);
	if (bounds.width > 0) {
	  DocumentGui docGui = cssLayout.gui;
	  // Scroll only when a corner of the start node's box is off screen, bringing its top-left
	  // corner into place.
	  if (!docGui.isVisibleOnScreen(bounds.x, bounds.y) || 
	    !docGui.isVisibleOnScreen(bounds.x + bounds.width, bounds.y + bounds.height)) {
	    docGui.setScrollPosition(bounds.x, bounds.y);
		  }

	}
      }
      cssLayout.selection.selectRange(startNode, sOffset, endNode, eOffset);
      cssLayout.hasSelection = true;
      cssLayout.gui.reqRepaint();  // actual selection draw will happen on paint of doc.
    }
  }

  // re-initialise text
  private final void init()
  {
    // Remember the version so findNext and findPrevious can tell when the text is stale.
    this.docVersion = doc.changeCount;
    this.text = new char[1024];
    this.textLength = 0;
    this.nodeOffsets = new int[16];
    this.textNodes = new DTextNode[16];
    this.nodeCount = 0;
    collectText(doc.getDocumentDElement());
  }

  // scan document for text, and store in contiguous text[] array
  private final void collectText(DNode node)
  {
    if (node instanceof DTextNode) {
      if (nodeCount >= textNodes.length) {
	DTextNode[] newNodes = new DTextNode[textNodes.length * 2];
	System.arraycopy(textNodes, 0, newNodes, 0, nodeCount);
	textNodes = newNodes;

	int[] newOffsets = new int[textNodes.length * 2];
	System.arraycopy(nodeOffsets, 0, newOffsets, 0, nodeCount);
	nodeOffsets = newOffsets;
      }
      textNodes[nodeCount] = (DTextNode) node;
      // A node's offset is the length of all text before it in depth-first order.
      nodeOffsets[nodeCount] = textLength;
      nodeCount++;

      char[] chars = ((DTextNode) node).chars;
      if (textLength + chars.length >= text.length) {
	int newSize;
	// Keep doubling until the text fits with room to spare. With 1024 slots, 1000 used and 3000
	// incoming, the size becomes 4096.
	for (newSize = text.length * 2; textLength + chars.length >= newSize; newSize *= 2)
	  ;
	char[] newText = new char[newSize];
	System.arraycopy(text, 0, newText, 0, text.length);
	text = newText;
      }
      System.arraycopy(chars, 0, text, textLength, chars.length);
      textLength += chars.length;
      // Text nodes end the scan, so their children are never visited.
      return;
    }
    for (DNode child = node.getFirstDChild(); child != null; child = child.next) {
      collectText(child);
    }
  }
}
