package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.encoding.CharIO;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

public final class DOMBuilder implements LexCallback {

   /**
    * owner pilot, may be null. Without a pilot no callbacks are made.
    */
   private ThePilot pilot;

   /**
    *  contains root of document being parsed.
    */
   private DDocument doc;

   /**
    *  root node of parsed content.
    */
   private DNode rootNode;

   /**
    * if true, all content is treated as raw content and scripts are not run.
    */
   boolean forceRaw = false;

   /**
    *  current parent node.
    */
   private DNode currentNode;

   /**
    *  repairs the element tree while it is built.
    */
   private HtmlDOMFixer    fixer;

   /**
    *  if true charset detected.
    */
   private boolean      charsetSeen = false;

   /**
    *  text normalization. true if the text so far ends in collapsed
    *  whitespace, so that no further leading space is added.
    *  see appendText.
    */
   private boolean spaceCollapsed = false;

   /**
    * in pre. skip newlines after pre.
    */
   private boolean inPre = false;
   private boolean skipPreNewline = false;

   /**
    * in textarea. skip newlines after textarea.
    */
   private boolean inTextarea = false;
   private boolean skipTextareaNewline = false;

   /**
    * Text of the current xml element, body of the current script
    * and language of the current script.
    */
   private String scriptText, scriptBody, scriptLanguage;

   /**
    *  attributes of current element being inited.
    */
   private int[]      attrIds = new int[50];
   private String[]   attrNames = new String[50];
   private String[]   attrValues = new String[50];
   private int        attrCount;

   /**
    * True if an attribute of the current start tag has a prefix or
    * starts with "xml", otherwise false, in which case faster code
    * can be run for most common HTML. Reset once the element is started.
    */
   private boolean  hasNamespaces = false;
   
   /**
    * Stack of prefixed namespace declarations (prefix, namespace), each
    * owned by the element that declared it.
    */
   private Stack      nsStack = new Stack();
   /**
    * Stack of default namespace declarations, each owned by the element
    * that declared it.
    */
   private Stack      defaultNsStack = new Stack();

   /** cached namespace id */
   private int       currentNamespace;
	
   /** form currently being built, if any */
   private DFormElement  currentForm;
   
	   
   /** list of entries (element id, attribute name, value) to assign on end document */
   private Vector pendingAssignments = new Vector();

   /**
    * If set, this document should be transformed using the stylesheet
    * referenced here before it is displayed.  */
   private String xslHref;


   /**
    * If positive, we're nested in some raw content.
    */
   private int    openDepth;


   /** position of script body in original document */
   private int    scriptPosition;

   private char [] 	textBuffer = new char[2048];
   private int     	textLength;
	
   /**
    * Create a builder.
    *
    * @param doc target of parse
    * @param pilot pilot to send events to
    */
   public DOMBuilder(DDocument doc, ThePilot pilot) {
      this(doc, doc, pilot);
   }

   /**
    * Create a builder of a subtree.
    *
    * @param doc the owner document
    * @param rootNode the target node
    * @param pilot pilot to send events to, may be null
    */
   public DOMBuilder(DDocument doc, DNode rootNode, ThePilot pilot) {
      this.doc = doc;
      this.rootNode = rootNode;
      this.pilot = pilot;
   }

   public boolean isStopRequested() {
      return pilot == null ? false : pilot.isStopRequested();
   }

   public void progress(int pos, ProgressDetail detail) {
      // only if loading of entire document
      if(rootNode != doc) return;

      // only if initiated by a pilot loadXXX
      if(pilot == null) return;

      // whose location is set
      URL url = pilot.getBaseLocation();
      if(url == null) return;

      if(contentLength == null) {
         contentLength = pilot.getPageInfo("content-length");
         if(contentLength == null) {
            contentLength = "-1";
         }
      }
      pilot.firePropertyChange("contentLoadingProgress", detail, 
         url.getFile() + " " + pos + " " + contentLength);
   }

   private boolean titleSent;
   
   public void startDocument() {
      this.fixer = new HtmlDOMFixer(doc);
      attrCount = 0;
      titleSent = false;
      this.currentNode = rootNode;

      // start in the document's default namespace.
      currentNamespace = doc.mode;
   }
	
