/*
 * Answers navigator properties from system properties read again on each access, so a changed
 * property shows at once. javaEnabled resolves to a callable that returns true.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.Defs;

/**
 * window.navigator: the user agent sent with requests (ice.browser.http.agent, else http.agent)
 * and the browser it emulates (ice.browser.emulation).
 */
final class NavigatorObject extends DynamicObject {

    public Object getDynamicValue(String id, DynEnv env) {
        // ice.browser.http.agent wins over http.agent; with neither set the agent is empty.
        String ua = Defs.sysProperty("ice.browser.http.agent", Defs.sysProperty("http.agent", ""));
        switch (id) {
          case "javaEnabled":
            return env.wrapMethod(this, id);
          case "appCodeName":
            return "Mozilla";
          case "appName":
            return "ie".equals(Defs.sysProperty("ice.browser.emulation"))
                ? "Microsoft Internet Explorer" : "Netscape";
          case "appVersion":
            // Drops the "Mozilla/" prefix, so "Mozilla/5.0 (X11)" gives "5.0 (X11)"; other agents
            // come back whole.
            return ua.startsWith("Mozilla/") ? ua.substring(8) : ua;
          case "userAgent":
            return ua;
          case "platform":
            return Defs.sysProperty("os.name", "");
        }
        return super.getDynamicValue(id, env);
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
        if (id.equals("javaEnabled")) return env.wrapBoolean(true);
        return super.execDynamicMethod(id, args, env);
    }
}
