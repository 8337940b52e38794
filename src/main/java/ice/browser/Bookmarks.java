/*
 * Every change to the list follows one order: take lock(), load() the stored list, edit that copy,
 * save() it, then refresh() the shown list from a fresh load. The field bookmarks is the snapshot
 * behind the rows of titles, so the List's selected index picks the matching Bookmark. Without a
 * DataStorage the same field is the only store, which is why load returns a copy of it and save
 * replaces it.
 */
package ice.browser;

import com.belretec.browser.gui.Bookmark;
import ice.debug.Debug;
import ice.storm.StormBase;
import ice.util.io.DataStorage;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Non-modal list of bookmarks for one viewport. The list is kept as a serialized Vector of
 * Bookmarks in the entry "bookmarks" of Main's DataStorage (in memory only without one), so every
 * frame and every run sees the same list. Go loads the selected one into the viewport.
 */
class Bookmarks extends Dialog implements ActionListener {

    /**
     * Names the storage entry and also the data lock taken from the storage, so all readers and
     * writers of this entry use the same lock.
     */
    private static final String ENTRY = "bookmarks";

    private StormBase base;
    private String viewportId;
    /**
     * Last list loaded by refresh; its order matches the rows of titles, so
     * titles.getSelectedIndex() indexes it directly.
     */
    private Vector bookmarks = new Vector();

    List titles = new List(10);
    private Button go = new Button("Go");
    private Button remove = new Button("Remove");
    private Button close = new Button("Close");

    Bookmarks(Frame owner, StormBase base, String viewportId) {
        super(owner, "Bookmarks", false);
        this.base = base;
        this.viewportId = viewportId;

        // An action on the list itself, such as a double-click on a row, is handled like Go in
        // actionPerformed.
        titles.addActionListener(this);
        go.addActionListener(this);
        remove.addActionListener(this);
        close.addActionListener(this);
        Panel buttons = new Panel();
        buttons.add(go);
        buttons.add(remove);
        buttons.add(close);
        add(titles, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing only hides the dialog, so setVisible(true) can show it again later.
                setVisible(false);
            }
        });
        setSize(350, 250);
        refresh();
    }

    /**
     * A bookmark with the same address as an existing one replaces it.
     */
    void addBookmark(String title, String url) {
        synchronized (lock()) {
            Vector v = load();
            Bookmark b = new Bookmark(title, url);
            // removeElement drops the first element equal to b, and the new one is appended, so a
            // re-added bookmark moves to the end of the list.
            v.removeElement(b);
            v.addElement(b);
            save(v);
        }
        // Called outside the block because refresh takes the lock itself.
        refresh();
    }

    public void setVisible(boolean b) {
        // Reloads before showing, so bookmarks added from other frames appear.
        if (b) refresh();
        super.setVisible(b);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        int i = titles.getSelectedIndex();
        // With nothing selected i is -1, and Go, Remove and a list action do nothing.
        if ((source == go || source == titles) && i >= 0) {
            base.renderContent(((Bookmark) bookmarks.elementAt(i)).address, null, viewportId);
        } else if (source == remove && i >= 0) {
            synchronized (lock()) {
                Vector v = load();
                // Removes by equality rather than by index, because the freshly loaded list may
                // differ from the snapshot on screen; if the bookmark is already gone, nothing
                // changes.
                v.removeElement(bookmarks.elementAt(i));
                save(v);
            }
            refresh();
        } else if (source == close) {
            setVisible(false);
        }
    }

    private void refresh() {
        synchronized (lock()) {
            bookmarks = load();
        }
        titles.removeAll();
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = (Bookmark) bookmarks.elementAt(i);
            titles.add(b.title);
        }
    }

    private Object lock() {
        DataStorage ds = Main.storage;
        // Without storage the dialog itself is the lock, so only calls on this dialog are
        // serialized.
        return ds != null ? ds.getDataLock(ENTRY) : this;
    }

    private Vector load() {
        DataStorage ds = Main.storage;
        // A clone, so edits to v leave the shown snapshot unchanged until save replaces it.
        if (ds == null) return (Vector) bookmarks.clone();
        Vector v = new Vector();
        try {
            InputStream in = ds.getInput(ENTRY);
            // A null stream means the entry was never written, and the list stays empty.
            if (in != null) {
                try {
                    v = (Vector) new ObjectInputStream(in).readObject();
                } finally {
                    in.close();
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a corrupt entry or a stored object that is not a Vector, yields
            // an empty list.
            if (Debug.ex) Debug.ex(ex);
        }
        return v;
    }

    private void save(Vector v) {
        DataStorage ds = Main.storage;
        if (ds == null) {
            bookmarks = v;
            return;
        }
        try {
            // The list is serialized first, so a failure leaves the stored list as it was.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ObjectOutputStream o = new ObjectOutputStream(buf);
            o.writeObject(v);
            o.flush();
            OutputStream out = ds.getOutput(ENTRY);
            try {
                buf.writeTo(out);
            } finally {
                // Closed even when writeTo fails.
                out.close();
            }
        } catch (Exception ex) {
            System.err.println("Bookmarks could not be written: " + ex);
            if (Debug.ex) Debug.ex(ex);
        }
    }
}