	private String contentLength;
	
   public void endDocument() {
      if(textLength > 0) {
         flushText();
      }

      currentNode = null;
      currentForm = null;

      // let the fixer finish the tree.
      fixer.flushLeading();
      fixer = null;

      // Clear the namespace stacks.
      nsStack.removeAllElements();
      defaultNsStack.removeAllElements();

      URL url;

      // process pending attribute assignments
      for(int i = 0; i < pendingAssignments.size(); i += 3) {
         String id   = (String)pendingAssignments.elementAt(i);
         String code = (String)pendingAssignments.elementAt(i + 1);
         String text = (String)pendingAssignments.elementAt(i + 2);
         DNode  node = null;
         if(id.equals("document") || id.equals("window")) {
            node = doc.getDBody();
         } else {
            node = (DNode)doc.getElementById(id);
         }
         if(node != null) {
            int attrId = 
               doc.names.getAttrId(3, code);
            node.setDAttr(attrId, text, false);
         }
      }
      pendingAssignments.removeAllElements();

      if(pilot != null) {
         pilot.flushPendingAttrs();
      }

      TransformerFactory factory = DOM.transformerFactory;
      if(xslHref != null && factory != null) {
         try {
            url = doc.resolveURL(xslHref);
            InputStreamReader sr = 
               new InputStreamReader(url.openStream());

            if(DOM.instance == null) {
               DOM.instance = new DOM();
            }
            DDocument xslDoc = DOM.instance.createDDocument(false);
            DOMBuilder xb = new DOMBuilder(xslDoc, null);
            try {
               Lex2 xl = new Lex2(xb);
               xl.setReader(sr);
               xl.parse();
            } finally {
               sr.close();
            }

            Transformer trans = factory.createTransformer();

            DElement oel = doc.getDocumentDElement();
            if(oel != null) {
               doc.removeDChild(oel);
            }
            DNode ofrag = (DNode)doc.createDocumentFragment();
            ofrag.appendDChild(oel);
            int omode = doc.mode;
            doc.mode = 3;
            try {
               trans.transform(ofrag, xslDoc, doc);
            } catch(Exception te) {
               doc.mode = omode;
               if(oel != null && doc.getDocumentDElement() == null) {
                  doc.appendDChild(oel);
               }
               throw te;
            }
            if(doc != null && doc.pilot != null) {
               doc.pilot.refresh();
               doc.pilot.firePropertyChange("title", null, doc.getTitle());
            }
         } catch(Exception e) {
            if (Debug.ex) Debug.ex(e);
         }
      }
   }
	

   public void documentCharset(String cset) {
      doc.setCharsetId(cset);
      charsetSeen = true;
   }

   public void cdataBody(char [] buf, int offset, int len) {
      appendRaw(buf, offset, len);
   }

   public void textCharacters(char[] buf, int offset, int len) {
      if(inPre) {
         appendPre(buf, offset, len);
      } else if(inTextarea) {
         appendTextarea(buf, offset, len);
      } else if(pilot == null && currentNode != doc) {
         // stylesheet and embedded XML text keeps its whitespace inside the root element
         appendRaw(buf, offset, len);
      } else {
         appendText(buf, offset, len);
      }
   }

