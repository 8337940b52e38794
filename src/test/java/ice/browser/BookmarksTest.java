/*
 * Swaps the static Main.storage for a DirectoryStorage in a temporary directory. One Bookmarks
 * instance writes entries and a second instance reads them back, which shows the list goes through
 * the shared storage. The old storage is restored in finally, even when an assertion fails.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookmarksTest {

    @Test
    void bookmarksAreKeptAcrossInstancesOverOneStorage(@TempDir File home) {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Main.storage is static and seen by every test, hence the save and the restore below.
        ice.util.io.DataStorage saved = Main.storage;
        Main.storage = new DirectoryStorage(home.getPath(), "IB5");
        Frame owner = new Frame();
        try {
            // The two instances carry different window names but share the same storage.
            Bookmarks first = new Bookmarks(owner, null, "icemain0");
            first.addBookmark("One", "file://localhost/one.html");
            first.addBookmark("Two", "file://localhost/two.html");
            // the same address again replaces the older entry
            first.addBookmark("One again", "file://localhost/one.html");

            Bookmarks second = new Bookmarks(owner, null, "icemain1");
            // The replaced address moves to the end under its new title, so the order is "Two"
            // then "One again".
            assertArrayEquals(new String[] {"Two", "One again"}, second.titles.getItems());
        } finally {
            owner.dispose();
            Main.storage = saved;
        }
    }
}
