/*
 * Starts the browser from the command line. It reads the options, installs the URL handler
 * factory, sets security and the emulated user agent, runs optional modules, and builds a
 * StormBase with its listeners and toolkit callback. It then renders each document argument into
 * its own viewport. The arguments are scanned three times: once for options, once for -m: modules,
 * and once for -w/-h sizes and documents. If the toolkit callback cannot be loaded, startup stops
 * before any document is loaded.
 */
package ice.browser;

import ice.debug.Debug;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.JVMCapabilities;
import ice.util.io.DataStorage;
import ice.util.net.URLStreamHandlerFactory;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class Main {

    public static final void main(String args[]) {

        // Parse command line args
        // =======================
        String comply = "ib";
        String toolkit = "awt";
        boolean securityManager = true;
        boolean parseTree = false;
        // Unknown options are skipped; --help prints the text and returns before anything is set
        // up.
        for ( int i = 0; i < args.length; ++i ) {
            if (args[i].startsWith("-t:")) {
                toolkit = (args[i].substring(3));
            } else if (args[i].startsWith("-c:")) {
                comply = (args[i].substring(3));
            } else if (args[i].equals("-nosm")) {
                securityManager = false;
            } else if (args[i].startsWith("-p")) {
                parseTree = true;
            } else if (args[i].equals("--help")) {
                System.out.println(helpMsg);
                return;
            }
        }

        // Prepare serving URLs
        // ====================
        URLStreamHandlerFactory factory = new URLStreamHandlerFactory();
        URLStreamHandlerFactory.removeStreamHandler("http");
        URLStreamHandlerFactory.removeStreamHandler("https");
        // The JVM accepts a URL stream handler factory only once, so it is installed early, before
        // any URL is built.
        URL.setURLStreamHandlerFactory(factory);

        // Prepare JVM capabilities
        // ------------------------
        try {
            String vstr = Defs.sysProperty("java.version");
            // The security manager is installed (unless -nosm was given) and the fallback jar
            // handler is registered only when the version string is missing or contains neither
            // "1.2" nor "1.3"; the handler is added only if a jar: URL cannot be built.
            if ( vstr == null || vstr.indexOf("1.2") < 0 && vstr.indexOf("1.3") < 0 ) {
                if ( securityManager ) JVMCapabilities.installDefaultSecurityManager();
                try {
                    new URL("jar://test");
                } catch ( Exception ex ) {
                    URLStreamHandlerFactory.addStreamHandler(
                            "jar", "ice.util.jdk11.JarHandler_jdk11");
                }
            }
        } catch ( Exception ignored ) {}

        // Emulate browser
        // ---------------------
        String emulation = null;
        // A recognized mode sets both the agent string and the emulation name. Any other value,
        // including the default "ib", clears comply so that no properties are written. For ns+ the
        // agent string includes os.name, os.version and os.arch.
        if ( comply != null ) {
            if ( comply.equals("ns") ) {
                emulation = "ns";
                comply = "Mozilla/4.7 [en] (Win98; I)";
            } else if ( comply.equals("ns+") ) {
                emulation = "ns";
                comply = "Mozilla/4.7 [en] ( X11 ; U; " + Defs.sysProperty("os.name") + ' ' +
                        Defs.sysProperty("os.version") + ' ' + Defs.sysProperty("os.arch") + " )";
            } else if ( comply.equals("ns6") ) {
                emulation = "ns6";
                comply = "Mozilla/5.0 (Windows; N; Win98; en-US; m14) Netscape6/6.0b1";
            } else if ( comply.equals("ie") ) {
                emulation = "ie";
                comply = "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)";
            } else {
                comply = null;
            }
        }
        if ( comply != null ) {
            // The agent and emulation are written into the system properties, where the rest of
            // the browser reads them.
            Hashtable props = System.getProperties();
            props.put("ice.browser.http.agent", comply);
            props.put("ice.browser.emulation", emulation);
        }


        // Customize environment
        // ---------------------
        storage = new DirectoryStorage(Defs.sysProperty("user.home"), DATASUBDIR);

        // Initialize modules
        // ==================
        for ( int i = 0; i < args.length; ++i ) {
            // -m:Name loads class ice.browser.Name, which needs a no-argument constructor and must
            // implement Runnable. It runs at once, before StormBase exists, and is then kept in
            // modules; a failure is traced and skipped.
            if (args[i].startsWith("-m:")) {
                String name = (args[i].substring(3));
                try {
                    Class mc = Class.forName("ice.browser." + name);
                    Runnable m = (Runnable) mc.newInstance();
                    m.run();
                    modules.addElement(m);
                } catch (Exception ex) {
                    if ( Debug.trace ) Debug.trace("Could not load module \"" + name + "\"");
                    if ( Debug.ex ) Debug.ex(ex);
                }
            }
        }

        // Prepare new Storm
        // =================
        StormBase base = new StormBase();
        String parseTreeOutput = Defs.sysProperty("ice.browser.parseTreeOutput");
        base.addPropertyChangeListener(new VisitedLinks(), null);
        base.setComponentToolkitName(toolkit);
        // One printer writes the tree of every page loaded, for -p or the property.
        if (parseTree || parseTreeOutput != null)
            try {
                base.addPropertyChangeListener(new ParseTreePrinter(parseTreeOutput), null);
            } catch (Exception ex) {
                System.out.println("Could not write parse tree: " + ex);
                if ( Debug.ex ) Debug.ex(ex);
            }
        // dom:<viewport> URLs show the DOM of this base's viewports.
        ice.pilots.domviewer.Handler.addStormBase(base);


        // Handle supported system event sources
        // -------------------------------------
        try {
            // The toolkit name picks the callback class, so -t:swing loads MyCallback_swing; one
            // instance serves as both the viewport and the scripter callback.
            Class mc = Class.forName("ice.browser.MyCallback_" + toolkit);
            CallbackImplBase mcb = (CallbackImplBase) mc.newInstance();
            // Ask all events collection from storm
            base.setViewportCallback(mcb);
            base.setScripterCallback(mcb);
        } catch (Exception ex) {
            System.out.println("Could not run browser for toolkit \"" + toolkit + "\"");
            return;
        }

        // Load and run supplied documents
        // ===============================
        int docId = 0;
        for ( int i = 0; i < args.length; ++i ) {
            if (args[i].startsWith("-w"))
                try {
                    // A malformed number is ignored and the size stays at 600.
                    reqWidth = Integer.parseInt(args[i].substring(2));
                } catch (Exception ex) {
                }
            else if (args[i].startsWith("-h"))
                try {
                    reqHeight = Integer.parseInt(args[i].substring(2));
                } catch (Exception ex) {
                }
            else if (!args[i].startsWith("-")) {
                String ref = args[i];
                // An argument without ':' is treated as a file path if that file exists, and
                // otherwise as a host name reached over http.
                if ( ref.indexOf( ":" ) < 0 ) {
                    File file = new File( ref );
                    if ( file.exists() ) {
                        try {
                            String fullpath = file.getAbsolutePath();
                            if ( File.separatorChar == '\\' ) {
                                fullpath = fullpath.replace( '\\', '/' );
                                ref = "file://localhost/" + fullpath;
                            } else {
                                ref = "file://localhost" + fullpath;
                            }
                        } catch ( RuntimeException ex ) {
                        }
                    } else {
                        ref = "http://" + ref;
                    }
                }
                // Each document gets its own viewport id: icemain0, icemain1 and so on.
                base.renderContent(ref, null, VIEWPORT + docId++);
            }
        }
        // With no document arguments, the home page opens in icemain0.
        if (docId == 0) {
            base.renderContent(HOME_URL, null, VIEWPORT + docId);
        }
    }

    static Vector modules = new Vector();
    /**
     * The user's data directory (~/IB5), e.g. for the bookmarks.
     */
    static DataStorage storage;
    /**
     * Requested window size, set by -wNUM and -hNUM; 600 when not given.
     */
    static int reqWidth = 600;
    static int reqHeight = 600;
    final static String VIEWPORT = "icemain";

    static final String DATASUBDIR = "IB5";
    static final String HOME_URL = "http://www.browser-home.example/";
    static final String helpMsg =
            "\n" +
            "    ICEBrowser 5.x supports several options which might be useful.\n" +
            "\n" +
            "    This list summarises a few of those options:\n" +
            "\n" +
            "--help    prints this help\n" +
            "-p        prints the DOM tree to ice_output.txt in current directory\n" +
            "-t:XXX    names toolkit to use.  Default is awt, another option is swing\n" +
            "-nosm     specifies that there should be no security manager\n" +
            "-hNUM     specifies height of window\n" +
            "-wNUM     specifies width of window\n" +
            "-c:XXX    names compatibility mode.  Default is icebrowser. Other options are\n" +
            "          'ie' for Internet Explorer 5, and 'ns6' for Netscape 6.";
}