   public void startElement(Lex2 lex,
                            char [] buf, int offset, int len, int pos, boolean selfClosed) {
      if(textLength > 0) {
         flushText();
      }
		
      // check special (comment/pi)
      if(buf[offset] == '!') {
         attrCount = 0;
         return;
      }
      if(buf[offset] == '?') {
         String target = new String(buf, offset+1, len -1);
         if(target.equalsIgnoreCase("xml-stylesheet")) {
            String href = null, type = null, media = null;
            for(int i = 0; i < attrCount; i++) {
               if(attrNames[i].equals("href")) {
                  href = attrValues[i];
               } else if(attrNames[i].equals("type")) {
                  type = attrValues[i];
               } else if(attrNames[i].equals("media")) {
                  media = attrValues[i];
               }
            }
            if (href != null) {
               loadStylesheet(lex, href, type, media, null, doc);            
            }
         }
         attrCount = 0;
         return;
      }
                
      // gather any namespace declarations
      if(hasNamespaces) {
         for(int i = 0; i < attrCount; i++) {
            String attr = attrNames[i];
            if(attr.startsWith("xmlns")) {
               int idx = attr.indexOf(':');
               if(idx < 0) {
                  int namespace = doc.names.getNamespace(attrValues[i]);
                  if(namespace >= 0) {
                     currentNamespace = namespace;
                     NSEntry e = new NSEntry(null, namespace, null);
                     defaultNsStack.push(e);
                  }
               } else {
                  int namespace = doc.names.getNamespace(attrValues[i]);
                  if(namespace >= 0) {
                     NSEntry e = new NSEntry(null, namespace, attr.substring(idx + 1));
                     nsStack.push(e);
                  }
               }
            }
         }
      }

      int namespace = currentNamespace;
		
      // resolve the namespace
      if(pos > 0) {
         namespace = lookupNamespace(new String(buf, offset, pos -1));
         if(namespace < 0) {
            hasNamespaces = false;
            attrCount = 0;
            return;
         }
      }

      // tags starting with "item" are upper-cased in place in buf
      // and moved to a fixed namespace
      if(len >= 8 && buf[offset+0] == 'i' &&
         buf[offset+1] == 't' && buf[offset+2] == 'e' && buf[offset+3] == 'm' &&
         (buf[offset+5] == 't' || buf[offset+5] == 'b')) {
         String name = new String(buf, offset, len).toUpperCase();
         name.getChars(0, len, buf, offset);
         namespace = doc.names.getNamespace("a_b_c_d");
      }
		
      // check tag
      int tagId = doc.names.getTagId(namespace, buf, offset + pos, len - pos);
      if(tagId < 0) {
         // unknown tag: skip it
         hasNamespaces = false;
         attrCount = 0;
         return;
      }
		
      if(tagId == 14) {
         spaceCollapsed = true;
      }

      // Nested forms are ignored
      if(tagId == 32 && currentForm != null) {
         hasNamespaces = false;
         attrCount = 0;
         return;
      }

      // create the object
      DElement de = doc.createElement(tagId);
      if(pos > 0) {
         de.qualifiedName = new String(buf, offset, len);
      }
		
      // set the attributes
      if(attrCount > attrIds.length) {
         attrIds = new int[attrNames.length];
      }

      if(hasNamespaces) {
         hasNamespaces = false; // flip back

         // the new element owns all unowned namespace declarations
         for(int i = defaultNsStack.size() - 1; i >= 0; i--) {
            NSEntry e = (NSEntry)defaultNsStack.elementAt(i);
            if(e.owner != null) {
               break;
            }
            e.owner = de;
         }
         for(int i = nsStack.size() - 1; i >= 0; i--) {
            NSEntry e = (NSEntry)nsStack.elementAt(i);                                                
            if(e.owner != null) {
               break;
            }
            e.owner = de;
         }
			
         int hackNewLen = 0;

         // resolve attr ids, prefixed names in their own namespace
         Names names = doc.names;
         for(int i = 0; i < attrCount; i++) {
            String attr = attrNames[i];
            int idx = attr.indexOf(':');
            if(idx < 0) {
               attrIds[hackNewLen] = names.getAttrId(namespace, attr);
            } else {
               int attrNamespace = 0;
               int ns = lookupNamespace(attr.substring(0, idx));
               if(ns >= 0) {
                  attrNamespace = ns;
               }
               attrIds[hackNewLen] = names.getAttrId(attrNamespace, attr);
            }
            if(hackNewLen != i) {
               attrValues[hackNewLen] = attrValues[i];
            }
            hackNewLen++;
         }
         attrCount = hackNewLen;
      } else {
         // no namespace declarations: resolve in the element's namespace
         for(int i = 0; i < attrCount; i++) {
            attrIds[i] = doc.names.getAttrId(namespace, attrNames[i]);
         }
      }

      // set attributes on this current object
      de.initialize(attrIds, attrValues, attrCount);
      attrCount = 0;
		
      // Let the fixer choose (and create if needed) the parent for this element.
      currentNode = fixer.fix(currentNode, de);

      // For self-closed elements, close the element again.
      if(selfClosed && currentNode != null && currentNode.nameId == tagId) {
         currentNode = currentNode.getParentDNode();			
      }

      // Update the namespace stacks
      if(currentNode != de) {
         updateNamespaces(de, currentNode);
      }
		
      // handling for special tags
      switch (tagId) {
         case 8: {
               String href = de.getAttribute(46);
               String bt = de.getAttribute(108);
               if(href != null) {
                  doc.setLocation(doc.resolveURL(href));
               }
               if(bt != null) {
                  doc.setTarget(bt);
               }
               break;
            }

         case 13:
            doc.applyBodyColors();
            break;

         case 34:  doc.dirty = true; break;

         case 45:     if(buf[offset] == 'e' || buf[offset] == 'E') {
            if(currentNode == de) {
               currentNode = de.getParentDNode();
            }
         } else if(!selfClosed) {
            openDepth++;
         }
            break;	

         case 46:
            spaceCollapsed = false;
            break;

         case 66:       inPre = true; skipPreNewline = true; break;
                                
         case 32:      currentForm = (DFormElement)de; break;
			
         case 82:  inTextarea = true; skipTextareaNewline = true;
         case 15:
         case 47: 
            if(currentForm != null) {
               currentForm.registerControl(de);
               if(currentForm.getParentDNode() == null && de.getParentDNode() != null) {
                  de.getParentDNode().insertBefore(currentForm, de);
               }
            }
            break;

         case 54: {
               String rel = de.getAttribute(90);
               String href = de.getAttribute(46);
               String type = de.getAttribute(111);
               if(rel != null && href != null 
                  && rel.equalsIgnoreCase("stylesheet")) {
                  loadStylesheet(lex, href, type, de.getAttribute(60),
                     de.getAttribute(110), de);
               }
               break;
            }
          

         case 70:    if(!inRawContent()) {
               // set language if present
               this.scriptLanguage = de.getAttribute(54);
               // missing or legacy language names default to ECMAScript
               boolean isVBScript = false;
               if(this.scriptLanguage == null 
                  || this.scriptLanguage.length() == 0 
                  || this.scriptLanguage.equals("language") 
                  || this.scriptLanguage.equals("liveScript")) {
                  this.scriptLanguage = "ECMAScript";
               } else if(this.scriptLanguage.equalsIgnoreCase("vbscript")) {
                  isVBScript = true;
               }
               this.fixer.setFosterParenting(isVBScript);

               // handle scripts with no body now
               if(selfClosed) {
                  loadExternalScript(de);
               }
            }

            if(!selfClosed) {
               scriptPosition = lex.lineCount;
               lex.enterStateFour();
            }
            break;

         case 71:
            if(currentForm != null) {
               currentForm.registerControl(de);
               if(currentForm.getParentDNode() == null && de.getParentDNode() != null) {
                  de.getParentDNode().insertBefore(currentForm, de);
               }
            }
            break;

         case 57: {
               String charset = de.getAttribute("charset");
               if(charset != null && !charsetSeen) { // find META charset
                  charsetSeen = true;
                  if(applyCharset(charset, lex)) { return; }
               }
               String httpEquiv = de.getAttribute(49);
               String content = de.getAttribute(31);
               if(httpEquiv != null && content != null) { // META charset?
                  if(httpEquiv.equalsIgnoreCase("content-type")) {
                     int be = content.toLowerCase().indexOf("charset");
                     if(be > 0 && !charsetSeen) {
                        charsetSeen = true;
                        int ie = content.indexOf('=', be);
                        if(ie > 0) {
                           String contentCharset = content.substring(ie + 1).trim();
                           if(applyCharset(contentCharset, lex)) { return; }
                        }
                     }
                  } else if(httpEquiv.equalsIgnoreCase("set-cookie")) {
                     doc.setCookie(content);
                  }
               }
               break;
            }

         case 94:       if(selfClosed) {
               loadXmlEmbedded((DXmlElement)de); break;
            } else {
               lex.enterStateSix(); break;
            }
                            
         case 76:     lex.enterStateFive(); break;
                                

      } // end switch
	

   }

