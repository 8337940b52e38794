package ice.util.security;

/**
 * Wrapper for exceptions thrown in privileged blocks.
 * This provides a safe, reliable way of catching application generated
 * exceptions, and not accidentally catching exceptions thrown by the
 * security system itself.
 */
public final class ProxyException
    extends RuntimeException
{
    /**
     * Unchecked, so it can leave a privileged block. The original is recovered with getTarget().
     */
    private Exception target;


    /**
     * Wrap an exception
     */
    public ProxyException(Exception target)
    {
        this.target = target;
    }


    /**
     * Return the wrapped exception
     */
    public Exception getTarget()
    {
        return target;
    }
}
