/*
 * Serves window.history for one window. Reading back, forward or go yields a callable that later
 * lands in execDynamicMethod. Each request fetches the history manager from the scripter base
 * afresh and addresses the window's viewport by its id.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.HistoryManager;

/**
 * window.history: back(), forward(), go(n) and length through the engine's HistoryManager.
 */
final class HistoryObject extends DynamicObject {

    private final WindowObject window;

    HistoryObject(WindowObject window) {
        this.window = window;
    }

    private HistoryManager manager() {
        return window.scripter.base.getHistoryManager();
    }

    public Object getDynamicValue(String id, DynEnv env) {
        switch (id) {
          case "back": case "forward": case "go":
            return env.wrapMethod(this, id);
          case "length":
            String vp = window.vp.getId();
            String[] back = manager().getBackHistory(vp);
            String[] forward = manager().getForwardHistory(vp);
            // The current page counts as one and a null list counts as none, so two back entries
            // and one forward entry give 4.
            return env.wrapInt(1 + ((back != null) ? back.length : 0)
                               + ((forward != null) ? forward.length : 0));
        }
        return super.getDynamicValue(id, env);
    }

    public Object execDynamicMethod(String id, Object[] args, DynEnv env) {
        String vp = window.vp.getId();
        switch (id) {
          case "back":
            manager().goBack(vp);
            return env.wrapVoid();
          case "forward":
            manager().goForward(vp);
            return env.wrapVoid();
          case "go":
            // A missing argument converts to 0, so go() reloads like go(0); go(-2) asks for two
            // steps back in a single call.
            int n = env.toInt(args, 0);
            if (n < 0) manager().goBack(vp, -n);
            else if (n > 0) manager().goForward(vp, n);
            else manager().reload(vp);
            return env.wrapVoid();
        }
        return super.execDynamicMethod(id, args, env);
    }
}
