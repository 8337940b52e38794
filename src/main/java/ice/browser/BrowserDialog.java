package ice.browser;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Window for a viewport opened with dialog features (showModalDialog): only the content panel,
 * owned by the first browser frame and sized from the viewport's gui parameters.
 */
class BrowserDialog extends Dialog implements PropertyChangeListener {

    private StormBase base;
    private String viewportId;
    private Panel panel;

    BrowserDialog(StormBase base, Viewport viewport) {
        super(BrowserFrame.theFrame, viewport.getName());
        this.base = base;
        viewportId = viewport.getId();
        base.addPropertyChangeListener(this, viewportId);

        panel = new Panel();
        panel.setLayout(new BorderLayout(0, 0));
        add(panel, BorderLayout.CENTER);

        int width = Main.reqWidth;
        int height = Main.reqHeight;
        ViewportGuiParams params = viewport.getGuiParams();
        // requested sizes are for the content; add room for the dialog decorations
        if (params.width >= 0) width = params.width + 4;
        if (params.height >= 0) height = params.height + 28;
        setSize(width, height);
        setModal(params.modal);
        setResizable(params.resizable);
        if (params.center) {
            setLocationRelativeTo(getOwner());
        } else if (params.left >= 0 && params.top >= 0) {
            setLocation(params.left, params.top);
        }

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                BrowserDialog.this.base.closeViewport(viewportId);
            }
        });

        // Shown once the engine has the panel: a modal dialog shown here would block the caller.
        base.runOnEventThreadLater(new Runnable() {
            public void run() {
                setVisible(true);
            }
        }, 0);
    }

    Container getPanel() {
        return panel;
    }

    public void propertyChange(PropertyChangeEvent e) {
        Viewport viewport = (Viewport) e.getSource();
        if (e.getPropertyName() == "title" && viewport.getId().equals(viewportId)) {
            setTitle(viewport.getName() + " - " + e.getNewValue());
        }
    }
}