   private boolean applyCharset(String charset, Lex2 lex) {
      if(lex.changeEncoding(charset)) {
         doc.clear();
         doc.setDefaultCharset(charset);
         doc.setCharsetId(charset);
         startDocument();
         return true;
      }
      return false;
   }


   public void elementAttribute(char[] buf, int offset, int len, int pos, int valueOffset, int valueLen) {
      if(pos > 0) {
         hasNamespaces = true;
      } else if(len > 3 && buf[offset+0] == 'x' && buf[offset+1] == 'm' && buf[offset+2] == 'l') {
         hasNamespaces = true;
      }
		
      String name = new String(buf, offset, len);		
      String value = new String(buf, valueOffset, valueLen);
				
      // a "value" attribute without its own value is dropped
      if((offset == valueOffset) && name.equalsIgnoreCase("value")) {
         return;
      }

      int oldLen = attrNames.length;
      if(attrCount == oldLen) {
         String [] tempArray = new String[oldLen * 2];
         System.arraycopy(attrNames, 0, tempArray, 0, oldLen);
         attrNames = tempArray;
         tempArray = new String[oldLen * 2];
         System.arraycopy(attrValues, 0, tempArray, 0, oldLen);
         attrValues = tempArray;
      }
		
      attrNames[attrCount] = name;
      attrValues[attrCount] = value;
      attrCount++;
   }
	
