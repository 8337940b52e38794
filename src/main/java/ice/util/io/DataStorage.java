package ice.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named persistent data entries.
 */
public interface DataStorage {

    /**
     * Object to synchronize on while reading or writing the named entry.
     */
    public Object getDataLock(String name);

    /**
     * Stream of the named entry, or null if there is none.
     */
    public InputStream getInput(String name) throws IOException;

    public OutputStream getOutput(String name) throws IOException;
}
