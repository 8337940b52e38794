package ice.net;

import ice.util.ICEException;

/**
 * The server answered 404 without an HTML page to show: the document was not found.
 */
public class URLNotFoundException extends ICEException
{
    private String message;

    public URLNotFoundException(String message)
    {
        super(MOD_HTTP, PHASE_LOAD, PROBLEM_HTTP_DOCUMENT_NOT_FOUND);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
