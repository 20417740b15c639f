/*
 * Wraps one raw HTTP response from the GroupDAV client. The constructor parses the header lines
 * into a map keyed by lower-cased name, then takes the ETag and Location values from it.
 * Everything after the first CRLF blank line is kept as the body. status holds the OBJECT_ code
 * the caller passes in, not an HTTP status.
 */
package net.zalrira.groupdav;

import java.io.Serializable;
import java.util.Hashtable;

public class GroupDAVObject implements Serializable {
	private Hashtable headers = null;
	private String content = "";
	private int status = 0;
	private String etag=null;
	public static final int OBJECT_GET=0;
	public static final int OBJECT_PUT=1;
	public static final int OBJECT_KILLED=2;
	private String loc=null;
    
    public GroupDAVObject(String httpoutput, int status) {
        headers = new Hashtable();
        this.extractHeaders(httpoutput);
        // An absent ETag header leaves etag as the empty string, while an absent Location leaves
        // loc null.
        this.etag="";
		if(headers.get("etag")!=null) {
			etag = (String) headers.get("etag");
			etag = etag.trim();
		}
		if(headers.get("location")!=null) {
			loc = (String) headers.get("location");
			loc = loc.trim();
		}
		this.status = status;
    }
    
    private void extractHeaders(String httpoutput) {
        // Lines are split on LF only, so with CRLF responses each stored value keeps its trailing
        // carriage return, which the constructor's trim removes for etag and location.
        String[] split = httpoutput.split("\n");
        boolean contentMode = false;
        for(int i=0;i<split.length;i++) {
            String line = split[i];
            // the headers end at the first blank line; body lines are not headers
            if (line.trim().length() == 0) {
                contentMode = true;
            }
            String[] httpheader = line.split(":");
            if (httpheader.length > 1 && !contentMode) {
                String name = httpheader[0].toLowerCase();
                line = line.replace(httpheader[0]+":","");
                // A repeated header name keeps only its last value.
                headers.put(name, line);
            }
        }
        // everything after the first blank line is the body
        String[] csplit = httpoutput.split("\r\n\r\n");
        // Parts are rejoined with the blank line they were split on, so a body "a\r\n\r\nb" reads
        // back as it was.
        if (csplit.length > 1) {
        	for(int i=1;i<csplit.length;i++) {
    			content+=csplit[i]+"\r\n\r\n";
        	}
        }
    }
    
    public Hashtable getHeaders() {
        return headers;
    }
    
    public String getContent() {
       // Trimming drops the CRLF CRLF that extractHeaders appends after the last body part.
       return content.trim();
    }
    
    public String getType() {
        // The value is returned untrimmed, so it keeps the space after the colon.
        return headers.get("content-type").toString();
    }
    
    public void setEtag(String etag) {
        this.etag=etag; 
    }
    
    public String getEtag() {
        return etag;
    }
    
    

    public void setContent(String content) {
        this.content = content;
    }
    
	public String getLocation() {
		return loc;
	}
    public void setLocation(String loc) {
        this.loc=loc; 
    }
	
	public int getStatus() {
		return status;
	}
    
    
}
