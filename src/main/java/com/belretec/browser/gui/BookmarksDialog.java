/*
 * Modal dialog for editing bookmarks kept in a serialized file, bookmarks.pst. The file lives in
 * the user's home directory, or the working directory if home does not exist. Two AWT Lists hold
 * titles and addresses at matching indices, and only the titles list is shown. The constructor
 * loads the file, and Add, Remove and Go work on the lists. Only Apply writes the lists back as
 * rebuilt Bookmark objects, and Close hides the dialog without saving.
 */
package com.belretec.browser.gui;

import com.belretec.browser.gesture.LocationGesture;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

class BookmarksDialog extends RIDialog implements ActionListener
{

	/**
	 * The title at index i always goes with the address at index i, so every add or remove must
	 * change both lists.
	 */
	protected List m_titles;
	protected List m_addresses;
	protected BrowserPane m_owner;
	static final long serialVersionUID = -5084271416389273092L;

	BookmarksDialog( BrowserPane owner ) {
		super(owner.getFrameContainer(),"Bookmarks",true);

		Vector bookmarksVect = restoreBookmarks();
		m_owner = owner;
		// The titles list shows six rows; the address list is never added to the layout.
		this.m_titles = new List(6);
        this.m_addresses = new List();
		if (bookmarksVect != null) {
            for (int i = 0; i < bookmarksVect.size(); i++) {
                Bookmark b = (Bookmark) bookmarksVect.elementAt(i);
                this.m_titles.add(b.title);
                this.m_addresses.add(b.address);
            }
        }

		init();
	}

	protected void init() {
		setLayout(new BorderLayout(5,10));
	    add(m_titles, "Center");

		Container p = new Panel();

		Button b = new Button( "Add" );
		b.setActionCommand( "add" );
		b.addActionListener( this );
		p.add( b );

		b = new Button( "Remove" );
		b.setActionCommand( "remove" );
		b.addActionListener( this );
		p.add( b );
                                                                                                      
		b = new Button( "Go" );
		b.setActionCommand( "go" );
		b.addActionListener( this );
		p.add( b );
                                                                                                      
		b = new Button( "Apply" );
		b.setActionCommand( "ok" );
		b.addActionListener( this );
		p.add( b );
                                                                                                      
		b = new Button( "Close" );
		b.setActionCommand( "cancel" );
		b.addActionListener( this );
		p.add( b );
                                                                                                      
		add(p,"South");

		refreshScreen();
	}

	public final void actionPerformed( ActionEvent e ) {
        // Interning lets each branch compare the command with a literal using ==.
        String a = e.getActionCommand().intern();
		if ( a == "add" ) {
            String location = m_owner.getCurrentLocation();
            Bookmark b = new Bookmark(m_owner.getTitle(),location);
            if ( b != null ) {
            // drop an existing entry for the same address before re-adding it
            int len = m_addresses.getItemCount();
            for (int i = 0; i < len; i++) {
              if (b.address.equals(m_addresses.getItem(i))) {
                m_addresses.remove(i);
                m_titles.remove(i);
                // len is read again after each removal so the loop does not read past the
                // shortened list.
                len = m_addresses.getItemCount();
              }
            }
                // The entry is added at the end, so adding a page that is already bookmarked moves
                // it to the bottom with its current title.
                m_titles.add( b.title );
                m_addresses.add( b.address );
            }
        } else if (a == "cancel") {
            finished();
		} else if (a == "remove") {
            // The selection in the visible titles list gives the index used in both lists.
            int i = m_titles.getSelectedIndex();
            if ( i >= 0 ) {
                m_titles.remove(i);
                m_addresses.remove(i);
            }
		} else if (a == "go") {
			int i = m_titles.getSelectedIndex();
			if (i>=0) {
				// The address at the selected index becomes a location gesture for the owner to
				// handle, and then the dialog hides.
				LocationGesture g =new LocationGesture(m_addresses.getItem(i));
				m_owner.fireGesture(g);
				finished();
			}
		}
        // Checked separately from the chain above; changes reach the file only through this Apply
        // path.
        if ( a == "ok"  ) {
            saveBookmarks( updateChanges() );
        }
	}

	/**
	 * Rebuilds Bookmark objects from the two lists, in list order.
	 */
	public Vector updateChanges() {
        Vector v = new Vector();
        int len = m_addresses.getItemCount();
        for (int i = 0; i < len; i++) {
            v.addElement(new Bookmark(m_titles.getItem(i),m_addresses.getItem(i)));
        }
        return v;
	}

    /**
     * Returns null when the file is missing, when reading it throws an IOException or
     * ClassNotFoundException, or when it holds an empty vector. In all these cases the dialog
     * starts empty.
     */
    public Vector restoreBookmarks() {
        Vector ret = null;

        // This directory choice must match saveBookmarks, or saved bookmarks would not be found
        // again.
        File b = new File(System.getProperty("user.home"));
        if (!b.exists()) {
          b = new File(System.getProperty("user.dir"));
        }

        b = new File(b,"bookmarks.pst");
	
        if (b.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            Vector bkmkVect = null;
            try {
                fis = new FileInputStream(b);
                ois = new ObjectInputStream(fis);
                bkmkVect = (Vector) ois.readObject();                
            } catch (IOException ex) {
            } catch (ClassNotFoundException ex1) {
            }
            // An empty stored vector is treated like no file, so the caller gets null.
            if (bkmkVect != null && bkmkVect.size()>0) ret = bkmkVect;
            try {
            if (ois != null) ois.close();
            if (fis != null) fis.close();
            } catch (IOException ee) { }
        }


        return ret;
    }

    public void saveBookmarks(Vector bkmkVect) {

		File b = new File(System.getProperty("user.home"));
	    if (!b.exists()) {
		     b = new File(System.getProperty("user.dir"));
		}
        b = new File(b,"bookmarks.pst");
		    // Applying an empty list deletes the file instead of writing an empty vector;
		    // restoreBookmarks treats both the same way.
		    if (bkmkVect.size()==0) {
		        if ( b.exists() ) b.delete();
		        return;
		    }
            // The list is written to a new file that replaces the old one only once it is complete,
            // so a failed write keeps the old bookmarks.
            File n = new File(b.getPath() + ".new");
            FileOutputStream fos = null;
            ObjectOutputStream o = null;
            try {
                fos = new FileOutputStream(n);
                o = new ObjectOutputStream(fos);
            } catch (IOException ex) { }

            // o is null if either stream failed to open. fos is closed if it did open, and any
            // partly created ".new" file is removed.
            if (o == null) {
                // the file could not be opened for writing
                try {
                    if (fos != null) fos.close();
                } catch (IOException ee) { }
                n.delete();
                return;
            }

            try {
                o.writeObject(bkmkVect);
                o.close();
                fos.close();
                // The old file is replaced only after the new one is fully written and closed.
                Files.move(n.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ee) {
                System.err.println("Bookmarks could not be written: " + ee);
                // After a failure the old bookmarks file is left as it was, and the streams are
                // closed again in case the failure came before they closed.
                try {
                    o.close();
                } catch (IOException ce) { }
                try {
                    fos.close();
                } catch (IOException ce) { }
                n.delete();
            }

    }

	/**
	 * Hides the dialog and keeps it, with the current lists, unless it is disposed elsewhere.
	 */
	public void finished() {
		hide();
	}

}
