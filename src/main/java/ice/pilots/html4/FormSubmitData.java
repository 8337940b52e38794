/*
 * Collects form fields as name/value pairs, either into a multipart encoder or into one
 * URL-encoded string; the choice is fixed at construction. Callers add fields through add,
 * appendData or appendFileData, then read the result with applyPost or getText.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.net.URLEncoder;

class FormSubmitData{
    private boolean multipart;
    private MultipartEncoder encoder;
    private StringBuffer sb;

    /** make form submission data with
     * or without multipart
     */

    FormSubmitData(boolean multipart){
	this.multipart = multipart;
	// Only one of encoder and sb is created, so every method must branch on multipart before using
	// them.
	if(multipart){
	    encoder = new MultipartEncoder();
	}else{
	    sb = new StringBuffer(100);
	}
    }

    void add(String name, String value){
	if(name == null || value == null) return;
	if(name.length() == 0) return;
	if(multipart) encoder.appendData(name, value);
	else appendData(name, value);
    }

    void appendData(String name, String value){
	if(name == null || value == null) return;
	if(name.length() == 0) return;
	if(multipart) encoder.appendData(name, value);
	else{
	    if(sb.length() > 0) sb.append('&');
	    // an index search's words are the whole query
	    else if(name.equals("isindex")) { sb.append(URLEncoder.encode(value)); return; }
	    sb.append(URLEncoder.encode(name));
	    sb.append('=');
	    value = URLEncoder.encode(value);
	    sb.append(value);
	}
    }

    /** a file field: its content is sent with multipart data, else just the file name */
    void appendFileData(String name, String fileName){
	if(name == null || fileName == null) return;
	if(name.length() == 0) return;
	if(multipart) encoder.addFile(name, fileName);
	else appendData(name, fileName);
    }

    void applyPost(ContentLoader loader){
	if(multipart){
	    loader.setPostStream(encoder.getContentType(), encoder);
	}else{
	    // The bytes come from the platform default charset.
	    loader.setPostData("application/x-www-form-urlencoded", sb.toString().getBytes());
	}
    }

    String getText(){
	// Multipart data lives in the encoder, so no text is returned.
	if(multipart) return "";
	else return sb.toString();
    }
}
