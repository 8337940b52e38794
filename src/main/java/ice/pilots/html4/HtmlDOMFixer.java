/*
 * Repairs a node tree while nodes are added one at a time, so that each node lands under an
 * ancestor whose table row lists it, inside synthetic wrapper elements, moved elsewhere, or
 * dropped. fix is the entry point: it honours the deferred and pending state, calls insertInto
 * once with strict set and once without it, and otherwise moves the node in front of an enclosing
 * 79 element. insertInto handles special token pairs, then looks the child up in ALLOWED_CHILDREN
 * through the zone's NODE_FLAGS row, then climbs ancestors and calls tryWrap at each. tryWrap
 * recursively searches for wrapper chains. The methods share inserted, visited, strict and the
 * once-only flags for tokens 41, 13 and 43.
 */
package ice.pilots.html4;

import java.util.Stack;

/**
 * This class fixes a document by inserting and possibly shifting nodes
 * so that every node ends up below a parent that allows it.
 */
class HtmlDOMFixer {

  /**
   * Row r lists the child token ids that a parent whose NODE_FLAGS low byte is r accepts directly.
   * Membership tests ignore order, but tryWrap tries wrapper candidates in row order, so
   * reordering a row can change which synthetic wrapper gets built.
   */
  private final static int[][] ALLOWED_CHILDREN = {
    /*  0  */	{},										// keep 0 index empty
    /*  1  */	{92,  1,  2,  3,  5,  7,  9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 42, 44, 45, 46, 47, 50, 51, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95 },
    /*  2  */	{92,  1,  2,  3,  4,  5,  7,  9, 10, 11, 12, 14, 15, 17, 18, 19, 23, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95 },
    /*  3  */	{92,  1,  2,  3,  5,  7,  9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 60, 64, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95 },
    /*  4  */	{92,  1,  2,  3,  4,  5,  7,  9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91, 95 },
    /*  5  */	{92,  2,  3,  5,  7,  9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 50, 51, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95 },
    /*  6  */	{ 4,  6, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 56, 58, 59, 61, 64, 66, 79, 90 },
    /*  7  */	{92,  1,  2,  3,  4,  7,  9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 46, 47, 49, 50, 51, 55, 56, 59, 60, 61, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95 },
    /*  8  */	{92,  1,  2,  3,  5,  7, 10, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 67, 68, 69, 70, 71, 73, 74, 75, 82, 88, 89, 91 },
    /*  9  */	{22, 28 },
    /* 10  */	{25, 53, 56, 61, 90, 79,  1, 73, 92, 14, 31, 95 },
    /* 11  */	{92,  1,  2,  3,  4,  5,  7,  9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95 },
    /* 12  */	{92,  1,  2,  3,  5,  7,  9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95 },
    /* 13  */	{62, 63, 70 },
    /* 14  */	{63 },
    /* 15  */	{92 },
    /* 16  */	{92,  1,  2,  3,  4,  5,  7,  9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 52, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95 },
    /* 17  */	{92,  2,  3,  4,  5,  7,  9, 10, 11, 12, 14, 17, 18, 19, 24, 25, 26, 27, 29, 31, 35, 36, 37, 38, 39, 40, 42, 44, 46, 50, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 72, 73, 74, 75, 77, 78, 79, 88, 89, 90, 91, 95 },
    /* 18  */	{16, 20, 21, 70, 80, 83, 85 },
    /* 19  */	{70, 76, 87, 59 },
    /* 20  */	{20 },
    /* 21  */	{70, 76, 81, 84 },
    /* 22  */	{ 8, 49, 54, 57, 60, 70, 76, 86 },
    /* 23  */	{92 },
    /* 24  */	{13, 34, 41, 58, 70 },
    /* 25  */	{33, 34, 58 },
    /* 26  */	{43 },
    /* 27  */	{92,  1,  2,  3,  4,  5,  7,  9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91, 95	},
  };

  /**
   * Indexed by token id. Ids 92, 93 and 94 are never set and stay 0, and ids of 96 or more are
   * handled by explicit bounds checks.
   */
  private final static int[] NODE_FLAGS = new int[96];

