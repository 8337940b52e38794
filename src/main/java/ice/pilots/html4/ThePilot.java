/*
 * Drives one viewport's HTML page. init builds the document, layout, object pool and view, and
 * then either parse or the incremental feedContent and finishParsing pair builds the DOM through a
 * lexer. afterParse then either lays the page out or, when the document's dirty flag is set,
 * splits the viewport into frames. A generation counter, bumped by clear, stopLoading and dispose,
 * lets queued work such as render callbacks, DomEventItem and RefreshItem recognise and drop
 * itself once the page has moved on. Script support routes DOM events to handler attributes,
 * answers window members such as event and Option, and holds window handler assignments made
 * before a body exists in pendingAttributes.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JVMCapabilities;
import ice.util.alg.HashArray;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

public class ThePilot extends Pilot
{
	/**
	 * Thread-local slot holding the event whose handler is running on this thread;
	 * evalScriptHandlerListeners fills it and window.event reads it back.
	 */
	private static final Object eventKey = JVMCapabilities.createThreadLocalKey();
	private DDocument doc;
	private TheView view;
	private CSSLayout cssLayout;
	ObjectPool objectPool;
	ComponentFactory factory;
	/**
	 * encoding is the default, from a system property, setEncoding or the viewport's encoding
	 * property; pageEncoding is recomputed per page by clear, starting from encoding and replaced
	 * by any charset in the content type.
	 */
	private String encoding, pageEncoding;
	private Object[] eventListeners;
	private EventListener defaultEventHandler;
	/**
	 * Bumped whenever the current page is abandoned; queued runnables compare the copy they took
	 * at creation against it and do nothing on a mismatch.
	 */
	int generation;
	/**
	 * Set by scheduleRender so at most one render callback is queued; parse and feedContent reset
	 * it, always under this object's lock.
	 */
	private boolean renderScheduled = false;
	/**
	 * Non-null only while a page is being parsed; scheduleRender and modifiedByScript treat that
	 * as still loading.
	 */
	private Lex2 lexer;
	/**
	 * True while feedContent is building the page in pieces and finishParsing has not yet run.
	 */
	private boolean incrementalParse;
	private boolean loading = true;
	private String currentLocation;
	/**
	 * Window handler values assigned by script before the document has a body; flushPendingAttrs
	 * moves them onto the body.
	 */
	HashArray pendingAttributes;
	private Component docView;


	public ThePilot()
	{
	}
	
	/**
	 * Order matters: the document must exist before the object pool and layout that take it, and
	 * the layout before the view. The factory class is found by viewport id, for example id swing
	 * gives ice.pilots.html4.swing.TheFactory.
	 */
	public void init(String viewportId)
	{
		super.init(viewportId);
		
		String factoryClass = "ice.pilots.html4."+viewportId+".TheFactory";
		try {
			factory = (ComponentFactory)Class.forName(factoryClass).newInstance();
		} catch (Exception e) {
			// Swing is the only widget set; any other toolkit name, such as the default "awt",
			// shows pages through it.
			factory = new ice.pilots.html4.swing.TheFactory();
		}
		
		encoding = Defs.sysProperty("ice.pilots.html4.defaultEncoding");
		// One DOM instance is created lazily and shared across pilots, and also used by
		// script_createActiveXObject and script_getDOMImplementation.
		if (DOM.instance == null) DOM.instance = new DOM();
		doc = DOM.instance.createDDocument(true);
		doc.setPilot(this);
		objectPool = new ObjectPool(doc, factory, this);
		cssLayout = createCSSLayout(factory.getMedia(), doc);
		cssLayout.setObjectPool(objectPool);
		view = new TheView(doc, cssLayout);
		defaultEventHandler = new DefaultActionHandler(this);
	}

	public void dispose()
	{
		// Bumped first so anything still queued for this page does nothing; layout and pool are
		// cleared before the document they reference is disposed.
		generation++;
		eventListeners = null;
		defaultEventHandler = null;
		factory.dispose();
		view.dispose();
		cssLayout.clear();
		objectPool.clear();
		cssLayout.dispose();
		doc.dispose();
		factory = null;
		view = null;
		cssLayout = null;
		objectPool = null;
		doc = null;
		pendingAttributes = null;
		super.dispose();
	}

	
	public static void unload()
	{
		// These caches are held statically rather than per pilot, and dispose does not touch them.
		FontCache.clear();
		FloatManager.reset();
		CSSManager.unload();
	}

	
	protected CSSLayout createCSSLayout(String media, DDocument doc)
	{
		// For print, a document whose dirty flag is set gets no layout and null is returned. Media
		// other than screen and print are looked up as ice.pilots.html4.<media>Layout, and any
		// failure there falls back to a screen layout.
		CSSMatcher matcher = new CSSMatcher(media, doc);
		CSSLayout layout = null;
		if (media.equals("screen")) {
			layout = new CSSLayout(doc, matcher);
		} else if (media.equals("print")) {
			if (doc.dirty) return null;
			layout = new ThePrinter(doc, matcher);
		} else {
			try {
				Class c = Class.forName("ice.pilots.html4."+media+"Layout");
				Class[] parms = {doc.getClass(), matcher.getClass()};
				Object[] vals = {doc, matcher};
				// getDeclaredConstructor matches exact parameter types, so the layout class must
				// declare its constructor with the runtime classes of doc and matcher, not their
				// supertypes.
				layout = (CSSLayout)c.getDeclaredConstructor(parms).newInstance(vals);
			} catch (Exception ex) {
				layout = new CSSLayout(doc, matcher);
			}
		}
		return layout;
	}
	
	
	public Point getScrollPosition(Point p)
	{
		// Without a GUI attached to the layout, the given point is returned unchanged.
		if (cssLayout.gui != null)
		return cssLayout.gui.getScrollPosition(p);
		else return p;
	}
	
	
	public void setScrollPosition(int x, int y)
	{
		if (cssLayout.gui != null)
		cssLayout.gui.setScrollPosition(x,y);
	}
	
	
	public Dimension getDocumentDimension(Dimension dim)
	{
		// Fills and returns the caller's Dimension rather than allocating one.
		dim.width = cssLayout.getWidth();
		dim.height = cssLayout.getHeight();
		return dim;
	}
	
	
	public Dimension getViewDimension(Dimension dim)
	{
		if (cssLayout.gui != null)
		return cssLayout.gui.getViewDimension(dim);
		else return dim;
	}


	public void setEncoding(String enc)
	{
		encoding = enc;
	}
	
	
	public String getEncoding()
	{
		return encoding;			
	}


	public String getPageInfo(String key)
	{
		// parse stores headers as _http_ plus the lowercased header name, so key must be lowercase
		// to match, for example content-type.
		return doc.getProperty("_http_" + key);
	}
	
	
	public Component createComponent()
	{
		// The scrolling property yes gives 1 and no gives 2; any other or missing value leaves 0.
		int scrolling = 0;
		String scrollProperty = (String)getViewportProperty("scrolling");
		if (scrollProperty != null) {
			if (scrollProperty.equalsIgnoreCase("yes")) scrolling = 1;
			else if (scrollProperty.equalsIgnoreCase("no")) scrolling = 2;
		}
		
		String encProperty = (String)getViewportProperty("encoding");
		// The viewport's encoding property overrides the default before the factory attaches the
		// document and layout and builds the view.
		if (encProperty != null) encoding = encProperty;
		
		factory.attach(doc, cssLayout);
		docView = factory.createDocView(this, scrolling);
		return docView;
	}
	
	
	public StormPrinter createPrinter()
	{
		CSSLayout printLayout = createCSSLayout("print", doc);
		if (printLayout == null) {
			// A frameset has no print layout of its own; its first frame is printed.
			Viewport frame = getPilotViewport().getChildByIndex(0);
			return frame != null && frame.getPilot() != null ? frame.getPilot().createPrinter() : null;
		}
		// The print layout shares this pilot's object pool.
		printLayout.setObjectPool(objectPool);
		return (StormPrinter)printLayout;
	}
	
	
	public String getCurrentLocation()
	{
		return currentLocation;
	}
	
	
	public URL getBaseLocation()
	{
		return doc.getBaseURL();
	}
	
	
	public boolean refExists(String ref)
	{
		return cssLayout.refExists(ref);
	}
	
	
	public void gotoRef(String ref)
	{
		// A null ref scrolls to the top and a ref the layout knows scrolls to its y. The name top
		// scrolls to the top only when no anchor of that name exists, and anything else leaves the
		// position alone.
		if (ref == null) {
			setScrollPosition(0, 0);
			return;
		}
		
		int y = cssLayout.getRefY(ref);
		if (y >= 0) {
			setScrollPosition(0, y);
			return;
		}
		
		if ("top".equalsIgnoreCase(ref)) {
			setScrollPosition(0, 0);
			return;
		}
	}
	
	
	public Document getDocument()
	{
		return doc;
	}
	
	
	protected DDocument getDDocument()
	{
		return doc;
	}
	
	
	CSSLayout getCssLayout()
	{
		return cssLayout;
	}
	
	
	public TheView getView()
	{
		return view;
	}
	
	
	public String getSelectedText()
	{
		return cssLayout.selection.toString();
	}


	public Search getSearch()
	{
		return new Search(doc, cssLayout);
	}
	
	
	Object evalScript(String scriptLanguage, String scriptText, String scriptLocation, int position)
	{
		// Null or empty text returns null before any scripter is looked up; null also comes back
		// when the language has no scripter.
		if (scriptText == null || scriptText.length() == 0) return null;
		Scripter scripter = getScripter(scriptLanguage);
		if (scripter == null) return null;
		return scripter.eval(getPilotViewport(),
			scriptText, scriptLocation, position);
	}


	private boolean invokeHandler(String scriptingLanguage,
		Object handler, DynamicObject event, DynamicObject This)
	{
		// With no scripter the result is true, which evalScriptHandlerListeners reads as leaving
		// the default action allowed.
		Scripter scripter = getScripter(scriptingLanguage);
		if (scripter == null) return true;
		return scripter.evalEventHandler(getPilotViewport(),
			This, handler, event);
	}


	public void modifiedByScript()
	{
		// Nested script calls return at once, so only the outermost one triggers relayout.
		if (Scripter.executionNestingLevel() > 1) return;
		boolean complete = false;
		boolean loading = lexer != null;
		// While parse runs, lexer is set but not incremental, and nothing happens because
		// afterParse lays the page out when parsing ends. During an incremental feed, the rest of
		// the input is parsed first so the layout sees a complete document.
		if (loading) {
			if (incrementalParse) {
				finishParsing();
				complete = true;
			}
		} else {
			complete = true;
		}
		if (complete) {
			view.clear();
			if (cssLayout != null) cssLayout.refresh();
		}
	}


	void feedContent(String contentType)
	{
		boolean firstFeed = false;
		// The first call, made with no lexer yet, clears the viewport, resets the render flag and
		// starts an incremental lexer. Every call appends contentType to the lexer and parses what
		// has arrived, and finishParsing must follow to end the page.
		if (lexer == null) {
			clearContent("text/html", getViewportId());
			synchronized(this) { renderScheduled = false; }
			DOMBuilder domBuilder = new DOMBuilder(doc, this);
			lexer = new Lex2(domBuilder);
			incrementalParse = true;
			firstFeed = true;
		}
		lexer.append(contentType);
		
		try {
			lexer.parse(firstFeed, false);
		} catch (IOException e) {
			if (Debug.ex) Debug.ex(e);
		}
	}
	
	
	void finishParsing()
	{
		// Runs the last pass with the final flag set, then drops the lexer before afterParse,
		// since scheduleRender acts only once lexer is null; location null means no fragment
		// scroll.
		if (lexer != null && incrementalParse) {
			incrementalParse = false;
			try {
				lexer.parse(false, true);
			} catch (IOException e) {
				if (Debug.ex) Debug.ex(e);
			}
			lexer = null;
			afterParse(null, false);
		}
	}


	private void applyFontSettings()
	{
		cssLayout.imageAnimation = Defs.sysPropertyBoolean("ice.pilots.html4.imageAnimation", true);
		// Sizes below 4 are ignored. A NumberFormatException ends the whole block, so a bad
		// minFontSize also skips the base size and family settings.
		try {
			String minFontSize = Defs.sysProperty("ice.pilots.html4.minFontSize");
			if (minFontSize != null) {
				int minSize = CSSUtil.parseSize(minFontSize);
				if (minSize >= 4) FontCache.minSize = minSize;
			}
			String baseFontSize = Defs.sysProperty("ice.pilots.html4.baseFontSize");
			if (baseFontSize != null) {
				int baseSize = CSSUtil.parseSize(baseFontSize);
				if (baseSize >= 4) FontCache.setDefaultSize(baseSize);
			}
			String defaultFontFamily = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
			if (defaultFontFamily == null) {
			} else {
				FontCache.setDefaultFamily(defaultFontFamily);
			}
		} catch (NumberFormatException nfe) {}
	}


	public void refresh()
	{
		applyFontSettings();
		// changeCount marks the document as changed before the layout redoes itself with the
		// freshly read font settings.
		doc.changeCount++;
		cssLayout.refresh();
	}


	public void setZoom(int zoom)
	{
		cssLayout.setZoom(zoom);
	}

	
	public int getZoom()
	{
		return cssLayout.getZoom();
	}

	
	public void suspend()
	{
		// Suspend only drops layout state; resume rebuilds it through refresh.
		if (cssLayout != null) cssLayout.clear();
	}


	public void resume()
	{
		refresh();
	}


	public void clear(String contentType)
	{
		// generation is bumped before the UNLOAD handlers and the clearing, so work still queued
		// for the old page is dropped.
		loading = true;
		currentLocation = null;
		generation++;
		
		// UNLOAD uses the same handler attribute as window onunload, so handlers run while the
		// old document still exists.
		processEvent(new DOMEvent(DOMEvent.UNLOAD, doc.getDBody()));
		
		view.clear();
		cssLayout.clear();
		objectPool.clear();
		doc.clear();
		if (CSSLayout.forceGc) System.gc();
		
		// Mode is true when html appears after the first character or unknown appears anywhere:
		// text/html gives true and text/plain gives false.
		String contentTypeLC = contentType.toLowerCase();
		if (contentTypeLC.indexOf("html") > 0 ||
			contentTypeLC.indexOf("unknown") >= 0)
			doc.setMode(true);
		else doc.setMode(false);
		
		// For text/html; charset=UTF-8, the lowercased copy locates charset, the = after it is
		// found in the original, and UTF-8 becomes pageEncoding. Without a charset, the default
		// encoding applies.
		pageEncoding = encoding;
		int p1 = contentTypeLC.indexOf("charset");
		if (p1 > 0) {
			p1 = contentType.indexOf('=', p1);
			if (p1 > 0) pageEncoding = contentType.substring(p1+1).trim();
		}
		
		applyFontSettings();
		// The title is reset to empty for the new page.
		firePropertyChange("title", null, "");
	}


	/**
	 * Images load unless every image type is switched off.
	 */
	boolean imagesEnabled()
	{
		return isMimeTypeEnabled("image/gif") || isMimeTypeEnabled("image/jpeg") || isMimeTypeEnabled("image/png");
	}

	public void stopImageAnimation()
	{
		cssLayout.imageAnimation = false;
	}
	
	
	public void stopLoading()
	{
		loading = false;
		if (objectPool != null) objectPool.stopLoading();
		// Bumping generation drops pending render callbacks, events and refreshes for this page.
		generation++;
	}


	public void onLowMemory()
	{
		stopLoading();
	}


	final Object[] getEventListeners()
	{
		return eventListeners;
	}


	public void addPersistentDOMEventListener(String type, EventListener listener, boolean useCapture)
	{
		synchronized (this) {
			// The listener array reference is replaced under the lock, and getEventListeners
			// returns the current reference without locking.
			eventListeners = DNodeListeners.addEventListener(eventListeners, type, useCapture, listener);
		}
	}


	public void removePersistentDOMEventListener(String type, EventListener listener, boolean useCapture)
	{
		synchronized (this) {
			eventListeners = DNodeListeners.removeEventListener(eventListeners, type, useCapture, listener);
		}
	}


	public EventListener getDefaultEventHandler()
	{
		return defaultEventHandler;
	}
	

	public void parse(ContentLoader loader) throws IOException
	{
		// Builds the DOM in one pass from the loader's stream. lexer is set for the duration and
		// cleared in the outer finally even on failure, so afterParse runs only after a successful
		// parse, with no lexer in place.
		synchronized(this) { renderScheduled = false; }
		long startTime = System.currentTimeMillis();
		
		URL location = loader.getURL();
		DOMBuilder domBuilder = new DOMBuilder(doc, this);
		Lex2 lex = new Lex2(domBuilder);
		lexer = lex;
		
		try {
			currentLocation = location == null ? null : location.toString();
			doc.setLocation(location);
			
			URLConnection urlcon = loader.getURLConnection();
			if (urlcon != null) {
				// Header index 0 is skipped, and the loop stops at the first index with no key or
				// value. Set-Cookie values go to the cookie parser and the rest are stored as
				// _http_ plus the lowercased name, so Content-Type becomes _http_content-type.
				for (int i=1; ; i++) {
					String key = urlcon.getHeaderFieldKey(i);
					String value = urlcon.getHeaderField(i);
					if (key == null || value == null) break;
					if (key.equalsIgnoreCase("set-cookie")) {
						doc.parseCookieHeader(value);
						continue;
					}
					String infoKey = "_http_"+key.toLowerCase();
					doc.putProperty(infoKey, value);
				}
				
				// URLConnection.getRequestProperty throws IllegalStateException once connected, so
				// failures here are swallowed and only skip the cookie and referer capture.
				try {
					String cookies = urlcon.getRequestProperty("Cookie");
					if (cookies != null) doc.parseCookieHeader(cookies);
					
					String lastLocation = urlcon.getRequestProperty("referer");
					if (lastLocation != null) {
						String infoKey = "_http_referer";
						doc.putProperty(infoKey, lastLocation);
					}
				} catch (Throwable e) {
				}
			}
			
			InputStream contents = loader.getInputStream();
			if (contents == null)
				throw new IOException("Could not connect to: "+loader.getLocation());
			
			// The URL is read again after the stream is opened, and that value is both announced
			// and passed to afterParse.
			location = loader.getURL();
			if (location != null) {
				firePropertyChange("location", null,
					location.toExternalForm());
			}
			
			boolean autoLayout = false;
			try {
				// pageEncoding is the starting charset; after parsing, the lexer's detected
				// encoding replaces it as the document default.
				doc.setDefaultCharset(pageEncoding);
				lex.setInput(contents, pageEncoding);
				
				// Auto layout wraps the parse and is ended in finally only if it was begun.
				if (cssLayout.gui != null) {
					cssLayout.gui.beginAutoLayout();
					autoLayout = true;
				}
				
				lex.parse();
				doc.setDefaultCharset(lex.getEncoding());
			} catch (OutOfMemoryError ooem) {
				throw new ICEException(ICEException.MOD_BROWSER, ICEException.PHASE_LOAD, ICEException.PROBLEM_MEMORY);
			} catch (RuntimeException rex) {
				if (Debug.ex) Debug.ex(rex, "Do not be scared - this exception is caught!");
				throw new IOException("Parsing problem");
			} catch (IOException rex) {
				throw rex;
			} finally {
				if (autoLayout && cssLayout.gui != null)
					cssLayout.gui.endAutoLayout();
				contents.close();
			}
		
			long docLoadTime = System.currentTimeMillis() - startTime;
		
		} finally {
			lexer = null;
		}
		
		afterParse(location, loader.isFromHistory());
	}
	
	
	public void parsingDone()
	{
		// Only a document with its dirty flag set, the case processFrameset handles, reports
		// rendering end and zero outstanding images here.
		if (doc.dirty) {
			firePropertyChange("contentRendering", null, "end");
			firePropertyChange("outstandingImages", null, "0");
		}
	}
	
	
	private void afterParse(URL location, boolean fromHistory)
	{
		// A dirty document is turned into frames. Otherwise the URL fragment goes to the layout to
		// scroll to, the viewport's margin properties are copied onto the body, and layout runs
		// now or is deferred through scheduleRender. In both cases the head is then scanned for
		// refresh directives.
		if (doc.dirty) {
			processFrameset(fromHistory);
		} else {
			if (location != null) {
				String ref = location.getRef();
				if (ref != null) cssLayout.setScrollRef(ref);
			}

			String marginwidth = (String)getViewportProperty("marginwidth");
			String marginheight = (String)getViewportProperty("marginheight");
			if (marginwidth != null || marginheight != null) {
				DElement body = doc.getDBody();
				if (body != null) {
					if (marginwidth != null) {
						body.setAttribute(58, marginwidth);
					}
					if (marginheight != null) {
						body.setAttribute(57, marginheight);
					}
					doc.changeCount++;
				}
			}
			if (cssLayout.shouldDeferLayout()) scheduleRender();
			else cssLayout.refresh();
		}
		
		DNode head = doc.getHead();
		if (head != null) {
			// Each head child of nameId 57 whose http-equiv value is refresh schedules its own
			// refresh from its content.
			for (DNode n = head.getFirstDChild(); n != null; n = n.next) {
				if (n.nameId == 57) {
					DElement elm = (DElement)n;
					String httpEquiv = elm.getAttribute(49);
					if (httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh")) {
						String content = elm.getAttribute(31);
						if (content != null) scheduleRefresh(content);
					}
				}
			}
		}
	}
	

	boolean isRenderScheduled()
	{
		return renderScheduled;
	}


	/**
	 * A callback from an earlier generation is ignored. LOAD uses the window onload handler
	 * attribute.
	 */
	void onRenderComplete(int fromGeneration)
	{
		if (fromGeneration != generation) return;
		// loading clears even without a body, but LOAD, the finished notice and the
		// outstanding-object notice need one.
		loading = false;
		DElement body = doc.getDBody();
		if (body != null) {
			DOMEvent evt = new DOMEvent(DOMEvent.LOAD, body);
			processEvent(evt);
			firePropertyChange("contentRendering", null, "finished");
			objectPool.notifyOutstanding();
		}
	}
	

	void scheduleRender()
	{
		// Does nothing while a parse is in progress. The test-and-set under the lock queues at
		// most one callback until parse or feedContent resets the flag. The callback carries the
		// current generation, so a page replaced in the meantime is ignored.
		if (lexer == null) {
			boolean synchron;
			synchronized (this) {
				synchron = renderScheduled;
				renderScheduled = true;
			}
			if (!synchron) {
				final int fromGeneration = generation;
				runOnEventThreadLater(
					new Runnable() {
						public void run() { onRenderComplete(fromGeneration); }
					}, 0L);
			}
		}
	}


	boolean isLoading()
	{
		return loading;
	}

	
	protected void processFrameset(boolean fromHistory)
	{
		// Walks the first frameset element's subtree depth first without recursion. Elements of
		// nameId 34 open a nested frameset and are descended into, and elements of nameId 33
		// become child viewports. Climbing back into a nameId 34 parent closes that level with
		// endFrameset.
		NodeList framesets = doc.getElementsByTagName("frameset");
		if (framesets.getLength() == 0) return;
		
		Viewport viewport = new Viewport();
		Vector frameSrcs = new Vector();
		Vector frameViewportIds = new Vector();
		
		Vector framesetElms = new Vector();
		DNode root = (DNode)framesets.item(0);
		for (DNode n=root;;) {
			DElement elm = n instanceof DElement ? (DElement)n : null;
			if (elm != null && elm.nameId == 34) {
				framesetElms.addElement(elm);
				String rowDef = elm.getAttribute(28);
				String colDef = elm.getAttribute(92);
				int[] row, rowUnits, col, colUnits;
				// Missing rows or cols default to a single track of value 100 and unit 1.
				if (rowDef != null) {
					CoordsList rows = new CoordsList(rowDef);
					row = rows.getValues();
					rowUnits = rows.getTypes();
				} else {
					row = new int[1];
					rowUnits = new int[1];
					row[0] = 100;
					rowUnits[0] = 1;
				}
				if (colDef != null) {
					CoordsList cols = new CoordsList(colDef);
					col = cols.getValues();
					colUnits = cols.getTypes();
				} else {
					col = new int[1];
					colUnits = new int[1];
					col[0] = 100;
					colUnits[0] = 1;
				}
				viewport.beginFrameset(row, rowUnits, col, colUnits);
			} else if (elm != null && elm.nameId == 33) {
				String url = elm.getAttribute(102);
				String prop = elm.getAttribute(63);
				// A frame without a source gets an empty string, so it is cleared later but not
				// loaded; a non-empty source is made absolute against the document.
				if (url == null) url = "";
				if (url.length() > 0) {
					URL loc = doc.resolveURL(url);
					if (loc != null) url = loc.toExternalForm();
				}
				// An empty frame name counts as no name.
				if (prop != null && prop.length() == 0)
					prop = null;
				Viewport childViewport = new Viewport(prop);
				// Only children the viewport accepts are recorded, which keeps frameSrcs and
				// frameViewportIds index-aligned.
				if (viewport.addFramesetChild(childViewport)) {
					frameViewportIds.addElement(childViewport.getId());
					frameSrcs.addElement(url);
					String scrolling = elm.getAttribute(97);
					if (scrolling != null)
						childViewport.setProperty("scrolling", scrolling);
					String marginwidth = elm.getAttribute(58);
					if (marginwidth != null) childViewport.setProperty("marginwidth", marginwidth);
					String marginheight = elm.getAttribute(57);
					if (marginheight != null) childViewport.setProperty("marginheight", marginheight);
				}
			}
			
			if (elm != null && elm.nameId == 34 && n.getFirstDChild() != null) {
				n = n.getFirstDChild();
			} else {
				while (n != root && n.next == null) {
					n = n.parent;
					if (n.nameId == 34)
						viewport.endFrameset();
				}
				if (n != root) n = n.next;
			}
			// The walk ends once climbing returns to root.
			if (n == root) break;
		}
		
		// Frames are cleared in order. When restoring from history they are not loaded here, and
		// the childrenReady notice is fired instead.
		if (configureViewport(viewport)) {
			for (int i=0; i<frameViewportIds.size(); i++) {
				String frameSrc = (String)frameSrcs.elementAt(i);
				String frameId = (String)frameViewportIds.elementAt(i);
				clearContent("text/html", frameId);
				if (frameSrc.length() != 0 && !fromHistory)
					renderContent(frameSrc, null, frameId);
			}
			if (fromHistory)
				firePropertyChange("viewport", null, "childrenReady");
		}
		
		// LOAD fires on each frameset, like onload.
		for (int i = 0; i < framesetElms.size(); i++) {
			DElement e = (DElement)framesetElms.elementAt(i);
			DOMEvent evt = new DOMEvent(DOMEvent.LOAD, e);
			doc.processEvent(evt);
		}
	}
	
	
	// maps an event type id to the index of its handler attribute
	private int attrIndexForEvent(DOMEvent event)
	{
		int attrIndex;
		switch (event.getTypeId()) {
			case DOMEvent.CLICK: {
				attrIndex = 71;
			} break;
			case DOMEvent.DBLCLICK: {
				attrIndex = 72;
			} break;
			case DOMEvent.MOUSEDOWN: {
				attrIndex = 78;
			} break;
			case DOMEvent.MOUSEUP: {
				attrIndex = 82;
			} break;
			case DOMEvent.MOUSEOVER: {
				attrIndex = 81;
			} break;
			case DOMEvent.MOUSEMOVE: {
				attrIndex = 79;
			} break;
			case DOMEvent.MOUSEOUT: {
				attrIndex = 80;
			} break;
			case DOMEvent.KEYPRESS: {
				attrIndex = 75;
			} break;
			case DOMEvent.KEYDOWN: {
				attrIndex = 74;
			} break;
			case DOMEvent.KEYUP: {
				attrIndex = 76;
			} break;
			case DOMEvent.LOAD: {
				attrIndex = 77;
			} break;
			case DOMEvent.UNLOAD: {
				attrIndex = 86;
			} break;
			case DOMEvent.SELECT: {
				attrIndex = 84;
			} break;
			case DOMEvent.CHANGE: {
				attrIndex = 70;
			} break;
			case DOMEvent.SUBMIT: {
				attrIndex = 85;
			} break;
			case DOMEvent.RESET: {
				attrIndex = 83;
			} break;
			case DOMEvent.FOCUS: {
				attrIndex = 73;
			} break;
			case DOMEvent.BLUR: {
				attrIndex = 69;
			} break;
			case DOMEvent.HELP: {
				attrIndex = 121;
			} break;
			case DOMEvent.CONTEXTMENU: {
				attrIndex = 122;
			} break;
			// Unlisted event types give -1, which getScriptEventHandler treats as no handler.
			default: {
				attrIndex = -1;
			}
		}
		return attrIndex;
	}
	
	
	protected Object getScriptEventHandler(DOMEvent event, DNode target)
	{
		int attrIndex = attrIndexForEvent(event);
		if (attrIndex >= 0) {
			DAttr attr = target.getDAttr(attrIndex);
			if (attr != null) return attr.getObjectValue();
		}
		return null;
	}


	/**
	 * SUBMIT handlers on form elements run only on the event's own target, not while it bubbles.
	 */
	protected boolean allowedToRunHandler(DOMEvent event, DNode target)
	{
		switch (event.getTypeId()) {
			case DOMEvent.SUBMIT: {
				if (target instanceof DFormElement) {
					if (event.getTarget() != target) return false;
				}
			} break;
		}
		return true;
	}


	protected DynamicObject getScriptHandlerThis(DNode target, DOMEvent event)
	{
		DynamicObject This = target;
		// For LOAD and UNLOAD, the onload and onunload types, handlers on node type 13 get no this
		// object.
		if (target.nameId == 13) {
			switch (event.typeId) {
				case DOMEvent.LOAD:
				case DOMEvent.UNLOAD: {
					This = null;
				} break;
			}
		}
		return This;
	}


	protected void evalScriptHandlerListeners(DNode listenerNode, DOMEvent event)
	{
		Object script = getScriptEventHandler(event, listenerNode);
		if (script == null || !allowedToRunHandler(event, listenerNode))
			return;

		DynamicObject This = getScriptHandlerThis(listenerNode, event);
		
		boolean defaultOkay;
		// Pushing the event makes window.event return it during the handler; restoring the
		// previous value in finally keeps nested handlers correct.
		DOMEvent previousEvent = (DOMEvent)JVMCapabilities.pushThreadLocal(eventKey, event);
 		try {
			defaultOkay = invokeHandler("ECMAScript", script, event, This);
		} finally {
			JVMCapabilities.restoreThreadLocal(eventKey, previousEvent);
		}
		
		// For MOUSEOVER and MOUSEOUT the return value is inverted, so true cancels the default;
		// for other types false cancels it.
		if (event.typeId == DOMEvent.MOUSEOVER 
		|| event.typeId == DOMEvent.MOUSEOUT)
			defaultOkay = !defaultOkay;
		if (!defaultOkay)
			event.preventDefault();
	}
	

	public static void addColorDefinition(String name, Color color)
	{
		CSSUtil.addColorDefinition(name, color);
	}

	
	public static DStyleSheet getUserStyleSheet()
	{
		return CSSManager.emptyStyleSheet();
	}

	
	protected Object script_createOption(Object[] args)
	{
		DOptionElement opt = (DOptionElement)doc.createElement(63);
		// args[0] becomes the option text and args[1] its value, with null giving an empty string;
		// further arguments are ignored.
		if (args.length >= 1) {
			Object con = args[0];
			opt.setOptionText(con==null ? "" : con.toString());
			if (args.length >= 2) {
				Object val = args[1];
				opt.setValue(val==null ? "" : val.toString());
			}
		}
		return opt;
	}
	
	
	protected Object script_createActiveXObject(String type)
	{
		// Only this one exact type string yields an object, a new document located at this
		// document's base URL; any other type gives null.
		if ("Msxml2.DOMDocument".equals(type)) {
			if (Debug.trace) Debug.trace("WindowObj.script_ActiveXObject 2");
			if (DOM.instance == null) DOM.instance = new DOM();
			DDocument result = DOM.instance.createDDocument(false);
			result.setLocation(doc.getBaseURL());
			return result;
		} else {
			return null;
		}
	}
	
	
	protected Object script_getDOMImplementation()
	{
		if (DOM.instance == null) DOM.instance = new DOM();
		return DOM.instance;
	}
	
	
	public final DynamicObject getDocumentObject()
	{
		return getDDocument();
	}
	
	
	// negative kinds are window methods, positive kinds window values, 0 is neither
	private static int windowMemberKind(String n)
	{
		// Switches on length first, then checks identity before equals. For example, event has
		// length 5 and gives 2, while alert, also length 5, fails the comparison and gives 0.
		int id = 0;
		String c = null;
		switch (n.length()) {
			case 6: {
				c =     "Option";
				id = -2;
			} break;
			case 5: {
				c =     "event";
				id = 2;
			} break;
			case 13: {
				c =     "ActiveXObject";
				id = -1;
			} break;
			case 17: {
				c =     "DOMImplementation";
				id = 1;
			} break;
		}
		return c == n || c != null && c.equals(n) ? id : 0;
	}
	
	
	private int windowAttrIndex(String attName) {
		// The window handler names map to the indices attrIndexForEvent gives LOAD, UNLOAD, FOCUS
		// and BLUR. So onload, stored as 78, returns 77, the index LOAD dispatch reads on the
		// body. Six-letter names are told apart by their third character.
		String c = null;
		int result = 0;
		switch (attName.length()) {
			case 8: {
				c =     "onunload";
				result = 87;
			} break;
			case 7: {
				c =     "onfocus";
				result = 74;
			} break;
			case 6: {
				switch (attName.charAt(2)) {
					case 'b': {
						c =     "onblur";
						result = 70;
					} break;
					case 'l': {
						c =     "onload";
						result = 78;
					} break;
				}
			} break;
		}
		// A name of matching length but other text, such as onclick against onfocus, resets result
		// to 0 and so returns -1.
		if (c != null && c != attName && !c.equals(attName)) result = 0;
		// values are one above the attribute index, so no match yields -1
		return result - 1;
	}
	
	
	private Object getPendingValue(int attrIndex)
	{
		HashArray p = pendingAttributes;
		return p != null ? p.get(attrIndex) : null;
	}
	
	
	void flushPendingAttrs()
	{
		// The field is cleared first, so without a body the held values are dropped; entries are
		// applied in reverse, which is harmless since their keys are distinct.
		HashArray p = pendingAttributes;
		pendingAttributes = null;
		if (p != null) {
			DNode body = doc.getDBody();
			if (body != null) {
				HashArray.Entry[] entries = p.getEntries();
				int n = entries.length;
				while (n-- != 0) {
					HashArray.Entry e = entries[n];
					body.setDAttr(e.index(), e.value, false);
				}
			}
		}
	}


	public Object getDynamicValueOnWindow(DynamicObject This, String attName, DynEnv env)
	{
		// Method kinds come back wrapped for calling and value kinds are answered here. Window
		// handler names read from the body, or from pendingAttributes before it exists, and other
		// names go to the base class.
		int m = windowMemberKind(attName);
		if (m < 0) {
			return env.wrapMethod(This, attName);
		} else if (m > 0) {
			return getDynamicValueOnWindow(m);
		}
		Object result;
		int attr = windowAttrIndex(attName);
		if (attr >= 0) {
			DNode body = doc.getDBody();
			if (body != null) {
				result = body.getDAttrValueOrNull(attr);
			} else {
				result = getPendingValue(attr);
			}
		} else {
			result = super.getDynamicValueOnWindow(This, attName, env);
		}
		return result;
	}


	public int setDynamicValueOnWindow(DynamicObject This, String attName, Object newValue, DynEnv env)
	{
		// Assignments to methods are ignored, and assignments to event or DOMImplementation are
		// accepted without effect. Handler assignments land on the body, or in pendingAttributes
		// until flushPendingAttrs runs.
		int m = windowMemberKind(attName);
		if (m < 0) {
			return DynamicObject.SETD_IGNORE;
		} else if (m > 0) {
			return setDynamicValueOnWindow(m, newValue, env);
		}
		int result;
		int attr = windowAttrIndex(attName);
		if (attr >= 0) {
			DNode body = doc.getDBody();
			if (body != null) {
				body.setDAttr(attr, newValue, false);
			} else {
				if (pendingAttributes == null) pendingAttributes = new HashArray();
				pendingAttributes.put(attr, newValue);
			}
			result = DynamicObject.SETD_OK;
		} else {
			result = super.setDynamicValueOnWindow(This, attName, newValue, env);
		}
		return result;
	}
	
	
	public Object execDynamicMethodOnWindow(DynamicObject This, String fn, Object[] args, DynEnv env)
	{
		// Only method kinds are handled here; everything else, value kinds included, goes to the
		// base class.
		int m = windowMemberKind(fn);
		if (m < 0) {
			return execDynamicMethodOnWindow(m, args, env);
		}
		return super.execDynamicMethodOnWindow(This, fn, args, env);
	}
	
	
	private Object getDynamicValueOnWindow(int m)
	{
		Object result;
		if (m == 2) {
			result = JVMCapabilities.getThreadLocal(eventKey);
		} else if (m == 1) {
			result =     script_getDOMImplementation();
		} else {
			result = null;
		}
		return result;
	}
	
	
	private int setDynamicValueOnWindow(int m, Object newValue, DynEnv env)
	{
		return DynamicObject.SETD_OK;
	}


	private Object execDynamicMethodOnWindow(int m, Object[] args, DynEnv env)
	{
		// -2 builds an Option from the arguments, and -1 an ActiveXObject from the first argument
		// as a string; other kinds return the void value.
		if (m == -2) {
			return script_createOption(args);
		} else if (m == -1) {
			return script_createActiveXObject(env.toStr(args, 0));
		}
		return env.wrapVoid();
	}


	/**
	 * Keys: text inputs and textareas use the name, checkboxes and radios name_value, select options
	 * name_index.
	 * A text input and a textarea with the same name share one key. Returns null when nothing was
	 * captured.
	 */
	public Object getSnapshot()
	{
		Object snapshot = null;
		DDocument doc = (DDocument)getDocument();
		if (doc == null) return null;
		
		Object z = null;
		HashArray props = new HashArray(Defs.NO_SYNCHRONIZATION);
		
		
		NodeList inputs = doc.getElementsByTagName("input");
		if (inputs != null) {
			for (int i = 0; i < inputs.getLength(); i++) {
				DInputElement input = (DInputElement)inputs.item(i);
				String name = input.getName();
				String type = input.getType();
				if (name == null || type == null) continue;
				if (type.equals("text")) {
					// Checkboxes key on getValue but radios on the value attribute, and radios
					// without one are skipped; applySnapshot builds keys the same way.
					props.put(name, input.getValue());
				} else if (type.equals("checkbox")) {
					props.put(name + "_" + input.getValue(), new Boolean(input.getChecked()));
				} else if (type.equals("radio")
				&& input.getAttribute("value") != null) {
					props.put(name + "_" + input.getAttribute("value"),
						new Boolean(input.getChecked()));
				}
			}
		}
		
		NodeList textareas = doc.getElementsByTagName("textarea");
		if (textareas != null) {
			for (int i = 0; i < textareas.getLength(); i++) {
				DTextAreaElement textarea = (DTextAreaElement)textareas.item(i);
				String name = textarea.getName();
				if (name == null) continue;
				String value = textarea.getValue();
				if (value == null) continue;
				props.put(name, value);
			}
		}
		
		NodeList selects = doc.getElementsByTagName("select");
		if (selects != null) for (int i = 0; i < selects.getLength(); i++) {
			DSelectElement select = (DSelectElement)selects.item(i);
			String name = select.getName();
			if (name == null) continue;
			// Options are keyed by position, so a select named size with three options yields
			// size_0, size_1 and size_2.
			for (int j = 0; j < select.getLength(); j++) {
				DOptionElement option = select.getDOption(j);
				props.put(name + "_" + j, new Boolean(option.getSelected()));
			}
		}
		
		props.sealObject();
		if (props.isEmpty()) return null;
		return props;
	}


	/**
	 * Only keys present in the snapshot change a control, so controls without a stored key keep
	 * their current state; a null snapshot or document does nothing.
	 */
	public void applySnapshot(Object snapshot)
	{
		DDocument doc = (DDocument)getDocument();
		HashArray props = (HashArray)snapshot;
		if (doc == null || props == null) return;
		
		NodeList inputs = doc.getElementsByTagName("input");
		for (int i = 0; i < inputs.getLength(); i++) {
			DInputElement input = (DInputElement)inputs.item(i);
			String name = input.getName();
			String type = input.getType();
			if (name == null || type == null) continue;
			if (type.equals("text")) {
				String value = (String)props.get(name);
				if (value != null) input.setValue(value);
			} else if (type.equals("checkbox")) {
				Boolean checked = (Boolean)props.get(name + "_" + input.getValue());
				if (checked != null) input.setChecked(checked.booleanValue());
			} else if (type.equals("radio")
			&& input.getAttribute("value") != null) {
				Boolean checked = (Boolean)props.get(name + "_" + input.getAttribute("value"));
				if (checked != null) input.setChecked(checked.booleanValue());
			}
		}
		
		NodeList textareas = doc.getElementsByTagName("textarea");
		for (int i = 0; i < textareas.getLength(); i++) {
			DTextAreaElement textarea = (DTextAreaElement)textareas.item(i);
			String name = textarea.getName();
			if (name == null) continue;
			String value = (String)props.get(name);
			if (value != null) textarea.setValue(value);
		}
		
		NodeList selects = doc.getElementsByTagName("select");
		for (int i = 0; i < selects.getLength(); i++) {
			DSelectElement select = (DSelectElement)selects.item(i);
			String name = select.getName();
			if (name == null) continue;
			for (int j = 0; j < select.getLength(); j++) {
				DOptionElement option = select.getDOption(j);
				Boolean selected = (Boolean)props.get(name + "_" + j);
				if (selected != null) option.setSelected(selected.booleanValue());
			}
		}
	}


	void scheduleRefresh(String content)
	{
		// Content 5; URL='next.html' splits at the semicolon into delay 5 and URL='next.html',
		// then the url= prefix and the quotes are stripped, leaving next.html. The delay is in
		// seconds until the conversion at the end.
		int delay = 0;
		int p1 = content.indexOf(';');
		if (p1 < 0) p1 = content.indexOf(',');
		if (p1 > 0) {
			try {
				delay = CSSUtil.parseSize(content.substring(0, p1));
			} catch (RuntimeException e) {}
			content = content.substring(p1+1);
		}
		
		int p2 = content.indexOf('=');
		if (p2 > 0) {
			String prefix = content.substring(0, p2).trim();
			if (prefix.equalsIgnoreCase("url"))
				content = content.substring(p2+1);
		}
		String location = content.trim();
		if (location.length() > 0) {
			char c = location.charAt(0);
			if (c == '\'' || c == '"') {
				int p3 = location.indexOf(c, 1);
				if (p3 < 0) {
					location = location.substring(1);
				} else {
					location = location.substring(1, p3);
				}
			}
		}
		
		// If the remaining text itself parses as a size, as with content 5, it becomes the delay
		// and the current location is reloaded; otherwise it is resolved against the document.
		String spec;
		try {
			delay = CSSUtil.parseSize(location);
			location = "";
			spec = getCurrentLocation();
		} catch (RuntimeException e) {
			URL url = getDDocument().resolveURL(location);
			spec = url == null ? null : url.toString();
		}

		// An unresolvable location is kept only when some scripter takes it as a code location;
		// otherwise no refresh is scheduled.
		if (spec == null) {
			Scripter scripter = getScripterForCodeLocation(location);
			if (scripter == null) return;
			spec = location;
		}
		
		// A zero-second delay becomes 0 ms, which RefreshItem marks as a redirect.
		delay = delay * 1000;
		runOnEventThreadLater(new RefreshItem(this, spec, delay), delay);
	}


	void processEvent(DOMEvent event)
	{
		// Reading the field once means a dispose that nulls it after the check cannot lead to a
		// call on null.
		DDocument doc = this.doc;
		if (doc != null) doc.processEvent(event);
	}
	

	void scheduleEvent(DOMEvent event, long delayms)
	{
		// The DomEventItem is dropped if the page's generation changes before delayms elapses.
		runOnEventThreadLater(
			new DomEventItem(this, event), delayms);
	}



}
