/*
 * Caches a form's control list and a name index, and rebuilds both when the document's changeCount
 * moves. rebuild first lets the form add its registered controls that are still attached, then
 * walks the form's subtree depth-first, keeping only controls whose getDForm is this form. Each
 * name maps to a single element, or to a DFlatList once a second control shares that name.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * Live list of a form's controls, rebuilt whenever the document's changeCount differs from the value stored
 * at the last rebuild.
 */
final class DFormList extends DynamicList implements NodeList, HTMLCollection
{
  private DFormElement form;
  private Vector items;
  private HashArray namedIndex;
  private int docVersion;

  protected DFormList (DFormElement formElem)
  {
    form = formElem;
  }

  /**
   * Builds into fresh locals and assigns the fields only at the end, then records changeCount so
   * the accessors skip rebuilding until the document changes again.
   */
  void rebuild ()
  {
    Vector itemList = new Vector(10);
    HashArray namedItemIndex = new HashArray(Defs.NO_SYNCHRONIZATION);
    form.rebuildIndex(namedItemIndex, itemList);
    indexTree(form, namedItemIndex, itemList);
    namedItemIndex.sealObject();
    namedIndex = namedItemIndex;
    items = itemList;
    docVersion = form.doc.changeCount;
  }

  private void indexTree (DNode elem, HashArray namedItemIndex, Vector itemList)
  {
    indexNode(elem, namedItemIndex, itemList);
    DNode child = elem.first;
    while (child != null) {
      indexTree(child, namedItemIndex, itemList);
      child = child.next;
    }
  }

  /**
   * Admits submittable controls and those with nameId 15, and only those whose form is this one;
   * the contains check keeps a control that is both registered and inside the subtree from being
   * listed twice.
   */
  void indexNode (DNode node, HashArray namedItemIndex, Vector itemList)
  {
    if (node instanceof FormTypeElement) {
      FormTypeElement content = (FormTypeElement)node;
      if (content.isSubmittable() || content.nameId == 15) {
        if (content.getDForm() == form && !itemList.contains(content)) {
          itemList.addElement(content);
          indexByName(content, namedItemIndex);
        }
      }
    }
  }

  private void indexByName (FormTypeElement content, HashArray namedItemIndex)
  {
    String name = content.getDName();
    if (name == null || name.length() <= 0) {
      // Ignore unnamed elements
      return;
    }
    // The first control under a name is stored bare; the second turns the entry into a DFlatList
    // holding both, and any later ones are appended to that list.
    HashArray.Entry pair = namedItemIndex.ensureEntry(name);
    Object value = pair.value;
    if (value == null) {
      pair.value = content;
      return;
    }
    DFlatList list;
    if (value instanceof DElement) {
      list = new DFlatList();
      list.add((DElement)value);
      pair.value = list;
    }
    else {
      list = (DFlatList)value;
    }
    list.add(content);
  }

  public Node item (int index)
  {
    if (form.doc.changeCount != docVersion){
      rebuild();
    }
    if (index < 0 || items.size() <= index) {
      return null;
    }
    return (Node)items.elementAt(index);
  }

  protected Object script_item (int index, DynEnv denv)
  {
    return item(index);
  }

  public int getLength ()
  {
    if (form.doc.changeCount != docVersion){
      rebuild();
    }
    return items.size();
  }

  /**
   * For a shared name this returns the first control, while script_namedItem returns the whole
   * DFlatList.
   */
  public Node namedItem (String name)
  {
    if (form.doc.changeCount != docVersion){
      rebuild();
    }
    Object item = namedIndex.get(name);
    if (item instanceof DFlatList) {
      // Return first item by default
      DFlatList items = (DFlatList)item;
      item = items.item(0);
    }
    return (Node)item;
  }

  protected Object script_namedItem (String name, DynEnv denv)
  {
    if (form.doc.changeCount != docVersion){
      rebuild();
    }
    return namedIndex.get(name);
  }

}