  // low byte: row in ALLOWED_CHILDREN; bits 0x100, 0x200 and 0x400 are tested while inserting
  static {
    NODE_FLAGS[ 0] = 26;
    // Worked example: 1797 is 0x705, which gives row 5 with bits 0x100, 0x200 and 0x400 all set.
    // The next entry, 769 or 0x301, gives row 1 with 0x100 and 0x200 but no 0x400, so it stops the
    // lenient ancestor climb while 1797 does not.
    NODE_FLAGS[ 1] = 1797;
    NODE_FLAGS[ 2] = 769;
    NODE_FLAGS[ 3] = 769;
    NODE_FLAGS[ 4] = 771;
    NODE_FLAGS[ 5] = 775;
    NODE_FLAGS[ 6] = 512;
    NODE_FLAGS[ 7] = 1793;
    NODE_FLAGS[ 8] = 512;
    NODE_FLAGS[ 9] = 512;
    NODE_FLAGS[10] = 769;
    NODE_FLAGS[11] = 769;
    NODE_FLAGS[12] = 1796;
    NODE_FLAGS[13] = 2;
    NODE_FLAGS[14] = 512;
    NODE_FLAGS[15] = 785;
    NODE_FLAGS[16] = 769;
    NODE_FLAGS[17] = 1796;
    NODE_FLAGS[18] = 769;
    NODE_FLAGS[19] = 1793;
    NODE_FLAGS[20] = 512;
    NODE_FLAGS[21] = 532;
    NODE_FLAGS[22] = 516;
    NODE_FLAGS[23] = 772;
    NODE_FLAGS[24] = 769;
    NODE_FLAGS[25] = 1802;
    NODE_FLAGS[26] = 1796;
    NODE_FLAGS[27] = 1801;
    NODE_FLAGS[28] = 1;
    NODE_FLAGS[29] = 769;
    NODE_FLAGS[30] = 784;
    NODE_FLAGS[31] = 1793;
    NODE_FLAGS[32] = 1803;
    NODE_FLAGS[33] = 512;
    NODE_FLAGS[34] = 793;
    NODE_FLAGS[35] = 1793;
    NODE_FLAGS[36] = 1793;
    NODE_FLAGS[37] = 1793;
    NODE_FLAGS[38] = 1793;
    NODE_FLAGS[39] = 1793;
    NODE_FLAGS[40] = 1793;
    NODE_FLAGS[41] = 22;
    NODE_FLAGS[42] = 512;
    NODE_FLAGS[43] = 24;
    NODE_FLAGS[44] = 1793;
    NODE_FLAGS[45] = 1796;
    NODE_FLAGS[46] = 512;
    NODE_FLAGS[47] = 512;
    NODE_FLAGS[48] = 772;
    NODE_FLAGS[49] = 512;
    NODE_FLAGS[50] = 769;
    NODE_FLAGS[51] = 780;
    NODE_FLAGS[52] = 769;
    NODE_FLAGS[53] = 516;
    NODE_FLAGS[54] = 512;
    NODE_FLAGS[55] = 1798;
    NODE_FLAGS[56] = 778;
    NODE_FLAGS[57] = 512;
    NODE_FLAGS[58] = 795;
    NODE_FLAGS[59] = 795;
    NODE_FLAGS[60] = 775;
    NODE_FLAGS[61] = 1802;
    NODE_FLAGS[62] = 782;
    NODE_FLAGS[63] = 527;
    NODE_FLAGS[64] = 513;
    NODE_FLAGS[65] = 512;
    NODE_FLAGS[66] = 776;
    NODE_FLAGS[67] = 769;
    NODE_FLAGS[68] = 769;
    NODE_FLAGS[69] = 769;
    NODE_FLAGS[70] = 791;
    NODE_FLAGS[71] = 781;
    NODE_FLAGS[72] = 1793;
    NODE_FLAGS[73] = 1793;
    NODE_FLAGS[74] = 769;
    NODE_FLAGS[75] = 1793;
    NODE_FLAGS[76] = 791;
    NODE_FLAGS[77] = 769;
    NODE_FLAGS[78] = 769;
    NODE_FLAGS[79] = 786;
    NODE_FLAGS[80] = 19;
    NODE_FLAGS[81] = 516;
    NODE_FLAGS[82] = 783;
    NODE_FLAGS[83] = 531;
    NODE_FLAGS[84] = 516;
    NODE_FLAGS[85] = 531;
    NODE_FLAGS[86] = 783;
    NODE_FLAGS[87] = 533;
    NODE_FLAGS[88] = 1793;
    NODE_FLAGS[89] = 1793;
    NODE_FLAGS[90] = 1802;
    NODE_FLAGS[91] = 1793;
    NODE_FLAGS[95] = 1793;
  }

