package ice.util.security;

/**
 * A piece of code handed to SecurityKit to run privileged or untrusted. Checked exceptions leave
 * run() wrapped in a ProxyException.
 */
public interface BoxedCode
{
    public Object run();
}
