package ice.net;

import java.io.Serializable;

/**
 * A proxy server for one protocol, as kept by the {@link ProxyManager}. A tunnelling proxy is
 * asked for the origin-form request line; a plain one gets the absolute URL.
 */
public class Proxy implements Serializable
{
    private String host;
    private int port;
    private String protocol;
    private boolean tunneling;
    private Authentication proxyAuthentication;

    public Proxy(String host, int port, String protocol)
    {
        this(host, port, protocol, false);
    }

    public Proxy(String host, int port, String protocol, boolean tunneling)
    {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.tunneling = tunneling;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public boolean isTunneling()
    {
        return tunneling;
    }

    /**
     * The credentials sent as Proxy-Authorization, or null until the proxy asked for them.
     */
    public Authentication getProxyAuthentication()
    {
        return proxyAuthentication;
    }

    public void setProxyAuthentication(Authentication a)
    {
        proxyAuthentication = a;
    }

    public String toString()
    {
        return protocol + " proxy " + host + ":" + port;
    }
}
