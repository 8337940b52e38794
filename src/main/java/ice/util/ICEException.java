package ice.util;

import ice.debug.Debug;

import java.io.IOException;

/**
 * Exception reported when there's failure.
 **/
public class ICEException extends IOException {
    
    /** Unknown module. */
    public static final int MOD_UNKNOWN      = 0;
    /** Browser module. */
    public static final int MOD_BROWSER      = 1;
    /** HTTP module. */
    public static final int MOD_HTTP         = 2;
    /** ICESecure module. */
    public static final int MOD_ICESECURE    = 3;
    /** Email module. */
    public static final int MOD_EMAIL        = 4;
    /** PIM module. */
    public static final int MOD_PIM          = 5;
    
    /** Unknown phase. */
    public static final int PHASE_UNKNOWN    = 0;
    /** Module initialization. */
    public static final int PHASE_INIT       = 1;
    /** Connecting to server. */
    public static final int PHASE_CONNECT    = 2;
    /** Module loading. */
    public static final int PHASE_LOAD       = 3;
    /** Page rendering. */
    public static final int PHASE_RENDER     = 4;
    /** Autentification with server. */
    public static final int PHASE_AUTENTICATION = 5;
    /** Operation completed. */
    public static final int PHASE_COMPLETED  = 6;

    /** Unknown problem. */
    public static final int PROBLEM_UNKNOWN  = 0;
    /** Unhandled exception. */
    public static final int PROBLEM_UNHANDLED_EXCEPTION = 1;
    /** Out of memory. */
    public static final int PROBLEM_MEMORY   = 2;
    /** Invalid or unsupported protocol. */
    public static final int PROBLEM_UNKNOWNPROTOCOL = 3;
    /** Unable to resolve host. */
    public static final int PROBLEM_UNKNOWN_HOST = 4;
    /** Operation timed out. */
    public static final int PROBLEM_TIMEOUT  = 5;
    /** Connection to server was closed unexpectely.*/
    public static final int PROBLEM_CONNECTION_CLOSED  = 6;
    /** No route to host. */
    public static final int PROBLEM_NO_ROUTE = 7;
    /** Classloading failed. */
    public static final int PROBLEM_CLASSLOAD_FAILED   = 8;
    /** Authentication process failed. */
    public static final int PROBLEM_AUTH_FAILED        = 9;
    /** Certificate was rejected. */
    public static final int PROBLEM_CERT_INVALID       = 10;
    /** Certificate is not issued for this host. */
    public static final int PROBLEM_CERT_WRONG_HOST    = 11;    
    /** Certificate is not yet valid. */
    public static final int PROBLEM_CERT_NOT_YET_VALID = 12;    
    /** Certificate has expired. */
    public static final int PROBLEM_CERT_EXIPRED       = 13;
    /** Document could not be found on server. */
    public static final int PROBLEM_HTTP_DOCUMENT_NOT_FOUND = 14;
    /**
     * Server has refused to serve the document.
     */
    public static final int PROBLEM_HTTP_FORBIDDEN     = 15;    
    /** Could not connect to server. */
    public static final int PROBLEM_COULD_NOT_CONNECT  = 16;    
    /** XSLT transformation was failed. */
    public static final int PROBLEM_XSLT_TRANSFORM_FAILED   = 17;

    /** Path given to the file cache is invalid. */
    public static final int PROBLEM_FILE_CACHE_PATH_INVALID = 18;    
    
    /** Module where originated the exception. */
    public int module = MOD_UNKNOWN;
    
    /** Phase where originated the exception. */
    public int phase = PHASE_UNKNOWN; 
    
    /** Description of problem. */
    public int problem = PROBLEM_UNKNOWN;

    /** Creates exception for undefied module, phase and problem.  */
    ICEException() {
        /* empty */
    }
    
    /**
     * Creates an exception with specified module, phase and problem.
     *
     * @param mod module where exception originated
     * @param ph phase where exception originated
     * @param pr description of problem after the failure
     */
    public ICEException(int mod, int ph, int pr) {
        // Values are stored as given, without range checks. An id outside the MOD_, PHASE_ or
        // PROBLEM_ constants makes the matching name method return null. Because this class
        // extends IOException, it can be thrown from I/O methods and caught as IOException.
        module = mod;
        phase = ph;
        problem = pr;
    }

