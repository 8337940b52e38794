package ice.browser;

import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Waits for and drives the windows of the running browser, as the tests of both programs share them. */
public final class Gui {

    private Gui() {
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** The first shown frame whose title contains the given text, or null after 20 s. */
    static Frame waitForFrame(String titlePart) throws InterruptedException {
        Frame[] found = new Frame[1];
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible() && f.getTitle().contains(titlePart)) found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Chooses a menu item of the frame's menu bar as a click on it does. */
    static void choose(Frame frame, String menu, String item) {
        for (int m = 0; m < frame.getMenuBar().getMenuCount(); m++) {
            Menu mu = frame.getMenuBar().getMenu(m);
            for (int i = 0; mu.getLabel().equals(menu) && i < mu.getItemCount(); i++) {
                MenuItem mi = mu.getItem(i);
                if (mi.getLabel().equals(item)) {
                    mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, item));
                    return;
                }
            }
        }
        throw new AssertionError(menu + " > " + item);
    }

    /** The page pilot of the frame's viewport with the name. */
    static ThePilot pilot(Frame frame, String viewport) {
        try {
            Field base = BrowserFrame.class.getDeclaredField("base");
            base.setAccessible(true);
            return (ThePilot) ((StormBase) base.get(frame)).findViewportByName(viewport).getPilot();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first component of the given class in the window's tree, or null. */
    static <T> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            T t = c instanceof Container ? find((Container) c, type) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** The first shown window (dialogs too) of the given class, or null after 20 s. */
    static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isVisible() && type.isInstance(w)) found[0] = w;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Presses the button with the label in the container once it is enabled. */
    static void press(Container c, String label) throws Exception {
        for (Component k : c.getComponents()) {
            if (k instanceof Button && ((Button) k).getLabel().equals(label)) {
                assertTrue(waitFor(k::isEnabled), label);
                EventQueue.invokeAndWait(() -> k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, label)));
            } else if (k instanceof Container) {
                press((Container) k, label);
            }
        }
    }

    /**
     * The shown dialog whose title starts with the text, once a modal one's caller waits in the
     * modal loop: a dialog hidden before show() has entered that loop leaves its caller blocked.
     */
    public static Dialog waitForDialog(String title) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().startsWith(title)) found[0] = (Dialog) w;
            }
            return found[0] != null && (! found[0].isModal() || inModalLoop());
        });
        assertNotNull(found[0], title);
        return found[0];
    }

    private static boolean inModalLoop() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter")) return true;
            }
        }
        return false;
    }
}