  protected DDocument doc;
  private   DMapElement mapElement;
  /**
   * The node being placed. tryWrap replaces it with the outermost wrapper it builds, and sets it
   * to null once it has put the chain in the head itself.
   */
  private   DNode inserted;
  /**
   * Token ids already tried as wrappers during one search; this stops tryWrap's recursion from
   * cycling through rows that list each other.
   */
  private   boolean[] visited;
  /**
   * strict is set by fix for each pass. The seen flags give tokens 41, 13 and 43 special treatment
   * after their first placement, and nothing here resets them.
   */
  private   boolean strict = true, headSeen = false, tableSeen = false, bodySeen = false;
  /**
   * Set when a 86 is accepted directly, so that a later 86 that is not accepted pins deferredNode.
   */
  private   boolean deferred = false;
  /**
   * Once this is set, fix returns it for every later node without inserting anything.
   */
  DNode  	deferredNode;
  /**
   * The 79 ancestor that a node of type 1 or 71 was moved in front of; fix sends the next 16, 80,
   * 81, 83, 85 or 87 back into it.
   */
  DNode  	pending;
  /**
   * The last 14 appended directly into a 81, kept so clearTrailing can remove it and the 14
   * siblings before it.
   */
  private   DNode trailing;
  private   boolean fosterParenting= false;
  /**
   * 49 nodes that insertInto holds back until flushLeading places them at the start of the body.
   */
  private   Stack leading;

  HtmlDOMFixer(DDocument doc) {
    this.doc = doc;
  }

  /**
   * Returns true when the node has a child. Otherwise it climbs, returning false on meeting a 64,
   * 26 or 81 (the node itself included) before any level where the current node is not its
   * parent's first child. It returns true at such a level or at the root. Example: a childless
   * node that is the first child of a 81 gives false, while the same node as a second child gives
   * true.
   */
  boolean hasContent(DNode node) {
    if (node.getFirstDChild() != null) return true;
    DNode parent;
    while (node != null) {
      switch (node.nameId) {
	case 64: case 26: case 81: return false;
      }
      if ((parent = node.getParentDNode()) != null
	  && (parent == null || parent.getFirstDChild() != node)) return true;
      node = parent;
    }
    return true;
  }

  /**
   * A fixed table independent of NODE_FLAGS: parent 1 takes 31 or 7, parent 3 takes 1, parent 7
   * takes 31 or 1, and parent 31 takes 7 or 1. Every other parent id gives false.
   */
  boolean accepts(DElement parent, int childToken) {
    boolean result = false;
    switch (parent.nameId) {
      case 1:
        result = childToken == 31
                   || childToken == 7;
        break;
      case 3:
        result = childToken == 1;
        break;
      case 7:
        result = childToken == 31
                   || childToken == 1;
        break;
      case 31:
        result = childToken == 7
                   || childToken == 1;
        break;
    }
    return result;
  }

  /**
   * Children 58 and 59 fit anywhere, 60 fits under 45, and 81 fits under 71. Otherwise parent ids
   * of 96 or more give false, and the parent's flag decides: 0x400 set gives true, 0x100 without
   * 0x400 gives false, and neither gives true. Example: parent 1 (1797) gives true, parent 2 (769)
   * false, and parent 6 (512) true.
   */
  boolean canHold(DNode parent, int childToken) {
    int parentTokenType = parent.nameId;
    switch (childToken) {
      case 58: case 59:
        return true;
      case 60:
        if (parentTokenType == 45) return true;
        break;
      case 81:
        if (parentTokenType == 71) return true;
        break;
    }
    if(parentTokenType >= NODE_FLAGS.length) return false;
    int flag = NODE_FLAGS[parentTokenType];
    if ((flag & 0x00000400) != 0) return true;
    else if ((flag & 0x00000100) != 0) return false;
    return true;
  }