    /**
     * Returns name of module with specified id.
     *
     * @param id number of module
     * @return module name
     */    
    public static String moduleName(int id) {
        // Must list every MOD_ constant. An unlisted id returns null, after Debug.unreachable when
        // Debug.chk is on.
        switch (id) {
            case MOD_UNKNOWN:   
                return "unknown";
            case MOD_BROWSER:
                return "browser";
            case MOD_HTTP:
                return "http";
            case MOD_ICESECURE:
                return "ICESecure"; 
            case MOD_EMAIL:
                return "email"; 
            case MOD_PIM:
                return "PIM"; 
        }
        if (Debug.chk) Debug.unreachable();
        return null;
    }

    /**
     * Returns name of phase with specified id.
     *
     * @param id number of phase
     * @return phase name
     */    
    public static String phaseName(int id) {
        // Must list every PHASE_ constant; an unlisted id returns null the same way.
        switch (id) {
            case PHASE_UNKNOWN: 
                return "Unknown";
            case PHASE_INIT:
                return "Initialization";
            case PHASE_CONNECT:
                return "Connection";
            case PHASE_LOAD:
                return "Loading";
            case PHASE_RENDER:
                return "Rendering";
            case PHASE_AUTENTICATION:   
                return "Autentification";
            case PHASE_COMPLETED:   
                return "Completed";
        }
        if (Debug.chk) Debug.unreachable();
        return null;
    }
    
    /**
     * Returns name of problem with specified id.
     *
     * @param id number of problem
     * @return problem name
     */  
    public static String problemName(int id) {    
        // Each PROBLEM_ constant needs a case here, kept in step whenever a new code is added.
        // Otherwise toString shows "null" for it.
        switch (id) {
            case PROBLEM_UNKNOWN: 
                return "Unknown";
            case PROBLEM_UNHANDLED_EXCEPTION:
                return "Unhandled exception";
            case PROBLEM_MEMORY:   
                return "Insufficient memory";
            case PROBLEM_UNKNOWNPROTOCOL:
                return "Unknown protocol";
            case PROBLEM_UNKNOWN_HOST:
                return "Unknown host";
            case PROBLEM_TIMEOUT:  
                return "Timeout";
            case PROBLEM_CONNECTION_CLOSED:
                return "Connection cloased";
            case PROBLEM_NO_ROUTE:
                return "No route to host";
            case PROBLEM_CLASSLOAD_FAILED:
                return "Classloading failed";
            case PROBLEM_AUTH_FAILED:
                return "Authentication failed";
            case PROBLEM_CERT_INVALID:
                return "Certificate is invalid";
            case PROBLEM_CERT_WRONG_HOST:
                return "Certificate is not issued for this host";
            case PROBLEM_CERT_NOT_YET_VALID:
                return "Certificate is not yet valid";
            case PROBLEM_CERT_EXIPRED:
                return "Certificate is expired";
            case PROBLEM_HTTP_DOCUMENT_NOT_FOUND:
                return "Document was not found on the server";
            case PROBLEM_HTTP_FORBIDDEN:
                return "Forbidden: Server refused to serve the document";
            case PROBLEM_COULD_NOT_CONNECT:
                return "Could not connect to server";                            
            case PROBLEM_XSLT_TRANSFORM_FAILED:
                return "XSLT transformation failed";                            
            case PROBLEM_FILE_CACHE_PATH_INVALID:                
                return "Path given to File Cache was invalid";
        }
        if (Debug.chk) Debug.unreachable();
        return null;
    }

    /**
     * Creates and returns string representation of this object.
     *
     * @return string representation of this object
     */
    public String toString() {
        // An unknown id makes its name method return null, which StringBuffer.append writes as the
        // text "null". MOD_HTTP, PHASE_CONNECT and PROBLEM_TIMEOUT read as "Failure in http during
        // Connection phase : Timeout".
        StringBuffer sb = new StringBuffer("Failure in ");
        sb.append(moduleName(module));
        sb.append(" during ");
        sb.append(phaseName(phase));
        sb.append(" phase : ");
        sb.append(problemName(problem));
        return sb.toString();
    }

}
