/*
 * Opens a URL's stream as privileged code for script loads, turning an IOException into the script
 * environment's exception.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.util.security.BoxedCode;

import java.io.IOException;
import java.net.URL;

final class UrlStreamOpener implements BoxedCode {
    /**
     * Script environment used to wrap I/O errors.
     */
    private final DynEnv env;
    /**
     * The URL to open.
     */
    private final URL url;

    /**
     * Returns the open stream; the caller owns it and must close it.
     */
    public Object run() {
        try {
            return url.openStream();
        } catch (IOException error) {
            if (Debug.ex) Debug.ex(error);
            throw env.wrapException(error);
        }
     }

    UrlStreamOpener(DynEnv env, URL url) {
        this.env = env;
        this.url = url;
    }
}