   public void endElement(Lex2 lex, char [] buf, int offset, int len, int pos) {
      if(textLength > 0) {
         flushText();
      }

      int namespace = currentNamespace;
		
      if(pos > 0) {
         namespace = lookupNamespace(new String(buf, offset, pos -1));
         if(namespace < 0) {
            return;
         }
      }
		
      int tagId = doc.names.getTagId(namespace, buf, offset + pos, len - pos);
		
      // the end tag of the fixer's pending element is dropped
      if(tagId == 86 && fixer.deferredNode != null) {
         fixer.deferredNode = null;
         return;
      }

      if(tagId < 0) {
         return;
      }

      DElement script = null;
      String scriptCode = null;

      switch(tagId) {
	
         case 43  : if(doc.mode == 3) {
               return;
            } break;
			
         case 5  : if(currentNode != null && currentNode instanceof DAppletElement) {
               ((DAppletElement)currentNode).setReady();
               doc.appletCount++;
            } break;
	
         case 45: {
               DElement e = (DElement)currentNode;
            }
            break;

         case 70:    if(!inRawContent() && currentNode != null &&
            currentNode.nameId == 70) {
               script = (DElement)currentNode;
               scriptCode = scriptBody;
            }
            scriptBody = null;
            break;

         case 66		: inPre = false; break;

         case 82	: inTextarea = false; break;
                                
         case 79			: if(fixer.hasPending()) {
               currentNode = fixer.takePending(false);
            } break;
            
         case 81	: fixer.clearTrailing(); 
            if(!fixer.hasPending()
               || currentNode.nameId == 81) {
               break;
            }
            currentNode = fixer.takePending(true);
            return;

         case 32		: currentForm = null; break;
			
         case 86:      if(pilot != null && !titleSent) {
               pilot.firePropertyChange("title", null, doc.getTitle());
               titleSent = true;
            }
            break;

         case 94:       if(currentNode != null && currentNode.nameId == 94) {
               DXmlElement xel = (DXmlElement)currentNode;
               if(!loadXmlEmbedded(xel)) {
                  if(scriptText != null) {
                     if(DOM.instance == null) {
                        DOM.instance = new DOM();
                     }
                     DDocument d = DOM.instance.parseEmbeddedDocumentFromString(scriptText);
                     if(d != null) {
                        xel.setGeneratedDocument(d);
                     }
                  }
               }
            }
            scriptText = null;
            break;
      }

      if(closeTag(true, tagId) == null) {
         closeTag(false, tagId);
      }
		
      // run the script.
      if(script != null && pilot != null) {
         // first attempt to treat the script's src as an URL
         if(!loadExternalScript(script)) {
            // without a src attribute, run the body
            if(scriptCode != null) {
               String code = stripComment(scriptCode);
               if(!queueAssignment(script, code)) {
                  String codeUrl = "";
                  URL u = doc.getBaseURL();
                  if(u != null) {
                     codeUrl = u.toString();
                  }
                  pilot.evalScript(scriptLanguage, code, codeUrl, scriptPosition);
               }
            }
         }
      }
	
   }