  /**
   * Clears pending and returns it. With clearLast it follows the last link twice from it, so
   * pending must be set in that case or the dereference throws a NullPointerException.
   */
  DNode takePending(boolean clearLast) {
    DNode result = pending;
    pending = null;
    return (clearLast)? result.last.last: result;
  }


  boolean hasPending() {
    return pending == null? false: true;
  }

  /**
   * Removes the trailing node and each directly preceding sibling of type 14, stopping at the
   * first other node or at the start of the list. The parent is read once up front because every
   * removed node shares it.
   */
  void clearTrailing() {
    if (trailing != null) {
      DNode node = trailing, parent = trailing.getParentDNode(), next;
      while(node != null && node.nameId == 14) {
	next = node.getPreviousDSibling();
	parent.removeDChild(node);
	node = next;
      }
      trailing = null;
    }
  }

  /**
   * Returns the zone for following nodes: the node itself when its row lets it hold children,
   * otherwise the place it landed or the unchanged zone.
   */
  DNode fix(DNode insertionZone, DNode node) {
    if (deferredNode != null) return deferredNode;
    this.inserted = node;
    int insertionZoneTokenType = insertionZone.nameId,
      childTokenType     = node.nameId;
    // While a node waits in pending, these token types go inside the pending node instead of here.
    // pending is cleared first so that the recursive call does not redirect again.
    if (pending != null) {
      switch (childTokenType) {
        case 16: case 80: case 81:
        case 83: case 85: case 87: {
	  DNode nestedPending = pending;
	  pending = null;
          return fix(nestedPending, node);
	}
	default: {
	  // tryWrap reads and marks visited, so each search needs a fresh array.
	  visited = new boolean[NODE_FLAGS.length];
	  // Other nodes are placed in front of pending when pending sits directly in this zone and a
	  // wrapper chain fits. inserted is null when tryWrap has already put the chain in the head.
	  if (pending.getParentDNode() == insertionZone
	    && tryWrap(insertionZoneTokenType, childTokenType)) {
	    if (inserted != null) insertionZone.insertDChildBefore(inserted, pending);
	    return node;
	  }
	}
      }
    }
    // New content in trailing's own parent drops the record, so clearTrailing will no longer
    // remove those nodes.
    if (trailing != null && insertionZone == trailing.getParentDNode()) trailing = null;
    // The first pass is strict. The second pass lets the ancestor climb pass zones that have both
    // 0x100 and 0x400, and lets tryWrap use 87 wrappers despite their 0x200 bit. strict stays
    // false after a second pass until the next call.
    strict = true;
    DNode result = insertInto(insertionZone, node, childTokenType);
    if (result == null) {
      strict = false;
      result = insertInto(insertionZone, node, childTokenType);
      if (result == null) {
        // Both passes failed: a 79 child or a 80 zone retries from the zone's parent.
        if (childTokenType == 79 || insertionZoneTokenType == 80) {
          return fix(insertionZone.getParentDNode(), node);
	}
        else if (insertionZoneTokenType == 79
                   || insertionZoneTokenType == 87
		     || insertionZoneTokenType == 80) {
          // Walks from the zone up to the nearest 79 and inserts the node as that element's
          // preceding sibling.
          DNode cell = insertionZone;
          while(cell != null && cell.nameId != 79) cell = cell.getParentDNode();
          DNode table = cell.getParentDNode();
          if (table != null) {
            table.insertDChildBefore(node, cell);
            switch (node.nameId) {
              // For 1 (row 5) and 71 (row 13) the row test passes, so the 79 becomes pending and
              // the moved node is returned to receive following children.
              case 1: case 71: {
                if ((NODE_FLAGS[node.nameId] & 0xff) != 0) {
                  pending = cell;
                  return node;
		}
	      }
	    }
          }
        }
      }
      // A node that is still unplaced leaves the caller in the same zone.
      if (result == null) result = insertionZone;
    }
    return result;
  }

