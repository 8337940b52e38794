package netscape.javascript;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wrapper for JavaScript error exception thrown by java.lang.reflect.Method.invoke(),
 * if a JavaScript function has thrown an exception,
 * or if a JavaScript syntax error occurred when calling JSObject.eval().
 */
 
public class JSException extends RuntimeException
{
    /**
     * Set only by the Exception constructor. When set, getMessage() and toString() return the
     * wrapped exception's values.
     */
    private Exception wrapped;

    /**
     * Create a JSException with null detail string.
     */
    public JSException()
    {
    }

    /**
     * Create a JSException with a detail string.
     * @param s javascript exception name
     */
    public JSException(String s)
    {
        super(s);
    }

    /**
     * Create a JSException with a detail string which includes
     * the line number in the source.
     * @param str javascript exception text
     * @param url javascript url
     * @param line javascript line index
     * @param token javascript token info
     * @param pos javascript char position on line
     */
    public JSException(String str, String url, int line, String token,
					int pos)
	{
	// For example, gives "a.js:12: error". token and pos are not kept.
	super(url+":"+line+": "+str);
    }

    /**
     * A null argument behaves like the no-arg constructor.
     */
    public JSException(Exception e)
    {
        wrapped = e;
    }

    /**
     * Retrieve the wrapped exception, or null if there is none.
     */
    public Object getWrappedException()
    {
        return wrapped;
    }
    public String getMessage()
    {
        if (null != wrapped)
            return wrapped.getMessage();
        else
            return super.getMessage();
    }
    public String toString()
    {
        if (null != wrapped)
            return wrapped.toString();
        else
            return super.toString();
    }

    public void printStackTrace(PrintStream s)
    {
        // Prints the wrapped trace first, then this exception's own.
        if (null != wrapped)
            wrapped.printStackTrace(s);
        super.printStackTrace(s);
    }
    public void printStackTrace(PrintWriter s)
    {
        if (null != wrapped)
            wrapped.printStackTrace(s);
        super.printStackTrace(s);
    }
    public void printStackTrace()
    {
        if (null != wrapped)
            wrapped.printStackTrace();
        super.printStackTrace();
    }
}