   private boolean loadXmlEmbedded(DXmlElement xel) {
      String src = xel.getAttribute(102);
      if(src == null) {
         src = xel.getAttribute(90);
      }
      if(src != null) {
         URL u = doc.resolveURL(src);
         DDocument d = null;
         if(u != null) {
            try {
					Reader r = CharIO.createURLReader(u);
					
					try {
						if (DOM.instance == null) {
							DOM.instance = new DOM();
						}
						d = DOM.instance.parseEmbeddedDocumentFromReader(r);
					} finally {
						r.close();
					}
            } catch(IOException ioe) {
					if (Debug.ex) Debug.ex(ioe);
            }
            if (d != null) {
               xel.setGeneratedDocument(d);
            }
         }
         return true;
      } 
      return false;
   }

   private boolean loadExternalScript(DElement script) {
      String path = script.getAttribute(102);
      if(path != null) {
         URL url = doc.resolveURL(path);
         if(url != null) {
            String code = readUrl(url);
            if(code != null && pilot != null) {
               if(!queueAssignment(script, code)) {
                  pilot.evalScript(scriptLanguage, code, url.toString(), 0);
               }
            }
         }
         return true;
      }
      return false;
   }

   private String stripComment(String code) {
      String trimmed = code.trim();
      if(trimmed.endsWith("-->")) {
         return trimmed.substring(0, trimmed.length() - 3);
      }
      return code;
   }

   private boolean queueAssignment(DElement script, String code) {
      String value = script.getAttribute(120);
      String fid = script.getAttribute(41);
		
      if(fid != null && value != null) {
         // queue the assignment until end of load
         pendingAssignments.addElement(fid); // element id
         pendingAssignments.addElement(value); // attribute name
         pendingAssignments.addElement(code); // value
         return true;
      }
      return false;
   }

   DNode closeTag (boolean checkAutoEnd, int tagId) {
      DNode child = currentNode;
		
      while(child != null) {
         if(child instanceof DElement) {
            DElement e = (DElement)child;
            if(!checkAutoEnd || !e.getSynthetic()) {
               if(e.nameId == tagId || fixer.accepts(e, tagId)) {
                  DNode saveChild = currentNode;				
                  currentNode = e.getParentDNode();
					
                  updateNamespaces(saveChild, currentNode);

                  if(tagId == 45 && openDepth != 0) {
                     openDepth--;
                  }
                  return child;
               } else if(!fixer.canHold(child, tagId)) {
                  return null;
               }
            }
         }
         child = child.getParentDNode();
      }
		
      return child;
   }
		

   private final void flushText() {
      DTextNode text = doc.createDTextNode(textBuffer, 0, textLength, inPre || inTextarea);
      currentNode = fixer.fix(currentNode, text);
      if(inTextarea && currentNode instanceof DTextAreaElement){
         ((DTextAreaElement)currentNode).getValue();
      }
      textLength = 0;

      // Text inside style, script and xml elements is handled specially.
      if(currentNode instanceof DElement) {
         DElement closedElement = (DElement)currentNode;
         if(closedElement.nameId == 76) {
            try {
               if(DOM.instance == null) {
                  DOM.instance = new DOM();
               }
                                
               DStyleSheet style 
                  = DOM.instance.createDStyleSheet(doc.mode, closedElement, null, null);
               CSSBuilder builder = new CSSBuilder(doc.names);
               builder.build(style, new CharArrayReader(text.chars), doc.resolveURL(""));
               doc.addStyleSheet(style);
            } catch(Exception ex) {
               // ignore errors
            }
         } else if(closedElement.nameId == 70) {
            if(!inRawContent()) {
               scriptBody = text.getNodeValue();
            }
         } else if(closedElement.nameId == 94) {
            scriptText = text.getNodeValue();
         }
      }
   }


