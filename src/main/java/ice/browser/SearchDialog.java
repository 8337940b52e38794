/*
 * The text last searched is kept in searched; each action compares the field with it and only
 * passes a changed text to the Search, resetting its position, otherwise Find Next or Find
 * Previous continue from the last match. Enter in the field counts as Find Next. The Match case
 * box is passed to the Search whenever it changes. Closing by button or window disposes the
 * Search, then the dialog.
 */
package ice.browser;

import ice.pilots.html4.Search;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Find in page: the match found is selected and scrolled to by the Search. A changed text starts
 * again from the top of the page, or from its end when searched backwards.
 */
class SearchDialog extends Dialog implements ActionListener, ItemListener {

    private Search search;
    private TextField text = new TextField(25);
    private Checkbox matchCase = new Checkbox("Match case");
    private Button next = new Button("Find Next");
    private Button previous = new Button("Find Previous");
    private Button close = new Button("Close");
    /**
     * Spaces make the label wide enough after pack to hold "Not found".
     */
    private Label result = new Label("                    ");
    /**
     * Null before the first search, so the first search always sets the text and the start
     * position.
     */
    private String searched;

    SearchDialog(Frame owner, Search search) {
        super(owner, "Find", false);
        this.search = search;

        Panel top = new Panel();
        top.add(new Label("Find:"));
        top.add(text);
        top.add(matchCase);
        Panel buttons = new Panel();
        buttons.add(next);
        buttons.add(previous);
        buttons.add(close);
        buttons.add(result);
        add(top, BorderLayout.NORTH);
        add(buttons, BorderLayout.SOUTH);

        text.addActionListener(this);
        next.addActionListener(this);
        previous.addActionListener(this);
        close.addActionListener(this);
        matchCase.addItemListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                finish();
            }
        });
        pack();
        setLocationRelativeTo(owner);
        // Non-modal, so the constructor returns at once with the dialog shown.
        setVisible(true);
    }

    public void itemStateChanged(ItemEvent e) {
        // Changes only the case setting and leaves the search position as it is.
        search.setMatchCase(matchCase.getState());
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == close) {
            finish();
            return;
        }
        String s = text.getText();
        // An empty field is ignored and the last result message stays.
        if (s.length() == 0) return;
        if (! s.equals(searched)) {
            searched = s;
            search.setSearchText(s);
            if (source == previous)
                search.setSearchPosToEnd();
            else
                search.setSearchPosToStart();
        }
        // Any source other than Find Previous, including Enter in the field, searches forward.
        boolean found = (source == previous) ? search.findPrevious() : search.findNext();
        result.setText(found ? "" : "Not found");
    }

    private void finish() {
        // The Search is released before the dialog goes away.
        search.dispose();
        dispose();
    }
}
