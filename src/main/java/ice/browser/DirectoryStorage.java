/*
 * Stores named data as files in a directory under the user's home, mapping a slash-separated name
 * onto nested subdirectories that are created on demand. Reads and writes both resolve the name
 * through fileForName, and the root directory is built and cached on first use.
 */
package ice.browser;

import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.io.DataStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DirectoryStorage implements DataStorage {

    DirectoryStorage(String userHomePath, String dataSubdirPath) {
        this.userHomePath = userHomePath;
        this.dataSubdirPath = dataSubdirPath;
    }

    public Object getDataLock(String name) {
        return lockMap.ensureEntry(name);
    }

    public InputStream getInput(String name) throws IOException {
        // A missing file yields null instead of an exception, so callers must treat null as no
        // data yet.
        InputStream in = null;
        File file = fileForName(name);
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            in = null;
        }
        return in;
    }

    public OutputStream getOutput(String name) throws IOException {
        File file = fileForName(name);
        return new FileOutputStream(file);
    }

    private File fileForName(String name) {
        // rootDir is created once and then reused, so later calls skip the existence check.
        File dir = rootDir;
        if (dir == null) {
            dir = new File(userHomePath, dataSubdirPath);
            if (!dir.exists()) dir.mkdirs();
            rootDir = dir;
        }
        File file = dir;
        // Every part except the last is a directory: "a/b/c" creates a and a/b if they are absent
        // and returns a/b/c, while a plain name stays in the root.
        String[] parts = CharKit.split('/', name);
        int lim = parts.length;
        if (lim > 1) {
            for (int i = 0; i != lim - 1; ++i) {
                file = new File(file, parts[i]);
                if (!file.exists()) file.mkdir();
            }
        }
        file = new File(file, parts[lim - 1]);
        return file;
    }

    private String userHomePath;
    private String dataSubdirPath;
    private final HashArray lockMap = new HashArray();
    private File rootDir;
}
