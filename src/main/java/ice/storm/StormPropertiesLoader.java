/*
 * Parses a line-oriented configuration stream into a caller-supplied map from file extension to
 * type and into PilotInfo and ScripterInfo records. A line ending in a colon switches the mode,
 * and key=value lines fill pending fields. A line without a trailing backslash closes the record,
 * which is emitted only if its mode's required fields are set. Pending fields are reset after each
 * closed record, whether or not anything was emitted.
 */
package ice.storm;

import ice.util.encoding.ReaderUTF8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//
// Loader for the Ice pilot/scripter configuration file.
//

class StormPropertiesLoader {

    /**
     * Filled by load with one PilotInfo per complete pilot record, in file order.
     */
    Vector pilots = new Vector();

    /**
     * Filled by load with one ScripterInfo per complete scripter record, in file order.
     */
    Vector scripters = new Vector();

    void load( InputStream in, URL base, Hashtable map ) throws IOException {
        // Mode starts as map mode and persists across records until the next section header.
        int mode = 0; // 0=map 1=pilot 2=scripter
        String name = null;
        String version = null;
        String author = null;
        String desc = null;
        // section type in map mode, content types in pilot mode
        String contentTypes = null;
        String extensions = null;
        String className = null;
        String urls = null;
        String aliases = null;

        BufferedReader br = new BufferedReader( new ReaderUTF8( in ) );

        String s = br.readLine();
        while ( s != null ) {
            // Lines starting with '#' are skipped before any other handling, so they neither close
            // a record nor change the mode.
            if ( s.startsWith("#") ) {
                s = br.readLine();
                continue;
            }
            boolean endRecord = false;
            // A trailing backslash continues the record on the next line and is dropped; if the
            // line has a ';', everything from the first ';' on is dropped instead, e.g. 'name=x;
            // note \' keeps 'name=x'.
            if ( s.endsWith("\\") ) {
                int k = s.indexOf(";");
                if ( k < 0 ) {
                    s = s.substring(0,s.length()-1);
                } else {
                    s = s.substring(0,k);
                }
            } else
                endRecord = true;

            s = s.trim();
            // Section headers never close a record, even without a trailing backslash.
            if ( s.endsWith(":") ) {
                // section
                String str = s.substring(0,s.length()-1);
                if ( str.equals("pilot") )
                    mode = 1;
                else if ( str.equals("scripter") )
                    mode = 2;
                else {
                    // Any header other than pilot or scripter is the type that the following
                    // file_extensions values map to.
                    contentTypes = str;
                    mode = 0;
                }
            } else {
                int k = s.indexOf('=');
                // A line without '=' is ignored entirely, so it cannot close a record either.
                if ( k < 0 ) {
                    s= br.readLine();
                    continue;
                }
                String value = s.substring(k+1).trim();
                // Keys are matched by prefix against the whole line, in this order, and the value
                // is everything after the first '='. Commas in list values become spaces for
                // splitWords, and description is accepted in every mode.
                if ( s.startsWith("file_extensions") && mode == 0 )
                    extensions = value.replace(',',' ');
                else if ( s.startsWith("description") )
                    desc = value;
                else if ( s.startsWith("name") && mode > 0 )
                    name = value;
                else if ( s.startsWith("version") && mode > 0 )
                    version = value;
                else if ( s.startsWith("author") && mode > 0 )
                    author = value;
                else if ( s.startsWith("classname") && mode > 0 )
                    className = value;
                else if ( s.startsWith("urls") && mode > 0 )
                    urls = value.replace(',',' ');
                else if ( s.startsWith("content_types") && mode == 1 )
                    contentTypes = value.replace(',',' ');
                else if ( s.startsWith("aliases") && mode == 2 )
                    aliases = value.replace(',',' ');

                if ( endRecord ) {
                    // Example: after the header 'text/html:', the line 'file_extensions=htm,html'
                    // maps both htm and html to text/html in the caller's map.
                    if ( mode == 0 && contentTypes != null && extensions != null ) {
                        // map extensions to content-or-script-type
                        String[] arr = splitWords( extensions );
                        for ( int i = 0; i < arr.length; i++ )
                            map.put( arr[i], contentTypes );
                    } else if ( mode == 1 && name != null && className != null &&
                         contentTypes != null ) {
                        // new pilot definition ended
                        if ( version == null )
                            version = "0";
                        if ( author == null )
                            author = "";
                        if ( desc == null )
                            desc = "";
                        // At this point version, author and desc hold the defaults "0", "" and ""
                        // wherever the record left them out.
                        PilotInfo pi = new PilotInfo();
                        pi.name = name;
                        pi.version = version;
                        pi.author = author;
                        pi.description = desc;
                        pi.className = className;
                        pi.supportedContentTypes = splitWords( contentTypes );
                        // With no urls key the list is empty. Each entry is resolved against base
                        // when base is given, and entries that fail to form a URL are dropped
                        // silently, so codeBaseUrls can be shorter than the list.
                        String[] arr = splitWords( urls );
                        Vector vec = new Vector();
                        for ( int i = 0; i < arr.length; i++ )
                            try {
                                URL url = base != null ?
                                               new URL( base, arr[i] ) :
                                               new URL( arr[i] );
                                vec.addElement( url );
                            } catch ( Exception e ) {}
                        pi.codeBaseUrls = new URL[ vec.size() ];
                        vec.copyInto( pi.codeBaseUrls );
                        pilots.addElement( pi );
                    } else if ( mode == 2 && name != null && className != null &&
                                aliases != null ) {
                        // new interpretor record
                        if ( version == null )
                            version = "0";
                        if ( author == null )
                            author = "";
                        if ( desc == null )
                            desc = "";
                        // Scripter records need aliases instead of content types; the defaults and
                        // URL handling match the pilot branch.
                        ScripterInfo si = new ScripterInfo();
                        si.name = name;
                        si.version = version;
                        si.author = author;
                        si.description = desc;
                        si.className = className;
                        si.aliases = splitWords( aliases );
                        String[] arr = splitWords( urls );
                        Vector vec = new Vector();
                        for ( int i = 0; i < arr.length; i++ )
                            try {
                                URL url = base != null ?
                                               new URL( base, arr[i] ) :
                                               new URL( arr[i] );
                                vec.addElement( url );
                            } catch ( Exception e ) {}
                        si.codeBaseURLs = new URL[ vec.size() ];
                        vec.copyInto( si.codeBaseURLs );
                        scripters.addElement( si );
                    }
                    // The reset also clears contentTypes, so in map mode a header's type serves
                    // only the first record closed after it.
                    name =
                    version = author =
                    desc = contentTypes = extensions = className = urls = aliases = null;
                }
            }
            s= br.readLine();
        }
        br.close();
    }

    /**
     * Splits on whitespace; null gives an empty array rather than null.
     */
    private String[] splitWords( String s ) {
        if ( s == null )
            return new String[0];
        StringTokenizer tok = new StringTokenizer( s );
        int n = tok.countTokens();
        String[] arr = new String[n];
        for ( int i = 0; i < n; i++ )
            arr[i] = tok.nextToken();
        return arr;
    }

}