  /**
   * Decides whether a 59 zone keeps children appended to it; when it is off, insertInto returns
   * the zone and the child is not attached.
   */
  void setFosterParenting(boolean yesOrNo) {
    fosterParenting = yesOrNo;
  }

  /**
   * Each popped node goes before the body's current first child. Popping reverses push order and
   * inserting at the front reverses it back, so A pushed before B ends as A, B at the body's
   * start. The body must exist.
   */
  void flushLeading()  {
    if (leading != null) {
      DElement body = doc.getDBody();
      while(!leading.isEmpty())
        body.insertDChildBefore((DNode)leading.pop(), body.getFirstDChild());
      leading.removeAllElements();
      leading = null;
    }
  }

  /**
   * Returns the zone for following nodes, or null when this pass cannot place the node.
   */
  private DNode insertInto(DNode insertionZone, DNode node, int childTokenType) {
    int insertionZoneTokenType = insertionZone.nameId;
    /* Preprocessing:
     * Recognize and process structure-bearing nodes
     */
    if (insertionZoneTokenType == 93) {
      if (childTokenType == 92)
        return insertionZone.appendDChild(node);
      else
        return insertInto(insertionZone.getParentDNode(), node, childTokenType);
    }
    else {
      switch (childTokenType) {
        // 93 and 94 are appended to whatever zone is current.
        case 93: case 94: {
          return insertionZone.appendDChild(node);
        }
        case 46: {
          switch (insertionZoneTokenType) {
            case 1: {
              // Under a 1, a first child that is a single-space text node is removed before the 46
              // is appended. The zone, not the 46, is returned.
              DNode child = insertionZone.getFirstDChild();
              if (child != null && child.nameId == 92) {
                char[] text = ((DTextNode)child).chars;
                if (text != null &&  text.length == 1 && text[0] == ' ') insertionZone.removeDChild(child);
              }
              insertionZone.appendDChild(node);
              return insertionZone;
            }
          }
          break;
        }
        case 49: {
          // collected for the body unless a 13 element lies between here and the 43 element
          boolean lead = true;
	  // The loop stops at a 43 or, when there is none above, at the root.
	  for (DNode ancestor = insertionZone; ancestor != null && ancestor.nameId != 43; ancestor = ancestor.getParentDNode()) {
	    if (ancestor.nameId == 13) {
	      lead = false;
	      break;
	    }
          }
          // The node is held on leading and not attached now; the zone is returned unchanged.
          if (lead) {
	    if (leading == null) leading = new Stack();
	    leading.addElement(node);
            return insertionZone;
          }
          break;
        }
        case 43: {
          // A second 43 is discarded. The first one only sets bodySeen and goes on to normal
          // placement.
          if (bodySeen) return insertionZone;
          else bodySeen = true;
          break;
        }
        case 13: {
          // A second 13 is passed to the body's adopt. Without a body, it is appended to the
          // document element and returned as the new zone.
          if (tableSeen) {
            DElement body = doc.getDBody();
	    if (node != null) {
	      if (body != null) body.adopt((DElement)node, false);
	      else {
	        doc.getDocumentDElement().appendDChild(node);
		insertionZone = node;
	      }
	    }
	    else insertionZone = null;
	    return insertionZone;
          }
          else tableSeen = true;
          break;
        }
      }
      // After a 13 has been seen, a 14 aimed at a 43 goes to the document's body instead.
      if (insertionZoneTokenType == 43 && tableSeen && childTokenType == 14) {
        DNode body = insertionZone.doc.getDBody();
	body.appendDChild(node);
	return node;
      }
      else if (insertionZoneTokenType == 59) {
        if (fosterParenting) return insertionZone.appendDChild(node);
	else return insertionZone;
      }
      else if (insertionZoneTokenType == 58 && (childTokenType != 33 && childTokenType != 34)) {
	return insertionZone;
      }
      else if (insertionZoneTokenType >= NODE_FLAGS.length || childTokenType >= NODE_FLAGS.length) {
	insertionZone.appendDChild(node);
	return (childTokenType == 92)? insertionZone: node;
      }
      int flag = NODE_FLAGS[insertionZoneTokenType];
      if (flag >= 0) {
	// Direct placement when the zone's row lists the child. Line-level note: it appends inserted,
	// which fix set to the node.
	int[] permittedTypes = ALLOWED_CHILDREN[flag & 0x000000ff];
	for (int i = 0; i < permittedTypes.length; i++) {
	  if (permittedTypes[i] == childTokenType) {
            if  (childTokenType == 41) {
              // A second 41 is not appended; the existing head is returned as the zone.
              if (headSeen) return  insertionZone.doc.getHead();
              else headSeen = true;
            }
	    else if (childTokenType == 86) deferred = true;
            insertionZone.appendDChild(inserted);
            if (childTokenType == 14 && insertionZoneTokenType == 81) trailing = inserted;
            // Nodes with row 0 cannot hold children, so their parent is returned. Example: 14 has
            // 512, row 0, so after appending a 14 the zone itself comes back, while a 1 (row 5) is
            // returned as the new zone.
            if ((NODE_FLAGS[node.nameId] & 0xff) != 0) return node;
	    else return node.getParentDNode();
	  }
	}
      }
      // From here on the child is not directly allowed. Single-space text is dropped, and other
      // text continues to the climb, where it gets only this zone's wrapper search.
      if (childTokenType == 92) {
        if (((DTextNode)node).isSingleSpace()) return insertionZone;
      }
      else if (childTokenType == 41) {
        // A second 41 fails both passes.
        if (headSeen) return null;
        else headSeen = true;
      }
      else if (childTokenType == 86 && deferred) {
        deferredNode = insertionZone;
        return deferredNode;
      }
      else if (childTokenType == 55) mapElement = (DMapElement)node;
      else if (childTokenType == 6 &&  insertionZoneTokenType != 55) {
	if (mapElement != null) {
	  mapElement.appendDChild(node);
          return insertionZone;
        }
      }
      else if (childTokenType == 57 &&  headSeen) {
        DNode head = doc.getHead();
	if (head != null) {
          head.appendDChild(node);
          return insertionZone;
        }
      }
    }
    // One visited array serves the whole climb, so a token tried as a wrapper under a lower
    // ancestor is not tried again higher up.
    visited = new boolean[NODE_FLAGS.length];
    for (DNode ancestor = insertionZone; ancestor != null;) {
      if (insertionZoneTokenType >= NODE_FLAGS.length) {
        ancestor.appendDChild(node);
        return (childTokenType == 92)? ancestor: node;
      }
      if (insertionZoneTokenType == 81 && childTokenType == 87) {
        DElement parent = (DElement)ancestor.getParentDNode();
        // Only when the 81 is empty and its parent is synthetic: the parent becomes real and
        // adopts the node, and the 81 stays the zone.
        if (parent.getSynthetic() && !ancestor.hasChildNodes()) {
	  parent.setSynthetic(false);
          parent.adopt((DElement)node);
          return ancestor;
        }
      }
      else if (insertionZoneTokenType == 60 && childTokenType == 45) return ancestor;
      else if (insertionZoneTokenType == 73 && childTokenType == 26) return ancestor.appendDChild(node);
      else if (insertionZoneTokenType == 43) {
	// After a 13, a 43 zone tries wrapping against row 2 (13's row) and appends the result to the
	// document's body.
	if (tableSeen && doc.getDBody() != null && tryWrap(13, childTokenType)) return doc.getDBody().appendDChild(inserted);
      }
      else if (childTokenType == 31 && insertionZoneTokenType == 79) {
        // A 31 in a 79 zone gets a synthetic 80, 87, 81 chain created under the 79, and the 31
        // goes into the innermost element.
        DElement tbody = doc.createElement(80);
        tbody.setSynthetic(true);
        ancestor.appendDChild(tbody);
        DElement tr = doc.createElement(87);
        tr.setSynthetic(true);
        tbody.appendDChild(tr);
        DElement td = doc.createElement(81);
        td.setSynthetic(true);
        tr.appendDChild(td);
        return td.appendDChild(node);
      }
      // Row 10 belongs to zones 25, 56, 61 and 90. A 64 is appended and the zone kept. Any other
      // child except 53 that enters such a zone while it is empty is wrapped in a synthetic 53.
      // Otherwise text restarts from the parent.
      if ((NODE_FLAGS[insertionZoneTokenType] & 0xff) == 10) {
	if (childTokenType == 64) {
	  ancestor.appendDChild(node);
	  return ancestor;
        }
        else if (childTokenType != 53 && !ancestor.hasChildNodes()) {
	  if (childTokenType == 64) return ancestor.appendDChild(node);
	  else {
	    DElement table = doc.createElement(53);
	    ancestor.appendDChild(table);
	    table.setSynthetic(true);
	    table.appendDChild(node);
          }
	  return node;
	}
	else if (node instanceof DTextNode) return insertInto(ancestor.getParentDNode(), node, childTokenType);
      }
      else if (insertionZoneTokenType == 7 &&
        (childTokenType == 64
        || childTokenType == 27
        || childTokenType == 25)) {
        ancestor.appendDChild(node);
        return node;
      }
      else if (insertionZoneTokenType == 1
        && (childTokenType == 64
        || childTokenType == 17
        || childTokenType == 26
        || (childTokenType >= 35 && childTokenType <= 40) ) ) {
        ancestor.appendDChild(node);
        return node;
      }
      else if (childTokenType == 53 && !(insertionZoneTokenType == 53 || insertionZoneTokenType == 31)) {
        // A 53 under a 64 becomes a sibling of the nearest enclosing 53, appended to that 53's
        // parent.
        if (insertionZoneTokenType == 64) {
          for (DNode parent = ancestor.getParentDNode(); parent != null; parent = parent.getParentDNode()) {
	    if (parent.nameId == 53) {
	      parent.getParentDNode().appendDChild(node);
              return node;
	    }
          }
	}
        DNode parent;
        // Walks up from ancestor. A 1 directly in a 61 is moved inside the new node, which then
        // goes at the end of the 61. Reaching a 53 either marks a synthetic one real, or moves the
        // current child into the new node and appends that after the 53. The type variable follows
        // each parent, so after a full walk it holds the root's id.
        for (DNode child = ancestor; child != null; child = parent) {
          parent = child.getParentDNode();
          if (parent != null) {
            int parentTokenType = parent.nameId;
            if (parentTokenType == 1) {
              DNode pParent = parent.getParentDNode();
	      if (pParent.nameId == 61) {
                pParent.removeDChild(parent);
	        inserted.appendDChild(parent);
                pParent.appendDChild(inserted);
                return child;
	      }
	    }
            else if (parentTokenType == 53) {
	      if (((DElement)parent).getSynthetic()) ((DElement)parent).setSynthetic(false);
	      else {
                parent.removeDChild(child);
	        inserted.appendDChild(child);
                parent.getParentDNode().appendDChild(inserted);
	      }
	      return insertionZone;
	    }
            insertionZoneTokenType = parentTokenType;
          }
	}
        // If that id is not 90, the node is wrapped in a synthetic 90 given a left margin.
        if (insertionZoneTokenType != 90) {
	  DElement INS = doc.createElement(90);
	  INS.setAttribute("style", "margin-left: 13px");
	  ancestor.appendDChild(INS);
	  INS.setSynthetic(true);
	  return INS.appendDChild(node);
        }
      }
      else if (insertionZoneTokenType == 31) {
        // A 31 zone takes these six types directly.
        if (childTokenType == 90 || childTokenType == 64 || childTokenType == 17	|| childTokenType == 27
          || childTokenType == 42 || childTokenType == 53) {
          return ancestor.appendDChild(node);
        }
      }
      else if (insertionZoneTokenType == 73 || insertionZoneTokenType == 64) {
        if (childTokenType == 79) return ancestor.appendDChild(node);
      }
      else if (childTokenType == 53 &&  insertionZoneTokenType == 53) {
        // A 53 inside a 53 becomes a sibling of the outer one.
        ancestor.getParentDNode().appendDChild(inserted);
        return node;
      }
      // Appends the outermost wrapper built by tryWrap, unless tryWrap already put it in the head
      // and cleared inserted.
      if (tryWrap(insertionZoneTokenType, childTokenType)) {
	if (inserted != null) ancestor.appendDChild(inserted);
        if ((NODE_FLAGS[node.nameId] & 0xff) != 0) return node;
	else return node.getParentDNode();
      }
      if (ancestor != null) {
      	// A zone with 0x100 stops the climb in the strict pass, and in the lenient pass only if
      	// 0x400 is also clear. Example: zone 1 (1797) stops the strict pass but lets the lenient
      	// one climb, zone 2 (769) stops both, and zone 6 (512) stops neither. Text never climbs.
      	if ((NODE_FLAGS[insertionZoneTokenType] & 0x100) != 0) {
          if (strict) return null;
          else if ((NODE_FLAGS[insertionZoneTokenType] & 0x400) == 0) return null;
        }
        if (childTokenType == 92) return null;
        ancestor = ancestor.getParentDNode();
	if (ancestor != null) insertionZoneTokenType = ancestor.nameId;
      }
    }
    return null;
  }

