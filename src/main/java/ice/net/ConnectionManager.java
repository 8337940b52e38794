package ice.net;

import ice.util.Defs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
	The ConnectionManager acts as a "factory" to create Connections and streams
	as needed. The <code>ice.net.ConnectionManager</code> class can be overridden to provide 
	new functionality, for example a special connection to support a proxy.
*/
public class ConnectionManager
{

	private static boolean isPersistent;
	private static int activeConnections;
	private static int connectionLimit = 4;
	private static int cleanupInterval = 10000;
	private static boolean limitsEnabled;
	private static Object connectionLock = new Object();
	private static Object cleanupLock = new Object();
	private Object lock = new Object();

	private static Hashtable connections = new Hashtable();
	private PersistentConnection[] pool = new PersistentConnection[20];
	private static long lastGlobalCleanup;
	private static int soTimeout;
	private static boolean nagleEnabled=true;

	static {
		isPersistent=Defs.sysPropertyBoolean(
			"ice.net.persistent",true);
		// The default of -1 leaves limits off; any value of 0 or more turns them on and replaces
		// the limit of 4.
		int tmpLimit=Defs.sysPropertyInt("ice.net.limit",-1);
		if (tmpLimit>=0) {
			limitsEnabled=true;
			connectionLimit=tmpLimit;
		}
		soTimeout=Defs.sysPropertyInt(
			"ice.net.so_timeout",soTimeout);
		nagleEnabled=Defs.sysPropertyBoolean(
			"ice.net.enablenagle",true);
	}

	/**	Creates a new <code>CachedInputStream</code>. Subclasses may override
		this to provide their own streams.
			@param	conn	the connection to the server
			@param	mgr		the {@link CacheManager} for the cache
			@param	request	the connection used for the request
			@param	entity	the data to send to the server
			@param	startByte	where to start downloading
			@param	timeToConnectInms	the connect timeout in milliseconds
	 */
	public CachedInputStream createInputStream(
		java.net.HttpURLConnection conn,
		CacheManager mgr, 
		Connection request,
		byte[] entity, 
		int startByte, 
		int timeToConnectInms)
	{
		return new CachedInputStream(conn,mgr,request,
			entity,startByte,timeToConnectInms);
	}

	/**
	 * Blocks the caller until a slot is free, and does nothing unless ice.net.limit was set or
	 * setLimits(true) was called. The counter is raised before waiting, so a waiting caller counts
	 * itself; with a limit of 4, the fifth caller sleeps in 100 ms steps until releaseSlot brings
	 * the count back to 4. Interrupts are swallowed and the wait goes on.
	 */
	static void acquireSlot() {
		if (!limitsEnabled) {
			return;
		}
		synchronized (connectionLock) {
			activeConnections++;
			while (activeConnections > connectionLimit) {
				Thread.currentThread();
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {}
			}
		}
	}

	/**
	 * Must pair with acquireSlot; like it, this is a no-op while limits are off.
	 */
	static void releaseSlot() {
		if (!limitsEnabled) {
			return;
		}
		activeConnections--;
	}

	public static void setLimits(boolean value) {
		limitsEnabled=value;
	}

	public static void setConnectionLimit(int value) {
		connectionLimit=value;
	}

	/**	Enables or disables persistent connections.	*/
	public void setPersistent(boolean persistent) {
		isPersistent = persistent;
	}


	public boolean getPersistent() {
		return isPersistent;
	}

	/**
	 * Drops every idle connection from the list and returns how many went; i-- keeps the index on
	 * the element that shifted into the freed position.
	 */
	private int removeClosed(Vector v) {

		int removed=0;
		PersistentConnection connection=null;
		for (int i=0;i<v.size();i++) {
			connection=(PersistentConnection)v.elementAt(i);
			if (connection.isExpired()) {
				v.removeElementAt(i);
				removed++;
				i--;
			}
		}

		return removed;
	}

