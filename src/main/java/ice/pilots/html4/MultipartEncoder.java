package ice.pilots.html4;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * streams a multipart/form-data body built part by part: opening boundary, each field in insertion
 * order, then the closing boundary
 */
class MultipartEncoder extends InputStream
{

    private boolean finished;
    private Vector names;
    private Vector values;
    private Vector files;
    /**
     * getContentType announces the same value, so both always agree
     */
    private static String boundary = "AaB03x";
    private byte singleByte[];
    private byte data[];
    private int pos;
    private int len;
    /**
     * 0 before the opening boundary, 1 while sending parts, 2 after the end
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

    void appendData(String s, String s1)
    {
        names.addElement(s);
        values.addElement(s1);
        files.addElement(null);
    }

    void addFile(String s, String s1)
    {
        // a file field with an empty file name is left out entirely
        if(s1.length() == 0)
            return;
        names.addElement(s);
        values.addElement(s1);
        // a part is sent as a file when its entry in files is not null
        files.addElement(s);
    }

    /**
     * returns the byte as 0..255 so it cannot be mistaken for -1
     */
    public int read()
        throws IOException
    {
        int i = read(singleByte);
        if(i == -1)
            return -1;
        else
            return singleByte[0] & 0xff;
    }

    public int read(byte abyte0[])
        throws IOException
    {
        // bytes staged in data are served first; once drained, pos and len reset to 0
        if(pos < len)
            if(len - pos > abyte0.length)
            {
                System.arraycopy(data, pos, abyte0, 0, abyte0.length);
                pos += abyte0.length;
                return abyte0.length;
            } else
            {
                int i = len - pos;
                System.arraycopy(data, pos, abyte0, 0, len - pos);
                len = 0;
                pos = 0;
                return i;
            }
        if(state == 2)
            return -1;
        // a file's bytes pass straight through; at its end the delimiter after it is staged, the
        // closing one when no parts remain
        if(current != null)
        {
            int j = current.read(abyte0);
            if(j != -1)
            {
                return j;
            } else
            {
                current.close();
                current = null;
                byte abyte1[] = null;
                if(names.size() != 0)
                {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("\r\n--");
                    stringbuffer.append(boundary);
                    stringbuffer.append("\r\n");
                    abyte1 = stringbuffer.toString().getBytes();
                } else
                {
                    StringBuffer stringbuffer1 = new StringBuffer();
                    stringbuffer1.append("\r\n--");
                    stringbuffer1.append(boundary);
                    stringbuffer1.append("--");
                    stringbuffer1.append("\r\n");
                    abyte1 = stringbuffer1.toString().getBytes();
                }
                System.arraycopy(abyte1, 0, data, 0, abyte1.length);
                len = abyte1.length;
                return read(abyte0);
            }
        }
        if(state == 0)
        {
            // strings become bytes in the platform default charset
            byte abyte2[] = boundaryLine().toString().getBytes();
            System.arraycopy(abyte2, 0, data, 0, abyte2.length);
            len = abyte2.length;
            state = 1;
            return read(abyte0);
        }
        if(names.size() == 0)
        {
            state = 2;
            return -1;
        }
        String s = (String)names.elementAt(0);
        String s1 = (String)values.elementAt(0);
        // each part's header or text is staged in data and served by the recursive read
        if(files.elementAt(0) != null)
        {
            StringBuffer stringbuffer2 = new StringBuffer();
            current = filePart(s, s1, stringbuffer2);
            byte abyte3[] = stringbuffer2.toString().getBytes();
            System.arraycopy(abyte3, 0, data, 0, abyte3.length);
            len = abyte3.length;
            names.removeElementAt(0);
            values.removeElementAt(0);
            files.removeElementAt(0);
            return read(abyte0);
        } else
        {
            byte abyte4[] = textPart(s, s1).toString().getBytes();
            if(abyte4.length > data.length)
                data = new byte[abyte4.length];
            System.arraycopy(abyte4, 0, data, 0, abyte4.length);
            len = abyte4.length;
            names.removeElementAt(0);
            values.removeElementAt(0);
            files.removeElementAt(0);
            return read(abyte0);
        }
    }

    private StringBuffer textPart(String s, String s1)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("content-disposition: form-data; name=\"" + s + "\"");
        stringbuffer.append("\r\n");
        stringbuffer.append("\r\n");
        stringbuffer.append(s1);
        stringbuffer.append("\r\n");
        stringbuffer.append("--" + boundary);
        // names still holds this part, so size 1 means it is the last and gets the closing
        // delimiter
        if(names.size() == 1)
        {
            stringbuffer.append("--");
            stringbuffer.append("\r\n");
        } else
        {
            stringbuffer.append("\r\n");
        }
        return stringbuffer;
    }

    /**
     * the file is opened only when its part is reached; a failure to open reaches the caller of
     * read as the original exception
     */
    private InputStream filePart(String s, String s1, StringBuffer stringbuffer)
    {
        try
        {
            stringbuffer.append("content-disposition: form-data; name=\"" + s + "\";" + " filename=\"" + s1 + "\"");
            stringbuffer.append("\r\n");
            stringbuffer.append("Content-Type: application/octet-stream");
            stringbuffer.append("\r\n");
            stringbuffer.append("\r\n");
            return new FileInputStream(s1);
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    private StringBuffer boundaryLine()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("--");
        stringbuffer.append(boundary);
        stringbuffer.append("\r\n");
        return stringbuffer;
    }

    String getContentType()
    {
        return "multipart/form-data; boundary=" + boundary;
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
