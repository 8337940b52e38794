package ice.net;

import ice.util.ICEException;

/**
 * The server answered 403: it refuses to serve the document.
 */
public class ForbiddenException extends ICEException
{
    private String message;

    public ForbiddenException(String message)
    {
        super(MOD_HTTP, PHASE_LOAD, PROBLEM_HTTP_FORBIDDEN);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