   private void ensureCapacity(int free) {
      int capacity = textLength + free;
      int oldCapacity = textBuffer.length;
      if(capacity > oldCapacity) {
         int newCapacity = oldCapacity * 2;
         if(capacity > newCapacity) {
            newCapacity = capacity;
         }
         char [] oldData = textBuffer;
         char [] newData = new char [newCapacity];
         if(textLength != 0) {
            System.arraycopy(oldData, 0, newData, 0, textLength);
         }
         textBuffer = newData;
      }
   }

   private void appendRaw(char [] buf, int offset, int len) {
      ensureCapacity(len);
      System.arraycopy(buf, offset, textBuffer, textLength, len);
      textLength += len;
   }

   private void appendPre(char[] buf, int offset, int len) {
      ensureCapacity(len);
      int s = offset;
      int i = textLength;
      char ch;
      while(s < offset + len) {
         ch = buf[s];

         /*
          * form feed becomes a newline, a CR/LF or LF/CR pair or a lone CR
          * becomes a single newline, tab becomes a space.
          */
         if (ch == '\f') {
            ch = '\n';
         } else if(ch == '\n') {
            if(s < offset + len - 1 && buf[s+1] == '\r') {
               s++;
            }
         } else if(ch == '\r') {
            if(s < offset + len - 1 && buf[s+1] == '\n') {
               s++;
            }
            ch = '\n';
         } else if(ch == '\t') {
            ch = ' ';
         }
         s++;
			
         // skip a newline right after the start tag.
         if(!(skipPreNewline && i == textLength && ch == '\n')) {
            textBuffer[i++] = ch;
         }
         skipPreNewline = false;
      }
      textLength = i;		
   }
	
   private void appendTextarea(char[] buf, int offset, int len) {
      ensureCapacity(len);
      int s = offset;
      int i = textLength;
      char ch;
      while(s < offset + len) {
         ch = buf[s];

         /*
          * form feed becomes a newline, a CR/LF or LF/CR pair or a lone CR
          * becomes a single newline, tab becomes a space.
          */
         if (ch == '\f') {
            ch = '\n';
         } else if(ch == '\n') {
            if(s < offset + len - 1 && buf[s+1] == '\r') {
               s++;
            }
         } else if(ch == '\r') {
            if(s < offset + len - 1 && buf[s+1] == '\n') {
               s++;
            }
            ch = '\n';
         } else if(ch == '\t') {
            ch = ' ';
         }
         s++;
			
         // skip a newline right after the start tag.
         if(!(skipTextareaNewline && i == textLength && ch == '\n')) {
            textBuffer[i++] = ch;
         }
         skipTextareaNewline = false;
      }
      textLength = i;		
   }

   private void appendText(char[] buf, int offset, int len) {

      ensureCapacity(len);
      char[] dbuf = textBuffer;			
      int s = offset;
      char ch = '\0';
      int i = textLength;
      boolean inTrailWhitespace;

      /*
       * skip leading whitespace
       */
      while(s != offset + len) {
         ch = buf[s];
         if(!(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' ||
               ch == '\0' ||
               false)) {
            break;
         }
         s++;
      }

      /*
       * leading whitespace becomes at most one space
       */
      if(s != offset) {
         if(!spaceCollapsed) {
            if(fixer.hasContent(currentNode)) {
               dbuf[i++] = ' ';
            }
            spaceCollapsed = true;
         }
      }

      if(s != offset + len) {
         dbuf[i++] = ch; s++;
         inTrailWhitespace = false;

         while(s != offset + len) {
            ch = buf[s];
            if(!inTrailWhitespace) {
               if((ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' ||
                        ch == '\0' ||
                        false)) {
                  ch = ' '; inTrailWhitespace = true;
               }
               dbuf[i++] = ch;
            } else {
               if(!(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' ||
                        ch == '\0' ||
                        false)) {
                  dbuf[i++] = ch; inTrailWhitespace = false;
               }
            }
            s++;
         }
         spaceCollapsed = inTrailWhitespace;
      }

      textLength = i;
   }

