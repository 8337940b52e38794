/*
 * Loads the inherited cache from a file named "storm" in the directory named by the user.dir
 * property, passing that directory as a file URL to cache.load. A trailing slash is appended to
 * the URL. Any exception, including a missing file, is swallowed.
 */
package ice.storm;

import ice.util.Defs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

class DynamicFactory extends SimpleFactory
{
    DynamicFactory() {
	final String pn = "user.dir";
	final String s = Defs.sysProperty(pn);
	if (s == null) return;
	final File d = new File(s);
	if (!d.isDirectory()) return;
	try {
	    String urlstr = d.getAbsolutePath();
	    if (File.separatorChar == '\\') {
		String slash = urlstr.replace('\\', '/');
		urlstr = "file://localhost/" + slash;
	    } else {
		urlstr = "file://localhost" + urlstr;
	    }
	    if (!urlstr.endsWith("/")) urlstr += "/";
	    final URL url = new URL(urlstr);
	    final File file = new File(d, "storm");
	    final InputStream is = new FileInputStream(file);
	    try {
		cache.load(is, url);
	    }finally {
		is.close();
	    }
	}
	catch (Exception ex) {
	}
    }
}
