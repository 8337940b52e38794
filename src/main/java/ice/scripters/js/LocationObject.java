/*
 * Serves window.location from the viewport's current location, with an unset location read as the
 * empty string. Reading href or a URL part takes the location again. Writing href, assign and
 * replace hand the target to the window's navigate, and reload asks the scripter base to reload
 * the viewport by id.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.net.URL;

/**
 * window.location: the parts of the current location; assigning href, assign() and replace()
 * load a new one, reload() loads it again.
 */
final class LocationObject extends DynamicObject {

    private final WindowObject window;

    LocationObject(WindowObject window) {
        this.window = window;
    }

    private String href() {
        String s = window.vp.getLocation();
        return (s != null) ? s : "";
    }

    public String script_toString(DynEnv env) {
        return href();
    }

    public Object getDynamicValue(String id, DynEnv env) {
        switch (id) {
          case "assign": case "replace": case "reload":
            return env.wrapMethod(this, id);
          case "href":
            return href();
        }
        URL u;
        try {
            // Parsed on every read so the parts follow the current location; a location
            // java.net.URL cannot parse gives an empty string for every part.
            u = new URL(href());
        } catch (java.net.MalformedURLException e) {
            u = null;
        }
        switch (id) {
          case "protocol": return (u != null) ? u.getProtocol() + ":" : "";
          case "hostname": return (u != null) ? u.getHost() : "";
          // getPort is -1 without an explicit port, so port is then empty and host is the bare
          // host name; host h with port 8080 gives host "h:8080" and port "8080".
          case "port": return (u != null && u.getPort() >= 0) ? String.valueOf(u.getPort()) : "";
          case "host":
            if (u == null) return "";
            return (u.getPort() >= 0) ? u.getHost() + ":" + u.getPort() : u.getHost();
          case "pathname": return (u != null) ? u.getPath() : "";
          case "search": return (u != null && u.getQuery() != null) ? "?" + u.getQuery() : "";
          case "hash": return (u != null && u.getRef() != null) ? "#" + u.getRef() : "";
        }
        return super.getDynamicValue(id, env);
    }

    public int setDynamicValue(String id, Object value, DynEnv env) {
        if (id.equals("href")) {
            window.navigate(env.toStr(value));
            return SETD_OK;
        }
        return super.setDynamicValue(id, value, env);
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
        switch (id) {
          case "assign": case "replace":
            // assign and replace both navigate to the first argument in the same way; with no
            // argument the target is null.
            window.navigate(env.toStr(args, 0));
            return env.wrapVoid();
          case "reload":
            window.scripter.base.reload(window.vp.getId());
            return env.wrapVoid();
        }
        return super.execDynamicMethod(id, args, env);
    }
}
