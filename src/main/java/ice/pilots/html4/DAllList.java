/*
 * Keeps a document-order list of the elements under one node, plus lookup tables by id, by name
 * and by either. The tables are rebuilt from scratch whenever the document's change count differs
 * from the one recorded at the last build. Every public accessor checks that count first, so
 * results follow edits on the next read. A key that matches several distinct elements maps to a
 * DFlatList, and a key with a single match maps to the element itself.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAllList extends DynamicList
{



 private DNode	 owner;

 private boolean indexed=false;

 private HashArray	byName;
 private HashArray	byId;
 private HashArray	byIdOrName;
 private Vector	 items;

 private int		 version;


 DAllList(DNode owner)
	{
	 this(owner,false);
	}

 DAllList(DNode owner,boolean indexed)
	{
	 this.owner=owner;
	 this.indexed=indexed;
	 // Builds at once, so the fields are filled before the first read.
	 rebuild();
	}

 private final void rebuild()
	{
	 HashArray	byName=new HashArray(Defs.NO_SYNCHRONIZATION);
	 HashArray	byId=new HashArray(Defs.NO_SYNCHRONIZATION);
	 HashArray	byIdOrName=new HashArray(Defs.NO_SYNCHRONIZATION);

	 Vector	 items=new Vector();

	 collect(owner,byName,byId,byIdOrName,items);

	 byName.sealObject();
	 byId.sealObject();
	 byIdOrName.sealObject();

	 // All four tables are filled and sealed in locals before any field is replaced, so the fields
	 // never hold a half-built set.
	 this.byName=byName;
	 this.byId=byId;
	 this.byIdOrName=byIdOrName;
	 this.items=items;
	 this.version=owner.doc.changeCount;
	}

 private void collect(DNode root,HashArray byName,HashArray byId,HashArray byIdOrName,Vector collector)
	{
	 if(root instanceof DElement){
		DElement	   e=(DElement)root;
		collector.addElement(e);
		// listIndex records the element's position in items; for example, the third element
		// collected gets 2.
		if(indexed) e.listIndex=collector.size()-1;
		String	  id=e.getAttribute(50);
		String	  name=e.getAttribute(63);
		if(id!=null) byId.put(id,e);
		if(name!=null) addTo(byName,name,e);
		// When id and name are equal, the element is entered in byIdOrName under that key only
		// once.
		if(id!=null && name!=null && id.equals(name)) name=null;
		if(id!=null) addTo(byIdOrName,id,e);
		if(name!=null) addTo(byIdOrName,name,e);
	 }

	 // Each parent is recorded before its children, which gives a depth-first list in document
	 // order.
	 for(DNode ch=root.getFirstDChild();ch!=null;ch=ch.next) collect(ch,byName,byId,byIdOrName,collector);
	}

 private static void addTo(HashArray h,String name,DElement rec)
	{
	 HashArray.Entry   e=h.ensureEntry(name);
	 Object  o=e.value;
	 if(o==null){
		e.value=rec;
	 }
	 else if(o instanceof DNode){
		// A second, different element turns the single entry into a DFlatList of both; the same
		// element again leaves the entry as it is.
		if(o!=rec){
		 DFlatList  c=new DFlatList();
		 c.add((DNode)o);
		 c.add(rec);
		 e.value=c;
		}
	 }
	 else{
		DFlatList  c=(DFlatList)o;
		if(c.indexOf(rec)<0) c.add(rec);
	 }
	}


 public Node item(int index)
	{if(owner.doc.changeCount!=version) rebuild();
	 if(index>=0 && index<items.size()) return (Node)items.elementAt(index);
	 else return null;
	}

 protected Object script_item(int index,DynEnv env)
	{return item(index);
	}

 public int getLength()
	{if(owner.doc.changeCount!=version) rebuild();
	 return items.size();
	}

 public Node namedItem(String name)
	{if(owner.doc.changeCount!=version) rebuild();
	 Object  o=byIdOrName.get(name);
	 // Several matches resolve to the first one collected, which is the earliest in document
	 // order.
	 if(o instanceof DFlatList) o=((DFlatList)o).item(0);
	 return (Node)o;
	}

 protected Object script_namedItem(String name,DynEnv env)
	{if(owner.doc.changeCount!=version) rebuild();
	 // Unlike namedItem, this hands scripts the DFlatList itself when a key has several matches.
	 return byIdOrName.get(name);
	}


 protected Object script_tags(String pname,DynEnv env)
	{return new DNodeList(owner,pname);
	}

 NodeList getElementsByName(String name)
	{if(owner.doc.changeCount!=version) rebuild();
	 Object  o=byName.get(name);
	 if(o==null) return null;
	 else if(o instanceof DFlatList) return(DFlatList)o;
	 else{DFlatList  c=new DFlatList();
		 c.add((DNode)o);
		 return c;
		}
	}

 Element getElementById(String id)
	{if(owner.doc.changeCount!=version) rebuild();
	 return(Element)byId.get(id);
	}

}
