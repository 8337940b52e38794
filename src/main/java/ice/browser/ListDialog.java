/*
 * Builds its report once, in the constructor, so it shows the viewports as they were when it
 * opened; a fresh dialog is needed for a new snapshot. Each line reads: id, name in quotes, state,
 * pilot class name or "-" without a pilot, then location.
 */
package ice.browser;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Lists every viewport of the base with its name, state, pilot class and location.
 */
class ListDialog extends Dialog implements ActionListener {

    ListDialog(Frame owner, StormBase base) {
        super(owner, "Pilot List", false);

        Vector all = new Vector();
        // Fills the vector with the base's viewports.
        base.getAllViewports(all);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < all.size(); i++) {
            Viewport vp = (Viewport) all.elementAt(i);
            Pilot pilot = vp.getPilot();
            text.append(vp.getId()).append(" \"").append(vp.getName()).append("\" ")
                .append(base.getViewportState(vp.getId())).append(' ')
                .append(pilot == null ? "-" : pilot.getClass().getName()).append(' ')
                .append(vp.getLocation()).append('\n');
        }
        TextArea area = new TextArea(text.toString(), 10, 70);
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        add(area, BorderLayout.CENTER);

        Button close = new Button("Close");
        close.addActionListener(this);
        Panel buttons = new Panel();
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Disposed rather than hidden, since each dialog holds a fixed snapshot.
                dispose();
            }
        });
        // Sizes the dialog to the 10-row, 70-column text area and the button row.
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Close is the only source registered, so any action closes the dialog.
        dispose();
    }
}
