package ice.storm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Loads lazily: getContentType, getURL and getInputStream call fetch() when their value is still
 * missing.
 */
public class ContentLoader {

    /**
     * URL of document to be loaded.
     * may be null if URLConnection is already provided to ContentLoader.
     * @see #getURL
     */    
    private URL url;

    /**
     * URLConnection of document to be loaded.
     * may be null if only URL is already provided to ContentLoader.
     * @see #getURLConnection
     */    
    private URLConnection uc;

    /**
     * MIME type of document.
     * If is unknown it may be null or set to "content/unknown".
     * @see #getContentType
     */    
    private String contentType;
    
    /**
     * Input stream of data to be loaded.
     * may be null if URL or URLConnection is supplied.
     */    
    private InputStream inputStream;

    /**
     * Extra loader parameters.
     * @see #getParams
     */
    private Hashtable params;
    
    /**
     * Referer URL.
     * String representation of referer URL
     * @see #setReferer
     */    
    private String referer;

    /**
     * Type of posted data.
     * UrlEncoded form data or binary stream (file) posts.
     * @see #getPostData
     */    
    private String postContentType;
	
    /**
     * Bytes of form based data.
     * @see #getPostData
     */    
    private byte[] postData;

    /**
     * Data input stream for binary data to be posted to URL.
     * @see #setPostStream
     */    
    private InputStream postStream;

    /**
     * Flag which indicates that the load is initiated
     * from history.
     * @see #isFromHistory
     */    
    private boolean fromHistory;

    /**
     * Flag to signify IFrame.
     * @see #isIframe
     */    
    private boolean iframe;

    /**
     * Error reported while loading content
     * @see #getException
     */    
    private Exception exception;

    /**
     * Set when getURLConnection opens a connection. fetch() then still applies referer and post
     * data to it before reading.
     */
    private boolean connectionPending;

    // whether this document was redirected
    private boolean redirected;

    /**
     * The base URL is null, so location must be absolute; otherwise the error is only recorded.
     */
    ContentLoader(String location, boolean fromHistory) {
	this(null, location, null);
	this.fromHistory = fromHistory;
    }

    
    public void setRedirected(boolean redirected) {
	this.redirected = redirected;
    }


    public boolean getRedirected() {
	return redirected;
    }

    
    public ContentLoader(URL url, String contentType) {
        fromHistory = false;
	iframe=false;
	connectionPending = false;
	redirected = false;

	this.url = url;
	this.contentType = contentType;
    } 

    public ContentLoader(URL url, String file, String contentType)
    {
	fromHistory = false;
	iframe=false;
	connectionPending = false;
	redirected = false;

	// A bad URL is recorded rather than thrown. url stays null, so fetch() does nothing.
	try {
	    if (url != null)
		this.url = new URL(url, file);
	    else
		this.url = new URL(file);
	} catch (MalformedURLException e) {
	    setException(e);
	}
	this.contentType = contentType;
    }

    public ContentLoader(URLConnection urlConnection, String contentType)
    {
	fromHistory = false;
	iframe=false;
	redirected = false;
	connectionPending = false;

	uc = urlConnection;
	this.contentType = contentType;
    }
    
    public ContentLoader(URL url, InputStream in, String contentType) 
    {
	fromHistory = false;
	iframe=false;
	connectionPending = false;
	redirected = false;

	this.url = url;
	inputStream  = in;
	this.contentType = contentType;
    }

    /**
     * Does nothing without a url or connection, or once any exception is recorded. Errors are
     * recorded, never thrown.
     */
    private void fetch() {
	if ((url == null) && (uc == null)) return;

	if (getException() != null) return;

	try {
	    if (uc == null || connectionPending) {

		// Create a connection, if none 
		if (uc == null)
		    uc = url.openConnection();

		try {
		    // Set referer, post data, if not null
		    if (referer != null) {
			int iend = referer.indexOf("#");
			if (iend != -1) {
			    // drop the fragment part
			    referer = referer.substring(0, iend);
			}
			uc.setRequestProperty("Referer", referer);
		    }

		    // Request properties and output must be written before getInputStream, which sends the
		    // request.
		    if (postContentType != null && postData != null) {
			uc.setDoOutput(true);
			uc.setRequestProperty("Content-type", postContentType);
			OutputStream out = uc.getOutputStream();
			out.write(postData);
			out.flush();
			out.close();
		    }

		    if (postContentType != null && postStream != null) {
			uc.setDoOutput(true);
			uc.setRequestProperty("Content-type", postContentType);
			OutputStream out = uc.getOutputStream();
			// Copies in 8192-byte chunks until read returns -1; postStream itself is not closed
			// here.
			byte []buf = new byte[8192];
			int sz = 0;
			boolean done = false;
			while (!done) {

			    sz = postStream.read(buf);
			    if (sz != -1) {
				out.write(buf, 0, sz);
			    } else {
				done = true;
			    }
			}
			out.flush();
			out.close();
		    }

		} catch (Exception e) {
		    setException(e);
		}

		// A failure while sending is recorded, yet the input stream is still opened below.
		connectionPending = false;
	    }
		
	    // Now, open the InputStream, if its null
	    if (inputStream == null) {
		inputStream = uc.getInputStream();
	    }

	    if (contentType == null) {
		contentType = uc.getContentType();
	    }

	    // Takes the connection's URL, which can differ from the requested one.
	    url = uc.getURL();	    

	} catch (Exception e) {
	    setException(e);
	}
    }

