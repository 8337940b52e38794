/*
 * Keeps the registered pilot infos in order, the scripter infos with a map from each alias, and a
 * table from file extension to content type. load() fills all three from a properties stream
 * through StormPropertiesLoader. Lookups turn a ContentLoader's content type, or a guess from its
 * location's extension, into the enabled pilot infos whose patterns match it. The pilot info that
 * was last when a load began stays last, and isContentTypeSupported skips it.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Cache {
    // URLs already loaded by load(), so that each one is loaded only once
    Hashtable loadedUrls = new Hashtable();
    
    /*
     * Registration of plugin infos
     */

    private Vector pilotInfos = new Vector();

    private Vector scripterInfos = new Vector();
    /**
     * Each alias maps to its info; a later info with the same alias replaces the earlier mapping.
     */
    private Hashtable scripterByName = new Hashtable();

    void addPilotInfo(PilotInfo info) {
        pilotInfos.addElement(info);
    }

    void removePilotInfo(PilotInfo info) {
        pilotInfos.removeElement(info);
    }

    void addScripterInfo(ScripterInfo info) {
        // An info with no aliases is dropped entirely and never appears in scripterInfos.
        if (info.aliases == null || info.aliases.length <= 0) {
            return;
        }
        scripterInfos.addElement(info);
        for (int i = 0; i < info.aliases.length; ++i) {
            scripterByName.put(info.aliases[i], info);
        }
    }

    void removeScripterInfo(ScripterInfo info) {
        // Only a registered info is processed. An alias mapping is removed only if it still points
        // at this info, so an alias taken over by a later info stays.
        if (!scripterInfos.removeElement(info)) {
            return;
        }
        for (int i = 0; i < info.aliases.length; ++i) {
            if (scripterByName.get(info.aliases[i]) == info) {
                scripterByName.remove(info.aliases[i]);
            }
        }
    }

    Enumeration getAllPilotInfos() {
        return pilotInfos.elements();
    }

    Enumeration getAllScripterInfos() {
        return scripterInfos.elements();
    }

    /**
     * The language is lowercased before lookup but aliases are stored as given, so only lowercase
     * aliases can match. A disabled info gives null, as if unknown.
     */
    ScripterInfo getScripterInfo(String language) {
        ScripterInfo info = (ScripterInfo)(
            scripterByName.get(language.toLowerCase())
        );
        if (info != null && !info.enabled) {
            info = null;
        }
        return info;
    }

    /*
     * Retrieval of pilot infos
     */

    PilotInfo[] getPilotInfos(String patternRequest) {
        // A pilot appears once for every one of its patterns that matches, so the array may hold
        // the same info more than once.
        Vector matches = new Vector();
        addMatchingPilots(matches, patternRequest);
        PilotInfo[] infos = new PilotInfo[matches.size()];
        matches.copyInto(infos);
        return infos;
    }

    PilotInfo[] getPilotInfos(ContentLoader loader) {
        Vector matches = new Vector();
        // Resolving may also store the guessed type back into the loader.
        addMatchingPilots(matches, resolveContentType(loader));
        PilotInfo[] infos = new PilotInfo[matches.size()];
        matches.copyInto(infos);
        return infos;
    }

    /**
     * Lowercases the type and drops any parameters, so "Text/HTML; charset=x" gives "text/html". A
     * null type, or one containing "unknown", is replaced by a guess from the location's
     * extension, and that guess is written back with setContentType.
     */
    private String resolveContentType(ContentLoader loader) {
        String type = loader.getContentType();
        String contentType = null;
        if (type == null) {
            contentType = contentTypeForLocation(loader.getLocation());
        } else {
            type = type.toLowerCase();
            int i = type.indexOf(';');
            if (i >= 0) {
                type = type.substring(0, i).trim();
            }
            if (type.indexOf("unknown") >= 0) {
                contentType = contentTypeForLocation(loader.getLocation());
            } else if (
                !type.equalsIgnoreCase("text/html")
                && !type.equalsIgnoreCase("text/plain")
            ) {
            }
        }
        if (contentType != null) {
            type = contentType;
            loader.setContentType(contentType);
        }
        return type;
    }

    private String contentTypeForLocation(String location) {
        // Used when the location has no extension or the table has no entry for it.
        String contentType = "content/unknown";
        String ext = extensionOf(location);
        if (ext != null) {
            ext = (String)contentTypesByExtension.get(ext);
            if (ext != null) {
                contentType = ext;
            }
        }
        return contentType;
    }

    private String extensionOf(String location) {
        if (location != null) {
            int slash = location.lastIndexOf('/');
            if (slash >= 0) {
                int pound = location.indexOf('#', slash + 1);
                int question = location.indexOf('?', slash + 1);
                int end;
                // When both marks are present, the earlier one ends the path.
                if (pound >= 0 && question >= 0) {
                    if (pound >= 0 && pound <= question) {
                        end = pound;
                    } else {
                        end = question;
                    }
                } else if (pound >= 0) {
                    end = pound;
                } else if (question >= 0) {
                    end = question;
                } else {
                    end = location.length();
                }
                int dot = location.lastIndexOf('.', end - 1);
                // dot > slash keeps the dot inside the last segment, and dot != end - 1 rejects a
                // trailing dot such as "b.".
                if (dot > slash && dot != end - 1) {
                    return location.substring(dot, end);
                }
            }
        }
        return null;
    }

    /**
     * Filled during load(). Keys must match extensionOf output exactly: with a leading dot and in
     * the location's case.
     */
    Hashtable contentTypesByExtension = new Hashtable();

    private void addMatchingPilots(Vector dest, String contentType) {
        int sc = contentType.indexOf(';');
        if (sc > 0) {
            contentType = contentType.substring(0, sc);
        }
        for (
            int i = 0;
            i < pilotInfos.size();
            ++i
        ) {
            PilotInfo info = (PilotInfo)pilotInfos.elementAt(i);
            if (!info.enabled) {
                continue;
            }
            for (int j = 0; j < info.supportedContentTypes.length; ++j) {
                String p = info.supportedContentTypes[j];
                if (matchesPattern(p, contentType)) {
                    dest.addElement(info);
                }
            }
        }
    }

    private boolean matchesPattern(String pattern, String contentType) {
        // A pattern without '*' must equal the type exactly, which is case-sensitive.
        if (pattern.indexOf('*') < 0) {
            return pattern.equals(contentType);
        }
        int slash = pattern.indexOf('/');
        if (slash < 0) {
            // Without a slash, only the bare "*" matches, and it matches every type.
            if (pattern.length() != 1) { // "*"
                return false;
            }
            return true;
        } else {
            String pre = pattern.substring(0, slash);
            String post = pattern.substring(slash + 1);
            if (
                (pre.equals("*") || contentType.startsWith(pre))
                && (post.equals("*") || contentType.endsWith(post))
            ) {
                return true;
            }
        }
        return false;
    }

    boolean isContentTypeSupported(
        Pilot pilot, ContentLoader loader, String contentType
    ) {
        // Infos are chosen by class name, so every enabled info naming this pilot's class is
        // checked.
        String className = pilot.getClass().getName();
        if (contentType == null) {
            contentType = resolveContentType(loader);
        }
        // the last pilot info is not checked
        int n = pilotInfos.size() - 1;
        // When no infos are registered, n is -1 and the loop does not run.
        for (int i = 0; i < n; i++) {
            PilotInfo info = (PilotInfo)pilotInfos.elementAt(i);
            if (!info.enabled || !className.equals(info.className)) {
                continue;
            }
            String[] infoPatterns = info.supportedContentTypes;
            for (
                int j = 0,
                    len = infoPatterns.length;
                j != len;
                j++
            ) {
                String p = infoPatterns[j];
                if (matchesPattern(p, contentType)) {
                    return true;
                }
            }
        }
        return false;
    }

    void load(InputStream propsIn, URL sourceUrl) {
        try {
            if (sourceUrl != null) {
                // Keyed by URL. A stream with a null sourceUrl is never recorded, so it is parsed
                // every time.
                if (loadedUrls.get(sourceUrl) != null) {
                    return;
                }
                // The URL is marked before parsing, so a load that fails is not tried again.
                loadedUrls.put(sourceUrl, "loaded");
            }

            StormPropertiesLoader loader = new StormPropertiesLoader();
            loader.load(propsIn, sourceUrl, contentTypesByExtension);
            insertPilots(loader.pilots);
            addScripters(loader.scripters);
        } catch (Exception e) { 
            // Errors while loading are ignored
        }
    }

    private void addScripters(Vector scripters) {
        for (int i = 0; i < scripters.size(); ++i) {
            addScripterInfo((ScripterInfo)scripters.elementAt(i));
        }
    }

    private void insertPilots(Vector pilots) {
        // The loaded pilots are inserted before the last pilot info
        // already registered, which stays last.
        Object lastPilotInfo = null;
        // For example, [A, B, Z] plus [P, Q] gives [A, B, P, Q, Z]. If nothing is registered yet,
        // the loaded list is appended as is, and its last element becomes the one kept last by
        // later loads.
        int lastIndex = pilotInfos.size();
        if (lastIndex > 0) {
            lastPilotInfo = pilotInfos.elementAt(lastIndex - 1);
            pilotInfos.removeElementAt(lastIndex - 1);
        }
        for (int i = 0; i < pilots.size(); ++i) {
            pilotInfos.addElement(pilots.elementAt(i));
        }
        if (lastPilotInfo != null) {
            pilotInfos.addElement(lastPilotInfo);
        }
    }
}