   /**
    *  Synchronous read of the content to a single string.
    *
    * @param url to read from
    * @return the contents, or null on error
    */
   private String readUrl(URL url) {
      int pos = 0;
      try {
      		
			Reader r = CharIO.createURLReader(url);
			try {
				int len = 2048;
				char [] buf = new char[len];
				for(;;) {
					int c = r.read(buf, pos, buf.length - pos);
					if(c < 0) {
						break;
					}
                                 
					pos += c;
					if(pos == buf.length) {
						char [] newBuf = new char[pos * 2];
						System.arraycopy(buf, 0, newBuf, 0, pos);
						buf = newBuf;
					}
				}
                        
				return new String(buf, 0, pos);
                                
			} finally {
				r.close();
			}
			
      } catch(IOException ioe) {
         if (Debug.ex) Debug.ex(ioe);
      }
      return null;
   }

   /**
    *  Load a stylesheet.
    *
    * @param lex the lexer
    * @param url the url of the resource to load.
    * @param type if "text/xsl" remember as transform stylesheet,
    * if "text/css" or null accept as css, else ignore.
    * @param media the media attribute, if any.
    * @param title the title attribute, if any; only used with an owner.
    * @param owner the owner node of the stylesheet, if any.
    */
   private void loadStylesheet(Lex2 lex, String url, String type, 
      String media, String title, DNode owner) {
      if(type != null) {
         if(type.equalsIgnoreCase("text/xsl")) {
            this.xslHref = url;
            return;
         } else if(!type.equalsIgnoreCase("text/css")) {
            return;
         }
      }
      URL furl = doc.resolveURL(url);
      if(furl != null) {
         DStyleSheet ds = null;
         if(DOM.instance == null) {
            DOM.instance = new DOM();
         }
         ds = DOM.instance.createDStyleSheet(doc.mode, owner, null, null);
         ds.setHref(furl.toExternalForm());
         if(owner != null) {
            ds.setTitle(title);
         }
         if(media != null) {
            ds.getMedia().setMediaText(media);
         }
         CSSBuilder cb = new CSSBuilder(doc.names);
         try {
				Reader u = CharIO.createURLReader(furl);
				try {
					cb.build(ds, u, furl);
				} finally {
					u.close();
				}
         } catch(IOException ioe) {
				if (Debug.ex) Debug.ex(ioe);
            // file not found, ignore exception
            ds = null;
         }
         if(ds != null) {
            doc.addStyleSheet(ds);
         }
      }
   }

   /**
    * Remove the namespaces defined by the nodes from xml up to newParent,
    * then restore the current default namespace.
    */
   private void updateNamespaces(DNode xml, DNode newParent) {
      while(xml != null) {
         if(xml == newParent) {
            break;
         }
         while(!nsStack.empty() && ((NSEntry)nsStack.peek()).owner == xml) {
            nsStack.pop();
         }
         while(!defaultNsStack.empty() && ((NSEntry)defaultNsStack.peek()).owner == xml) {
            defaultNsStack.pop();
         }
         xml = xml.getParentDNode();
      } 
      // restore default namespace to parent
      if(defaultNsStack.empty()) {
         currentNamespace = doc.mode;
      } else {
         currentNamespace = ((NSEntry)defaultNsStack.peek()).namespace;
      }
   }
	
   /**
    * Locate a namespace by prefix scanning the stack.
    * Returns -1 if the prefix is not declared.
    */
   private int lookupNamespace(String prefix) {
      if("xmlns".equals(prefix)) {
         return 2;
      } 

      for(int i = nsStack.size() -1; i >= 0; i--) {
         NSEntry e = (NSEntry)nsStack.elementAt(i);
         if(e.prefix.equals(prefix)) {
            return e.namespace;
         }
      } // end for
      return -1;
   }

   boolean inRawContent() {
      if (forceRaw) {
         return true;
      } else if (currentNode == null) {
         return false;
      } else {
         return (currentNode.nameId == 58	
            || currentNode.nameId == 59	
            || openDepth != 0	
            );
      }
   }

}
