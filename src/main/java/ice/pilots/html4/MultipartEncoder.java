/*
 * Produces a multipart/form-data request body as a stream, built from queued text fields and
 * files. appendData and addFile queue parts in three parallel vectors, so every append must come
 * before the first read, which removes parts as it uses them. read serves bytes from an internal
 * buffer and, when that is empty, refills it by state: first the opening boundary, then each
 * part's header and body, with file contents passed straight from a FileInputStream.
 * getContentType gives the header value that matches the fixed boundary.
 */
package ice.pilots.html4;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class MultipartEncoder extends InputStream
{

    private boolean finished;
    private Vector names;
    private Vector values;
    private Vector files;
    private static String boundary = "AaB03x";
    private byte singleByte[];
    /**
     * Pending bytes lie from pos up to len; the buffer grows when a part header is larger than
     * 8192 bytes.
     */
    private byte data[];
    private int pos;
    private int len;
    /**
     * 0 before the opening boundary, 1 while parts are sent, 2 once the stream is exhausted.
     */
    private int state;
    private InputStream current;

    MultipartEncoder()
    {
        finished = false;
        names = new Vector();
        values = new Vector();
        files = new Vector();
        singleByte = new byte[1];
        state = 0;
        data = new byte[8192];
    }

    void appendData(String name, String value)
    {
        names.addElement(name);
        values.addElement(value);
        files.addElement(null);
    }

    void addFile(String name, String fileName)
    {
        // An empty file name adds no part at all.
        if(fileName.length() == 0)
            return;
        names.addElement(name);
        values.addElement(fileName);
        // a part is sent as a file when its entry in files is not null
        files.addElement(name);
    }

    public int read()
        throws IOException
    {
        // Masks the byte to 0..255 so it is never confused with the -1 end marker.
        int i = read(singleByte);
        if(i == -1)
            return -1;
        else
            return singleByte[0] & 0xff;
    }

    public int read(byte buffer[])
        throws IOException
    {
        // Buffered bytes go first, e.g. len 10, pos 4 and a 4-byte buffer return 4 and leave pos
        // 8; the next call returns 2 and resets pos and len to 0, so later calls refill.
        if(pos < len)
            if(len - pos > buffer.length)
            {
                System.arraycopy(data, pos, buffer, 0, buffer.length);
                pos += buffer.length;
                return buffer.length;
            } else
            {
                int i = len - pos;
                System.arraycopy(data, pos, buffer, 0, len - pos);
                len = 0;
                pos = 0;
                return i;
            }
        if(state == 2)
            return -1;
        if(current != null)
        {
            // File bytes go straight into the caller's buffer and bypass data.
            int j = current.read(buffer);
            if(j != -1)
            {
                return j;
            } else
            {
                current.close();
                current = null;
                byte delimiter[] = null;
                // After a file ends, a delimiter opens the next part if any remain; otherwise a
                // closing delimiter with trailing dashes ends the body.
                if(names.size() != 0)
                {
                    StringBuffer separator = new StringBuffer();
                    separator.append("\r\n--");
                    separator.append(boundary);
                    separator.append("\r\n");
                    delimiter = separator.toString().getBytes();
                } else
                {
                    StringBuffer closing = new StringBuffer();
                    closing.append("\r\n--");
                    closing.append(boundary);
                    closing.append("--");
                    closing.append("\r\n");
                    delimiter = closing.toString().getBytes();
                }
                System.arraycopy(delimiter, 0, data, 0, delimiter.length);
                len = delimiter.length;
                return read(buffer);
            }
        }
        if(state == 0)
        {
            byte bytes[] = boundaryLine().toString().getBytes();
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            len = bytes.length;
            state = 1;
            return read(buffer);
        }
        // With no parts queued the body is only the opening boundary; end of stream is then
        // reported.
        if(names.size() == 0)
        {
            state = 2;
            return -1;
        }
        String name = (String)names.elementAt(0);
        String value = (String)values.elementAt(0);
        // The header is buffered now and current is read once that header has been drained.
        if(files.elementAt(0) != null)
        {
            StringBuffer header = new StringBuffer();
            current = filePart(name, value, header);
            byte bytes[] = header.toString().getBytes();
            if(bytes.length > data.length)
                data = new byte[bytes.length];
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            len = bytes.length;
            // Removing from all three vectors together keeps them aligned. textPart and filePart
            // run before this removal, so names.size() still counts the current part.
            names.removeElementAt(0);
            values.removeElementAt(0);
            files.removeElementAt(0);
            return read(buffer);
        } else
        {
            byte bytes[] = textPart(name, value).toString().getBytes();
            if(bytes.length > data.length)
                data = new byte[bytes.length];
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            len = bytes.length;
            names.removeElementAt(0);
            values.removeElementAt(0);
            files.removeElementAt(0);
            return read(buffer);
        }
    }

    private StringBuffer textPart(String name, String value)
    {
        StringBuffer part = new StringBuffer();
        part.append("content-disposition: form-data; name=\"" + name + "\"");
        part.append("\r\n");
        part.append("\r\n");
        part.append(value);
        part.append("\r\n");
        part.append("--" + boundary);
        // A size of 1 means this is the last part, so the boundary gets its closing dashes;
        // otherwise CRLF lets the next header follow.
        if(names.size() == 1)
        {
            part.append("--");
            part.append("\r\n");
        } else
        {
            part.append("\r\n");
        }
        return part;
    }

    private InputStream filePart(String name, String fileName, StringBuffer header)
    {
        try
        {
            header.append("content-disposition: form-data; name=\"" + name + "\";" + " filename=\"" + fileName + "\"");
            header.append("\r\n");
            header.append("Content-Type: application/octet-stream");
            header.append("\r\n");
            header.append("\r\n");
            // The file is opened here, so a failure such as a missing file leaves read through
            // rethrow unwrapped.
            return new FileInputStream(fileName);
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    private StringBuffer boundaryLine()
    {
        StringBuffer line = new StringBuffer();
        line.append("--");
        line.append(boundary);
        line.append("\r\n");
        return line;
    }

    String getContentType()
    {
        return "multipart/form-data; boundary=" + boundary;
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw; it never returns.
        throw (T)thrown;
    }
}