  /**
   * Depth-first search for wrapper tokens that connect the zone to the child. The chain is built
   * as the recursion unwinds: the deepest level wraps inserted in a new synthetic element, each
   * outer level wraps that, and inserted ends as the outermost wrapper. Example: if the zone's row
   * lacks C but lists W, and W's row lists C, one synthetic W is created around the node.
   */
  private final boolean tryWrap(int insertionZoneTokenType, int childTokenType) {
    int flag = NODE_FLAGS[insertionZoneTokenType];
    // Flag 0 occurs only for the unassigned ids 92, 93 and 94.
    if (flag == 0) {	  // states w/o children
      visited[insertionZoneTokenType] = true;
      return false;
    }
    int[] child_tokens = ALLOWED_CHILDREN[flag & 0xff];
    for (int i = 0; i < child_tokens.length; i++) {
      if (child_tokens[i] == childTokenType) {
        return true;
      }
    }
    visited[insertionZoneTokenType] = true;
    // Stops once inserted is null, since nothing is left to wrap.
    for (int i = 0; i < child_tokens.length && inserted != null; i++) {
      int wrappedType = child_tokens[i];
      // Skips visited tokens and tokens with 0x200, except 87 in the lenient pass. Example: 2
      // (769) has 0x200 and is never a wrapper, while 13 (flag 2) can be one.
      if (visited[wrappedType] ||
        !((!strict && wrappedType == 87) || (NODE_FLAGS[wrappedType] & 0x200) == 0))
        continue;
      if (tryWrap(wrappedType, childTokenType)) {
        // A deeper level already put the chain in the head, so success is passed up without
        // another wrapper.
        if (inserted == null) return true;
        else if (wrappedType == 41) {
          // When a head exists the chain goes into it; otherwise a synthetic 41 is created under
          // the document element to hold it. Either way the caller appends nothing.
          if (headSeen) {
	    DNode head  = doc.getHead();
	    if (head != null) {
	      head.appendDChild(inserted);
	      inserted = null;
            }
	    else {
              DElement e = doc.createElement(wrappedType);
              doc.getDocumentDElement().appendDChild(e);
              e.setSynthetic(true);
	      e.appendDChild(inserted);
	      inserted = null;
	    }
	    return true;
	  }
          else headSeen = true;
        }
        else if (wrappedType == 13) {
          // A second 13 or 43 wrapper makes this whole level fail instead of trying the remaining
          // candidates.
          if (tableSeen) return false;
          else tableSeen = true;
        }
        else if (wrappedType == 43) {
          if (bodySeen) return false;
          else bodySeen = true;
        }
	DElement e = doc.createElement(wrappedType);
        e.setSynthetic(true);
	e.appendDChild(inserted);
	inserted = e;
	return true;
      }
    }
    return false;
  }
}
