/*
 * Shows a one-time notice about content that had a problem, once for each host and content-type
 * pair, through the scripter callback's alert. display works out the host, asks isNew whether that
 * pair was seen before, and builds the message from the hint's non-empty fields. The seen pairs
 * live in one static list shared by every caller for the life of the JVM.
 */
package ice.browser;

import ice.storm.Hint;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class HintDisplayer {
    /**
     * Records the pair as a side effect, so a second call with the same host and content type
     * returns false; the list is created on the first call.
     */
    private static boolean isNew(HostHistory host) {
        if (history != null) {
            for (Enumeration hostHistory = history.elements(); hostHistory.hasMoreElements();) {
                HostHistory h = (HostHistory) hostHistory.nextElement();
                if (h.equals(host)) return false;
            }
            history.addElement(host);
            return true;
        } else {
            history = new Vector();
            history.addElement(host);
            return true;
        }
    }

    public static String extractHost(String absolute) {
        if (absolute == null || absolute.equals("")) return null;
        int sep;
        if ((sep = absolute.indexOf("//")) < 0) sep = -2;
        // host runs to the next slash, or to the end if there is none
        int end = absolute.indexOf("/", sep + 2);
        if (end < 0) end = absolute.length();
        return absolute.substring(sep + 2, end);
    }

    public static void display(Hint hint, StormBase base, Viewport port) {
        URL url = hint.getUrl();
        // The URL's host is used when there is one; otherwise the host is cut out of the location
        // string.
        String host = (url == null) ? extractHost(hint.getLocation()) : url.getHost();
        if (!isNew(new HostHistory(host, hint.getContentType()))) return;
        String message = "A problem has occured with the following content:\n\n";
        message += check("Description", hint.getCustomDescription());
        String urlStr = (url == null) ? hint.getLocation() : url.toExternalForm();
        message += check("Location", urlStr);
        message += check("Content type", hint.getContentType());
        if (url != null) message += check("File", url.getFile());
        message += "\nThis information will not be displayed again for this host.";
        message += "\nPlease click \'OK\' to continue.";
        base.getScripterCallback().scriptAlert(port, message);
    }

    private static String check(String id, String s) {
        // Null or empty fields are left out of the message entirely.
        return (s != null && !s.equals("")) ? id + ": " + s + "\n" : "";
    }


    static class HostHistory {
        String host;
        String content;

        /**
         * isNew calls this overload directly; two entries match only when both host and content
         * type are equal.
         */
        boolean equals(HostHistory h) {
            if (host.equals(h.host) && content.equals(h.content)) {
                return true;
            }
            return false;
        }

        HostHistory(String host, String content) {
            this.host = host;
            this.content = content;
        }
    }


    private static Vector history;
}