	/**
	 * Returns the first connection that is not busy, or null for an empty list. With wait false it
	 * also returns null when all are busy. With wait true it never returns null: it polls every
	 * 200 ms, and every 10 polls (about 2 s) it also accepts an idle connection from the live
	 * list.
	 */
	private PersistentConnection findAvailable(Vector v,boolean wait) {

		int tries=0;
		PersistentConnection connection=null;

		int size=v.size();

		if (size==0) {
			return null;
		}

			// make a local copy of the array so any changes by
			// another thread outside this class don't affect us

		if (pool.length < size) {
			pool=new PersistentConnection[size];
		}
		for (int i=0;i < size;i++) {
			pool[i]=(PersistentConnection)v.elementAt(i);
		}
		while (true) {
			for (int i=0;i < size;i++) {
				connection=pool[i];
				if (!connection.isInUse()) {
					return connection;
				}
			} 
			if (!wait) {
				return null;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {}
			tries++;
			if (tries==10) {
				for (int i=0;i<size;i++) {
					connection=(PersistentConnection)v.elementAt(i);
					if (connection.isExpired()) {
						return connection;
					}	
				}
				tries=0;
			}
		}
	}

	/**	Gets a connection either by creating a new one, or reusing an existing one
			@param	conn	the {@link HttpURLConnection} which wants a connection
			@param	url		the end-server
			@param	addr	the address to connect to
			@param	port	the port to connect to
	 */
	public Connection getConnection(HttpURLConnection conn,
			URL url, 
			InetAddress addr, 
			int port) throws IOException {

		Socket socket;		// the socket already created

			// don't attempt to do persistent connections on ssl
		if (!isPersistent || "https".equals(url.getProtocol())) {
			// A connection whose class does not match the URL scheme is replaced by one opened
			// from the URL. Only the default port is swapped (80 to 443 and back); other ports are
			// kept. Sockets on this path are never pooled.
			if (conn instanceof HttpURLConnection) {
				String origProto=url.getProtocol();
				String origClass=conn.getClass().getName();
				//if a non-HTTPS connection is used for an HTTPS URL
				if (origProto.equals("https") && !origClass.equals("ice.net.HttpsURLConnection")) {
					conn=(HttpURLConnection)url.openConnection();
					if (port==80) {
						port=443;
					}
				//if an HTTPS connection is used for an HTTP URL
			
				} else if (origProto.equals("http") && !origClass.equals("ice.net.HttpURLConnection")) {
					conn=(HttpURLConnection)url.openConnection();
					if (port==443) {
						port=80;
					}
				} 
				socket = conn.createSocket(addr,port);
			} else {
				socket=conn.createSocket(addr,port);
			}
			return new BasicConnection(HttpURLConnection.cacheMgr,socket);
		}

		// Pruning runs at most once per cleanupInterval (10 s); lastGlobalCleanup starts at 0, so
		// the first pooled request always prunes.
		if ((System.currentTimeMillis()-lastGlobalCleanup) > cleanupInterval) {
			synchronized(cleanupLock) {
				lastGlobalCleanup=System.currentTimeMillis();
				Object key; 
				Vector v;
				Enumeration keys = connections.keys();
				while (keys.hasMoreElements()) {
					key=keys.nextElement();
					v=(Vector)connections.get(key);
					for (int i=0;i < v.size();i++) {
						removeClosed(v);
					}
					if (v.size()==0) {
						connections.remove(key);
					}
				}
			}
		}
		Vector v;
		synchronized (lock) {
			PersistentConnection connection;
			String key = new String(addr.getHostAddress() + "" + port);

			if (!connections.containsKey(key)) {
				v=new Vector();
				connection=new PersistentConnection(
					HttpURLConnection.cacheMgr,
					conn.createSocket(addr,port));
				v.addElement(connection);
				connections.put(key,v);
				return connection;
			}

			v=(Vector)connections.get(key);
			removeClosed(v);

			// At the per-host limit this blocks until a connection frees up. An idle one is
			// replaced by a fresh socket rather than reused, so the list never grows past the
			// limit here.
			if (v.size() >= connectionLimit) {
				connection=findAvailable(v,true);
				if (connection.isExpired()) {
					v.removeElement(connection);
					PersistentConnection nc =
						new PersistentConnection(
							HttpURLConnection.cacheMgr,
							conn.createSocket(addr,port));
					v.addElement(nc);
					return nc;
				}
				connection.reset();
				return connection;
			}
			// Below the limit nothing waits: if every connection is busy, another socket is
			// opened.
			connection=findAvailable(v,false);
			if (connection==null) {
				connection=new PersistentConnection(
					HttpURLConnection.cacheMgr,
					conn.createSocket(addr,port));
				v.addElement(connection);
				return connection;
			}
			if (connection.isExpired()) {
				v.removeElement(connection);
				connection=new PersistentConnection(
					HttpURLConnection.cacheMgr,
					conn.createSocket(addr,port));
				v.addElement(connection);
				return connection;
			}
			connection.reset();
			return connection;
		}
	}

	/**
	 * Closes every pooled connection that is not in use; getConnection then drops it as expired.
	 * Connections in use are left alone, since loads in other viewports may be reading from them.
	 * StormBase calls this by reflection when loading is stopped.
	 */
	public static void clearAll() {
		synchronized (cleanupLock) {
			Enumeration e = connections.elements();
			while (e.hasMoreElements()) {
				Vector v = (Vector)e.nextElement();
				for (int i=0;i < v.size();i++) {
					PersistentConnection c = (PersistentConnection)v.elementAt(i);
					if (!c.isInUse()) {
						c.clear();
					}
				}
			}
		}
	}

	/**	Resolve the address into an InetAddress.
	 */
	protected InetAddress getByName(String host) throws UnknownHostException
	{
		return InetAddress.getByName(host);
	}

	/**	Create a new socket.
	 */
	protected Socket createSocket(InetAddress addr,int port) throws IOException
	{
		// soTimeout defaults to 0, which Socket treats as no read timeout; TCP_NODELAY is the
		// inverse of the Nagle setting.
		Socket socket = new Socket(addr, port);
		socket.setSoTimeout(soTimeout);
		socket.setTcpNoDelay(!nagleEnabled);
		return socket;
	}
}
