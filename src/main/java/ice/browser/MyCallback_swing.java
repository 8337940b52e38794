/*
 * The first createTopLevelContainer call builds and shows the shared JFrame and desktop. Each call
 * then wraps the viewport in a BrowserFrame_swing internal frame, records it in frames under the
 * viewport id and returns its panel for the content. disposeTopLevelContainer removes that entry
 * and ends the JVM when none is left. The dialog methods look up the internal frame of the
 * viewport's top parent to use as the dialog's parent, falling back to the JFrame.
 */
package ice.browser;

import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The "-t:swing" callback: one JFrame with a desktop pane holding an internal frame per viewport,
 * and Swing option panes for the script dialogs.
 */
public class MyCallback_swing extends CallbackImplBase {

    /**
     * Null until the first viewport asks for a container.
     */
    private JFrame jframe;
    private JDesktopPane desktop;
    /**
     * Maps viewport ids to their internal frames.
     */
    private Hashtable frames = new Hashtable(11);

    public MyCallback_swing() {
    }

    public Container createTopLevelContainer(Viewport viewport) {
        if (jframe == null) {
            jframe = new JFrame("Browser");
            desktop = new JDesktopPane();
            jframe.setContentPane(desktop);
            jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // 100 pixels larger than the requested size so that a first internal frame at that
            // size fits inside.
            jframe.setSize(Main.reqWidth + 100, Main.reqHeight + 100);
            jframe.setVisible(true);
        }
        BrowserFrame_swing f = new BrowserFrame_swing(this, viewport);
        f.setTooltip(new Tooltip(jframe, base));
        viewport.addPropertyChangeListener(new InlineErrorHandler(base, viewport));
        int width = Main.reqWidth;
        int height = Main.reqHeight;
        ViewportGuiParams params = viewport.getGuiParams();
        // Params may be null here; each size left negative keeps the Main default.
        if (params != null) {
            if (params.width >= 0) width = params.width;
            if (params.height >= 0) height = params.height;
        }
        // each new window is set off from the last one
        int offset = 20 * (frames.size() % 5);
        // frames.size() is counted before this frame is put, so the offsets cycle 0, 20, 40, 60,
        // 80: with 7 frames open, 7 % 5 = 2 gives 40.
        f.setBounds(offset, offset, width, height);
        frames.put(viewport.getId(), f);
        desktop.add(f);
        f.setVisible(true);
        try {
            // Selecting brings the new frame to the front; a veto leaves it unselected and is
            // ignored.
            f.setSelected(true);
        } catch (java.beans.PropertyVetoException ex) {
        }
        return f.getPanel();
    }

    public void disposeTopLevelContainer(Viewport viewport) {
        // An unknown id gives null, and then nothing happens.
        BrowserFrame_swing f = (BrowserFrame_swing) frames.remove(viewport.getId());
        if (f != null) {
            f.dispose();
            // Closing the last browser window ends the JVM.
            if (frames.isEmpty()) {
                System.exit(0);
            }
        }
    }

    private Component findParent(Viewport viewport) {
        // The top parent's frame is used, so a dialog from a nested viewport still opens over its
        // browser window.
        Component f = (Component) frames.get(viewport.getTopParent().getId());
        return f != null ? f : jframe;
    }

    void showMessage(Viewport viewport, String title, String message) {
        JOptionPane.showMessageDialog(findParent(viewport), message, title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    boolean showConfirmation(Viewport viewport, String title, String question) {
        // Cancel, or closing the pane, gives false.
        return JOptionPane.showConfirmDialog(findParent(viewport), question, title,
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    String showPrompt(Viewport viewport, String title, String message, String defaultInput) {
        Object input = JOptionPane.showInputDialog(findParent(viewport), message, title,
                JOptionPane.QUESTION_MESSAGE, null, null, defaultInput);
        // Cancel returns defaultInput, as in the AWT callback.
        return input != null ? (String) input : defaultInput;
    }
}
