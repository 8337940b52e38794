/*
 * AWT version of the browser callbacks. It opens a frame or dialog for each viewport, keeps them
 * in windows by viewport id, and shows modal dialogs for script messages, confirmations and
 * prompts. Each dialog is built, packed, centred over the viewport's frame and shown. show blocks
 * until an Action listener hides the dialog, and the answer is then read from a one-element
 * boolean array that the OK listener sets. Disposing the last tracked window ends the JVM.
 */
package ice.browser;

import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

public class MyCallback_awt extends CallbackImplBase {

    public MyCallback_awt() {
    }

    public String okText = "Ok";
    public String cancelText = "Cancel";

    public Container createTopLevelContainer(Viewport viewport) {
        // a failed load shows its message in the page
        viewport.addPropertyChangeListener(new InlineErrorHandler(base, viewport));
        boolean dialog = false;
        ViewportGuiParams vgp = viewport.getGuiParams();
        // Without GUI params the viewport gets a frame.
        if (vgp != null) {
            dialog = vgp.dialog;
        }
        if (dialog) {
            BrowserDialog d = new BrowserDialog(base, viewport);
            windows.put(viewport.getId(), d);
            return d.getPanel();
        } else {
            BrowserFrame f = new BrowserFrame(base, viewport);
            windows.put(viewport.getId(), f);
            // A frame is shown at once, while a dialog's panel is returned without the dialog
            // being made visible here.
            f.setVisible(true);
            return f.getPanel();
        }
    }

    public void disposeTopLevelContainer(Viewport viewport) {
        // Unknown ids are ignored, and removing the last window calls System.exit(0).
        Window w = (Window) windows.get(viewport.getId());
        if (w != null) {
            windows.remove(viewport.getId());
            w.setVisible(false);
            w.dispose();
            if (windows.isEmpty()) {
                System.exit(0);
            }
        }
    }

    private Frame findFrame(Viewport viewport) {
        Container top = viewport.getTopLevelContainer();
        // Returns null when the top-level container is not a Frame.
        if (top instanceof Frame) {
            return (Frame) top;
        }
        return null;
    }

    private Dialog createDialog(Frame frame, String title) {
        // The dialog is modal, which makes show() wait for the user.
        return new Dialog(frame, title, true);
    }

    private void packAndShow(Dialog dialog, Frame frame) {
        dialog.pack();
        // Center the dialog over the frame, clamped to the screen origin
        Point frame_loc = frame.getLocation();
        Dimension frame_size = frame.getSize();
        Dimension dialog_size = dialog.getSize();
        // A 300x100 dialog over an 800x600 frame at (100,100) is placed at (350,350).
        int x = frame_loc.x + (frame_size.width - dialog_size.width) / 2;
        if (x < 0) x = 0;
        int y = frame_loc.y + (frame_size.height - dialog_size.height) / 2;
        if (y < 0) y = 0;
        dialog.setLocation(x, y);
        dialog.show();
        // dispose runs only after the modal dialog is hidden, and the caller reads the result
        // after that.
        dialog.dispose();
    }

    void showMessage(Viewport viewport, String title, String message) {
        Frame frame = findFrame(viewport);
        Dialog dialog = createDialog(frame, title);
        Container content = new Panel();
        content.add(new MultiLabel(message, 100));
        Button ok = new Button(okText);
        ok.addActionListener(new Action(dialog, ACTION_CLOSE, null));
        dialog.add(content, "North");
        dialog.add(ok, "South");

        packAndShow(dialog, frame);
    }

    boolean showConfirmation(Viewport viewport, String title, String question) {
        // The value stays false unless OK is pressed, so Cancel gives false.
        boolean[] shouldProceed = new boolean[1];
        Frame frame = findFrame(viewport);
        Dialog dialog = createDialog(frame, title);
        Container content = new Panel();
        content.add(new MultiLabel(question, 100));

        Button ok = new Button(okText);
        ok.addActionListener(new Action(dialog, ACTION_SET_TRUE, shouldProceed));
        Button cancel = new Button(cancelText);
        cancel.addActionListener(new Action(dialog, ACTION_CLOSE, null));
        Container buttons = new Panel();
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(content, "North");
        dialog.add(buttons, "South");

        packAndShow(dialog, frame);
        return shouldProceed[0];
    }

    String showPrompt(Viewport viewport, String title, String message, String defaultInput) {
        boolean[] shouldProceed = new boolean[1];
        Frame frame = findFrame(viewport);
        Dialog dialog = createDialog(frame, title);
        Container content = new Panel();
        content.setLayout(new GridLayout(2, 1));
        content.add(new MultiLabel(message, 100));

        TextField input = new TextField(defaultInput, 30);
        // Pressing Enter in the field counts as OK.
        input.addActionListener(new Action(dialog, ACTION_SET_TRUE, shouldProceed));
        content.add(input);

        Button ok = new Button(okText);
        ok.addActionListener(new Action(dialog, ACTION_SET_TRUE, shouldProceed));
        Button cancel = new Button(cancelText);
        cancel.addActionListener(new Action(dialog, ACTION_CLOSE, null));
        Container buttons = new Panel();
        buttons.add(ok);
        buttons.add(cancel);

        dialog.add(content, "North");
        dialog.add(buttons, "South");

        packAndShow(dialog, frame);
        // Cancel returns defaultInput, not null.
        return shouldProceed[0] ? input.getText() : defaultInput;
    }

    /**
     * Keys are viewport ids, and values are the windows created for them.
     */
    protected Hashtable windows = new Hashtable(11);
    /**
     * Listener shared by all dialog buttons: ACTION_CLOSE only hides the dialog, while
     * ACTION_SET_TRUE also sets element 0 of the boolean array passed as data, which must then be
     * non-null.
     */
    private final static class Action implements ActionListener {

        Action(Dialog dialog, int kind, Object data) {
            this.dialog = dialog;
            this.actionId = kind;
            this.result = data;
        }

        public void actionPerformed(ActionEvent e) {
            switch (actionId) {
                case ACTION_CLOSE:
                    dialog.setVisible(false);
                    break;
                case ACTION_SET_TRUE:
                    ((boolean[]) result)[0] = true;
                    dialog.setVisible(false);
                    break;
            }
        }

        private Dialog dialog;
        private int actionId;
        private Object result;
    }

    static final int ACTION_CLOSE = 1;
    static final int ACTION_SET_TRUE = 2;
}