    /**
     * Mark contentloader as Iframe
     * @see #isIframe
     */
    public void setIframe(boolean isiframe)
    {
	iframe = isiframe;
    }
    /**
     * Determine if this document associated with 
     * ContentLoader is loaded inside an IFrame.
     */
    boolean isIframe()
    {
	return iframe;
    }

    /**
     * Determine if this load was from history
     */
    public boolean isFromHistory()
    {
	return fromHistory;
    }

    /**
     * Set content type.
     * @see #getContentType
     */
    void setContentType(String contentType)
    {
	this.contentType = contentType;
    }

    /**
     * Set referer URL.
     */    
    public void setReferer(String sreferer)
    {
	referer = sreferer;
    }

    /**
     * Set URL encoded form data
     */
    public void setPostData(String cType, byte[] data)
    {
	if (cType == null) cType = "application/x-www-form-urlencoded";
	postContentType = cType;
	postData = data;
    }

    /**
     * Set data stream for multipart form postage
     */
    public void setPostStream(String cType, InputStream s)
    {
	if (cType == null) cType = "multipart/form-data";
	postContentType = cType;
	postStream = s;
    }

    /**
     * Get data for form based posts
     */
    public byte[] getPostData()
    {
	return postData;
    }
    
    /**
     * Get document MIME type,
     */
    public String getContentType() {
	// Never returns null; may trigger a network fetch first.
	if (contentType == null)
	    fetch();
	if (contentType == null)
	    contentType = "content/unknown";
	return contentType;
    }

    void setUrl(URL url)
    {
	this.url = url;
    }

    /**
     * Get URL of document.
     * 
     * @return URL of document
     * @see #getURLConnection
     */
    public URL getURL() {
	if (url == null)
	    fetch();

	return url;
    }

    /**
     * Get URL connection of document.
     * 
     * @return URLConnection of document
     * @see #getURL
     */
    public URLConnection getURLConnection()
    {
	// A connection opened here is not yet set up. It is marked pending so fetch() adds referer and
	// post data. If this fails, the error is recorded and null is returned; a loader made from a
	// stream alone has neither URL nor connection.
	if (uc == null && url != null) {
	    try {
		uc = url.openConnection();
		connectionPending = true;
	    } catch (Exception e) {
		setException(e);
	    }
	}
	return uc;
    }
    
    /**
     * Get input stream of document.
     * 
     * @return InputStream or null if InputStream not available.
     */
    public InputStream getInputStream() {
	if (inputStream == null) {
	    fetch();
	}
	return inputStream;
    }

    /**
     * Get location of document.
     * location is String form of url
     * 
     * @return location or null if location is not available.
     */
    public String getLocation() {
	// Does not fetch; null until a URL is known.
	if (url != null)
	    return url.toExternalForm();
	return null;
    }

    /**
     * Set loader parameters.
     * 
     * @param hashTable extra loader params.
     * @see #getParams
     */    
    public void setParams(Hashtable hashTable)
    {
        params = hashTable;
    }

    /**
     * Get loader parameters.
     * 
     * @return loader extra parameters.
     * @see #setParams
     */    
    public Hashtable getParams()
    {
        return params;
    }

    /**
     * Save exception while loading content
     */
    public void setException(Exception e)
    {
	exception = e;
    }
    /**
     * Return exception
     */
    public Exception getException()
    {
	return exception;
    }
    
    /**
     * return the location string, contentType and exception
     */
    public String toString() {
	StringBuffer result = new StringBuffer(50);
	boolean empty = true;
	result.append('{');
	URL url = this.url;
	if (url != null) {
	    result.append(url.toExternalForm());
	    empty = false;
	}
	String contentType = this.contentType;
	if (contentType != null) {
	    if (!empty)
		result.append(' ');
	    else
		empty = false;
	    result.append("type=");
	    result.append(contentType);
	}
	Exception exception = this.exception;
        if (exception != null) {
            if (!empty)
                result.append(' ');
            else
                empty = false;
            result.append("excepton=");
            result.append(exception);
        }
	result.append('}');
	return result.toString();
    }
}
