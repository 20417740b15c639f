/*
 * Talks GroupDAV over HTTP/1.1, opening a fresh plain or TLS socket for each request. The
 * constructors parse scheme, host and port from the URL and prebuild the Basic Authorization
 * header line, then call init, which creates the two SAX handlers. findStores and listObjects send
 * a PROPFIND built by buildPROPFIND and cut the XML body out of the raw response.
 * generateEntityList feeds that XML to storeFinderHandler or dirFinderHandler, whose maps
 * getURLLocs and getEtags read afterwards. postObject, modifyObject, deleteObject and getObject
 * build requests with buildGroupDAVQuery and wrap the replies in GroupDAVObject. Every request
 * passes through sendNonKeepAliveRequest, which reads until the server closes.
 */
package net.zalrira.groupdav;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import net.zalrira.extutils.Base64;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class groupDAV {
    private String user="";
    private String password="";
    private String host="";
    private int port=2000;
    /**
     * Holds the whole header line "Authorization: Basic <token>", not just the token; it is
     * inserted verbatim into requests and masked by exact match in the request log.
     */
    private String base64cache="";
    private String sdir="/groupdav";
    /**
     * Static, so setLogger and init affect every instance at once.
     */
    private static Logger logger=Logger.getLogger("gallavio"); 
    private static ConsoleHandler ch=new ConsoleHandler();
    DocumentBuilderFactory fdb=DocumentBuilderFactory.newInstance();
    private String vtodoloc="";
    private String vcalloc="";
    private ArrayList vcallocs=null;
    private String vaddrloc="";
    private SocketFactory ssf=null;
    private boolean ssl=false;
    private Socket sock=null;
    private int offset=0;
    private StringBuffer sbuf=null;
    private Thread th=null;
    private static final String USER_AGENT="ZalriRa.net GroupDAV {0.9;Java}";
    /**
     * Scheme prefix, stripped from the URL in the constructors and from server-returned locations
     * in modifyObject and getObject.
     */
    private String tok="http://";
    /**
     * modifyObject and deleteObject replace this prefix with "/" to get a server path, and
     * postObject prefixes it to build a fallback location.
     */
    private String origurl="";
    private entityFinderHandler storeFinderHandler=null;
    private entityFinderHandler dirFinderHandler=null;
    
    public groupDAV(String url, String b64cache) {
        origurl=url;
        // Only this constructor appends the trailing slash; the user/password constructor stores
        // the URL exactly as given.
        if (!origurl.substring(origurl.length()-1).equals("/")) {
            origurl=url+"/";
        }
        if (url.indexOf("https://")!=-1) {
            ssl=true;
            tok="https://";
        } 
        url = url.replaceAll(tok,"");
        String hostname=url.split(":")[0];
        String ports=url.split(":")[1];
        ports=ports.replace("/","");
        int port=Integer.parseInt(ports);
        this.host=hostname;
        this.port=port;
        // b64cache must already be the Base64 token; user and password stay empty here.
        this.base64cache="Authorization: Basic "+b64cache;
        this.init();
    }
    
    public groupDAV(String url, String user, String pass) {
        origurl=url;
        if (url.indexOf("https://")!=-1) {
            ssl=true;
            tok="https://";
        } 
        url = url.replaceAll(tok,"");
        String hostname=url.split(":")[0];
        String ports=url.split(":")[1];
        ports=ports.replace("/","");
        int port=Integer.parseInt(ports);
        this.host=hostname;
        this.port=port;
        this.user=user;
        this.password=pass;
        // The token is Base64 of "user:password" in the platform charset, e.g. user "a" and
        // password "b" give "a:b" and then "YTpi".
        this.base64cache="Authorization: Basic "+Base64.encodeBytes((user+":"+password).getBytes());
        this.init();
    }
    
    public void setLogger(Logger log) {
        logger=log;
    }
    
    /**
     * Both constructors call this. Calling it again replaces both handlers and discards any parsed
     * results.
     */
    public void init() {
    	logger.setLevel(Level.ALL);
        // the handler is shared by every client, so it is added once
        logger.removeHandler(ch);
        logger.addHandler(ch);
        ch.setLevel(Level.ALL);
        logger.info("GroupDAV client init()");
        storeFinderHandler=new entityFinderHandler(logger);
        dirFinderHandler=new entityFinderHandler(logger);
        // Used only when ssl is set; createSocket picks between it and a plain Socket.
        ssf=SSLSocketFactory.getDefault();
        try {
            sbuf=new StringBuffer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sends PROPFIND for "/groupdav/" with Depth 1 and parses the reply into storeFinderHandler.
     * It always returns false, so callers read the results through getURLLocs or
     * getStoreFinderHandler.
     */
    public boolean findStores() throws Exception {
        byte[] pfind=buildPROPFIND("");
        String output = sendNonKeepAliveRequest(pfind);
        int clength=findContentLength(output);
        if (clength == -1) {
            logger.warning("No Content-Length in findStores");
        }
        // Takes the last Content-Length+1 bytes of the UTF-8 response, e.g. 840 keeps 841, then
        // trims. With -1 the slice is empty and the check below throws.
        byte[] raw=output.getBytes(StandardCharsets.UTF_8);
        String xmldata=new String(raw,raw.length-clength-1,clength+1,StandardCharsets.UTF_8);
        xmldata=xmldata.trim();
        if (xmldata.contains("<?xml")==false) {
            throw new Exception("No <?xml field in xmldata, dying");
        }
        logger.finer("Split="+xmldata);
        // startDocument gives the handler fresh maps, so each call replaces the previous store
        // list.
        generateEntityList(xmldata,storeFinderHandler);
        return false;
    }
    
    public entityFinderHandler getDirFinderHandler() {
    	return dirFinderHandler;
    }
    
    public entityFinderHandler getStoreFinderHandler() {
    	return storeFinderHandler;
    }
    
    /**
     * Maps each href to its GroupDAV type when its DAV type is exactly "collection" and a type was
     * recorded. For example, "/groupdav/Calendar/" with "vevent-collection" becomes one entry.
     * findStores must run first, because the handler's list is null until a document is parsed.
     */
    public Hashtable getURLLocs() {
        Hashtable locations = new Hashtable();
        ArrayList list=storeFinderHandler.getObjectList();
        Hashtable dtypes=storeFinderHandler.getObjectDtypes();
        Hashtable gtypes=storeFinderHandler.getObjectGtypes();
        for(int i=0;i<list.size();i++) {
            String url=(String) list.get(i);
            String davtype=(String) dtypes.get(url);
            if (davtype.equals("collection")) {
                String gtype=(String) gtypes.get(url);
                if (gtype != null && gtype.length() > 0) {
                    locations.put(url,gtype);
                }
            }
        }
        return locations;
    }
    
    /**
     * Runs a Depth 1 PROPFIND on url and returns the member hrefs. Entries whose DAV type contains
     * "collection" are dropped, which removes the listed folder itself and any subfolders. Entries
     * with no recorded type are kept. The etags from this same parse are what getEtags returns
     * afterwards.
     */
    public List listObjects(String url) throws Exception {
        byte[] pfind=buildPROPFIND(url);
        String output = sendNonKeepAliveRequest(pfind);
        int clength=findContentLength(output);
        if (clength == -1) {
            logger.warning("We don't have a Content Length field in listObjects");
        }
        // The Content-Length value only triggers the warning. The body is instead the text between
        // the first and second CRLF blank lines, and a reply with no blank line throws
        // ArrayIndexOutOfBoundsException.
        String xmldata=output.split("\r\n\r\n")[1];
        generateEntityList(xmldata,dirFinderHandler);
        ArrayList objectList=dirFinderHandler.getObjectList();
        Hashtable types=dirFinderHandler.getObjectDtypes();
        ArrayList cleaned=new ArrayList();
        for(int i=0;i<objectList.size();i++) {
            String lurl=(String) objectList.get(i);
            String type=(String) types.get(lurl);
            if (type==null||type.contains("collection")==false) {
                cleaned.add(lurl);
            }
        }
        return cleaned;
    }
    
    /**
     * Creates the object with PUT to subdir plus "new.ics". If-None-Match: * makes the server
     * refuse to overwrite an existing resource. Only a status line containing "405" throws; any
     * other reply is returned wrapped. With no Location header, the location becomes origurl +
     * subdir + uid.
     */
    public GroupDAVObject postObject(String subdir,String uid,String contents) throws Exception {
        uid=uid.trim();
        String type="text/calendar";
        // Only all-lower or all-upper "begin:vcard" is detected, so "Begin:VCard" is still sent as
        // text/calendar.
        if (contents.indexOf("begin:vcard")!=-1 || contents.indexOf("BEGIN:VCARD")!=-1) {
            type="text/x-vcard";
        }
    	String[] headers={ "Content-Type: "+type+"; charset=utf-8",
                "If-None-Match: *",
                this.base64cache
                };
        byte[] query=buildGroupDAVQuery("PUT",subdir+"new.ics",contents,headers);
        String resp=sendNonKeepAliveRequest(query);
        GroupDAVObject gobjP = null;
        logger.fine("We got"+resp);
        // The status line, e.g. "HTTP/1.1 405 Method Not Allowed", is the part checked for "405".
        String firstLine=resp.split("\r\n")[0];
        if (firstLine.indexOf("405")!=-1) {
            throw new Exception("Post error: "+resp);
        }
        gobjP=new GroupDAVObject(resp,GroupDAVObject.OBJECT_PUT);
		if (gobjP.getLocation()==null) {
			gobjP.setLocation(origurl+subdir+uid);
        }
        if (gobjP.getEtag()==null) {
            // no etag in the response, fetch the stored object instead
            return getObject(gobjP.getLocation());
        } else {
            return gobjP;
        }
    }
    
    /**
     * PUTs new contents over an existing object, and If-Match makes the server apply the change
     * only while its stored etag equals the given one. The returned location is reduced to a
     * server path.
     */
    public GroupDAVObject modifyObject(String addr, String contents, String etag) throws Exception {
        String type="text/calendar";
        if (contents.indexOf("begin:vcard")!=-1 || contents.indexOf("BEGIN:VCARD")!=-1) {
            type="text/x-vcard";
        }
        addr=addr.replace(origurl,"/");
        String[] header={ base64cache,"Content-Type: "+type+"; charset=utf-8","If-Match:"+etag };
        byte[] query=buildGroupDAVQuery("PUT",addr,contents,header);
        String resp=sendNonKeepAliveRequest(query);
        logger.finest("We got: "+resp);
        String firstLine=resp.split("\r\n")[0];
        GroupDAVObject gobjP=null;
        if (firstLine.indexOf("405")!=-1) {
            throw new Exception("Modify error:"+resp);
        }
        gobjP=new GroupDAVObject(resp,GroupDAVObject.OBJECT_PUT);
        if (gobjP.getLocation()==null) {
            gobjP.setLocation(addr);
        } else {
        	String strippedurl=gobjP.getLocation().replace(this.tok+host+":"+port,"");
        	gobjP.setLocation(strippedurl);
        }
        if (gobjP.getEtag()==null) {
            // no etag in the response, fetch the stored object instead
            return getObject(gobjP.getLocation());
        } else {
            return gobjP;
        }
    }
    
    /**
     * Sends DELETE guarded by If-Match and wraps the reply without looking at its status line.
     */
    public GroupDAVObject deleteObject(String addr,String etag) throws Exception {
        addr=addr.replace(origurl,"/");
        String[] header={ base64cache,"If-Match:"+etag };
        byte[] query=buildGroupDAVQuery("DELETE",addr,null,header);
        String resp=sendNonKeepAliveRequest(query);
        logger.finest("We got: "+resp);
        return new GroupDAVObject(resp,GroupDAVObject.OBJECT_KILLED);
    }
    
    public GroupDAVObject getObject(String url) throws Exception {
    	// An absolute URL on this server becomes a path, while a plain path passes through
    	// unchanged.
    	url=url.replace(this.tok+host+":"+port,"");
        String[] header={ base64cache };
        byte[] send=buildGroupDAVQuery("GET",url,null,header);
        String resp=sendNonKeepAliveRequest(send);
        String firstLine=resp.split("\r\n")[0];
        // Only a status line containing "400" throws, so a 404 reply is returned as an object
        // holding the error body.
        if (firstLine.contains("400")) {
            throw new Exception("HTTP Exception encountered in getObject: "+firstLine); 
        }
        return new GroupDAVObject(resp,GroupDAVObject.OBJECT_GET);
    }
    
    /**
     * Prefixes "/groupdav/" unless subdir already contains "/groupdav". For example, "" gives
     * "/groupdav/", "Calendar/" gives "/groupdav/Calendar/", and "/groupdav/Calendar/" stays as it
     * is. Lines are LF-terminated, and Depth 1 asks for the collection plus its direct members.
     */
    public byte[] buildPROPFIND(String subdir) {
        String gdir=this.sdir+"/";
        if (subdir.indexOf(sdir)>-1) {
            gdir="";
        }
       String XMLSTRING=
               "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
               "<propfind xmlns=\"DAV:\">"+
               "<allprop/>"+
               "<prop>"+
               "<getetag/>"+
               "</prop>"+
               "</propfind>";
       String PROPFIND="PROPFIND "+gdir+subdir+" HTTP/1.1\n"+
               "Cache-control: no-cache\n"+
               "Pragma: no-cache\n"+
               "Accept-Language: en\n"+
               this.base64cache+"\n"+
               "Content-Length: "+XMLSTRING.getBytes().length+"\n"+
               "Host: "+host+":"+port+"\n"+ 
               "Connection: close\n"+
               "Depth: 1\n"+
               "Content-Type: text/xml;charset=utf-8\n"+
               "Accept: text/*\n"+ 
               "\n"+
               XMLSTRING;
       return PROPFIND.getBytes();
    }

    /**
     * Namespaces are turned on so that endElement receives a namespace URI and a local name, which
     * entityFinderHandler matches on. A DOCTYPE declaration makes the parse fail, so no DTD is
     * processed.
     */
    private void generateEntityList(String xmldata,entityFinderHandler efh) throws Exception {
        SAXParser sparser = new SAXParser();
        sparser.setFeature( "http://xml.org/sax/features/namespaces", true );
        sparser.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        sparser.setContentHandler(efh);
        sparser.parse( new InputSource( new StringReader( xmldata ) ) );
    }
    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {
        String SERVER="http://your.server.here:80";
        if (args.length > 0) {
            SERVER=args[0];
        }
        groupDAV client=new groupDAV(SERVER,"","");
        try {
            List calobjects=client.listObjects("/groupdav/Calendar/");
            Map etags=client.getEtags();
            for(int i=0;i<calobjects.size();i++) {
                String objectu=(String) calobjects.get(i);
                String etag=null;
                if (etags.get(objectu)!=null) {
                    etag=(String) etags.get(objectu);
                } else {
                    etag="not found";
                }
                
                GroupDAVObject gobj=client.getObject(objectu);
                System.err.println(gobj.getContent()+
                        "\n"+"|etag-server="+etag);
                System.err.println("|etag-object="+gobj.getEtag());
            }
            Random rd=new Random();
            int uid=rd.nextInt(32);
            String u=""+uid;
            String ev="BEGIN:VCALENDAR\n"+
                    "PRODID:-//BM GroupDAV Client//Test Creation Object/EN\n"+
                    "VERSION:2.0\n"+
                    "METHOD:REQUEST\n"+
                    "BEGIN:VEVENT\n"+
                    "SUMMARY:Test object\n"+
                    "LOCATION:In dev slash null\n"+
                    "DESCRIPTION:Please don't fail me! I'm innocent!\n"+
                    "DTSTART:20060408T100059Z\n"+
                    "DTEND:20060408T110059Z\n"+
                    "TRANSP:OPAQUE\n"+
                    "UID:"+u+"\n"+
                    "SEQUENCE:1\n"+
                    "ORGANIZER:MAILTO:organizer@host.example\n"+
                    "END:VEVENT\n"+
                    "END:VCALENDAR";
            GroupDAVObject posted=client.postObject("/groupdav/Calendar/",u,ev);
            System.err.println("|posted-location="+posted.getLocation());
            System.err.println("|posted-etag="+posted.getEtag());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Flattens a DAV multistatus reply into maps keyed by href. Each element gets a new index,
     * parents holds the indices of open elements, and text goes into the buffer of the innermost
     * one. The end of each DAV response element stores the obj_ values gathered from its children
     * under obj_href and then resets them. A repeated href overwrites its map entries but appears
     * twice in the list.
     */
    private class entityFinderHandler extends DefaultHandler {
        Integer element_index;
        Stack parents = null;
        Hashtable charBuffers = null;
        Hashtable element_names=null;
        Logger lg;
        String obj_href="";
        String obj_dtype="";
        String obj_gtype="";
        String obj_status="";
        String obj_etag="";
        Hashtable object_dtypes=null;
        Hashtable object_gtypes=null;
        Hashtable object_etags=null;
        Hashtable object_statuses=null;
        ArrayList object_list=null;
        
        public entityFinderHandler(Logger l) {
            lg=l;
        }
        
        public void startDocument() throws SAXException {
            charBuffers = new Hashtable();
            element_names = new Hashtable();
            // -1 is the bottom sentinel of the stack and has no character buffer.
            element_index = -1;
            parents = new Stack();
            parents.push(element_index);
            object_dtypes = new Hashtable();
            object_gtypes = new Hashtable();
            object_etags = new Hashtable();
            object_statuses = new Hashtable();
            object_list = new ArrayList();
        }

        public void endDocument() throws SAXException {
        }
        
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            
            // Indices keep rising across the whole document and are never reused, so each element
            // occurrence has its own buffer.
            element_index = element_index + 1;
            element_names.put(element_index, qName);
            parents.push(element_index);
            charBuffers.put(element_index, new StringBuffer());
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // SAX start and end events nest, so the pop yields the index of the element now
            // closing.
            Integer key = (Integer) parents.pop();
            StringBuffer charBuffer = (StringBuffer) charBuffers.get(key);
            // GroupDAV types are recognised by a namespace URI containing "groupdav.org", and the
            // local name such as "vcard-collection" is recorded.
            if (uri.contains("groupdav.org")) {
                if (localName.contains("vevent-collection") || localName.contains("vtodo-collection") || localName.contains("vcard-collection")) {
                    obj_gtype=localName;    
                }
            } else if (uri.contains("DAV:")) {
                // "collection" is tested before the text-bearing elements, so only resourcetype's
                // collection marker sets obj_dtype. Status, href and etag take their element's
                // buffered text, e.g. "HTTP/1.1 200 OK".
                if (localName.contains("collection")) {
                    obj_dtype=localName;
                } else if (localName.contains("status")) {
                    obj_status=charBuffer.toString();
                } else if (localName.contains("href")) {
                    obj_href=charBuffer.toString();
                } else if (localName.contains("getetag")) {
                    obj_etag=charBuffer.toString();
                }
            }
            if (uri.contains("DAV:") && localName.contains("response")) {
                object_list.add(obj_href);
                object_etags.put(obj_href,obj_etag);
                object_statuses.put(obj_href,obj_status);
                object_dtypes.put(obj_href,obj_dtype);
                object_gtypes.put(obj_href,obj_gtype);
            }
            // The reset runs for any element named like response, whatever its namespace, so
            // nothing leaks into the next entry.
            if (localName.contains("response")) {
                obj_href="";
                obj_dtype="";
                obj_gtype="";
                obj_status="";
                obj_etag="";
            }
        }
        
        public void characters(char[] ch, int start, int length) throws SAXException {
            String chars = new String(ch, start, length);
            // Whitespace-only chunks are dropped, while other chunks are appended untrimmed
            // because SAX may split one text node into several calls.
            if (chars.trim().length() > 0) {
                Integer parent = (Integer) parents.peek();
                StringBuffer charBuffer = (StringBuffer) charBuffers.get(parent);
                charBuffer.append(chars);
            }
        }
        
        public ArrayList getObjectList() {
            return object_list;
        }
        public Hashtable getObjectEtags() {
            return object_etags;
        }
        public Hashtable getObjectStatuses() {
            return object_statuses;
        }
        public Hashtable getObjectDtypes() {
            return object_dtypes;
        }
        public Hashtable getObjectGtypes() {
            return object_gtypes;
        }
        

    }
    
    private Socket createSocket() throws Exception {
        if (ssl) {
          return ssf.createSocket(host,port);
        } else {
            return new Socket(host,port);
        }
    }
    
    private String readChars() throws Exception {
        Thread.sleep(sock.getSoTimeout());
        String chars = sbuf.toString();
        sbuf=new StringBuffer();
        return chars;
    }
    
    /**
     * Scans LF-separated lines, including body lines, and returns the first whose name equals
     * Content-Length in any case. For example, "content-length: 840\r" yields 840. It returns -1
     * when no such line exists, and a non-numeric value throws NumberFormatException.
     */
    private int findContentLength(String data) {
        // Content-Length: 840 
        String[] headers=data.split("\n");
        for(int i=0;i<headers.length;i++) {
            String curHeader=headers[i];
            String[] line=curHeader.split(":");
            if (line[0].equalsIgnoreCase("Content-Length")) {
                return Integer.parseInt(line[1].trim());
            }
        }
        return -1;
    }
    
    /**
     * Returns only once the server closes the connection, which every request asks for with
     * Connection: close; closing bis also closes the socket. The kept bytes are decoded as UTF-8.
     */
    private String sendNonKeepAliveRequest(byte[] by) throws Exception {
       
       String dbugstring=new String(by);
       // Only the exact base64cache line is masked before logging.
       String loggableString=dbugstring.replace(base64cache,"Authorization: Basic [removed]");
       logger.finer("We sent:\r\n"+loggableString);
       long time=(new Date()).getTime();
       Socket st=createSocket();
       st.getOutputStream().write(by);
       st.getOutputStream().flush();
       InputStream sc=st.getInputStream();
       BufferedInputStream bis=new BufferedInputStream(sc);
       ByteArrayOutputStream sb=new ByteArrayOutputStream();
       int op=0;
       int fouls=0;
       // Reads in 300-byte chunks until read returns -1, which is when the server has closed the
       // connection.
       while(op!=-1) {
           byte[] buf=new byte[300];
           op=bis.read(buf);
           // b is always 0 to 255, so the test keeps tab, LF, CR and 0x20 to 0xFF, and counts
           // 0x00-0x08, 0x0B, 0x0C and 0x0E-0x1F as fouls.
           if (op!=0&&op!=-1) {
        	   for(int i=0;i<op;i++) {
        		   int b=buf[i]&0xFF;
        		   // keep only bytes that are valid in XML; those of multi-byte UTF-8 characters are
        		   // 0x80 and above
        		   if(b == 0x9 || b == 0xA || b == 0xD || (b >= 0x20 && b <= 0xD7FF) || (b >= 0xE000 && b <= 0xFFFD) || (b >= 0x10000 && b <= 0x10FFFF)) {
        			   sb.write(b);
        		   } else {
	        		   fouls++;
        		   }
        	   }
           }
       }
       if(fouls>0) {
    	   logger.fine(fouls+" invalid (XML-wise) characters detected in stream. Is the source/users clean?");
       }
       bis.close();
       long closetime=(new Date()).getTime();
       // Round trip in milliseconds from just before the socket opens until the stream closes.
       long rtt=closetime-time;
       logger.finer("We got:\r\n"+sb.toString(StandardCharsets.UTF_8)+
                    "\r\n....in "+rtt+"ms");
       return sb.toString(StandardCharsets.UTF_8);
    }
    
    public Map getEtags() {
        // Maps href to etag from the last listObjects parse. It is null before any parse.
        return dirFinderHandler.getObjectEtags();
    }
    
    /**
     * Lines are separated by LF. Content-Length, User-Agent, Connection and Host are added here, so
     * headers must not contain them. Content-Length counts contents in UTF-8, the same encoding
     * getBytes uses below and the Content-Type headers declare.
     */
    private byte[] buildGroupDAVQuery(String method,String addr,String contents,String[] headers) {
        // addr is used verbatim as the request target, so callers pass a server path.
        String query=method+" "+addr+" HTTP/1.1";
                
        for(int i=0;i<headers.length;i++) {
                query+="\n"+headers[i];
        }
        if (contents!=null) {
            // The length counts UTF-8 bytes, e.g. contents "é" gives Content-Length: 2.
            query+="\nContent-Length: "+contents.getBytes(StandardCharsets.UTF_8).length;
        } else {
            query+="\nContent-Length: 0";
        }
        query=query+"\nUser-Agent: "+USER_AGENT+
                "\nConnection: close"+
                "\nHost: "+host+":"+port+"\n\n";
        if (contents!=null) {
			query+=contents;
        } else {
        	query+="\n\n";
        }
        return query.getBytes(StandardCharsets.UTF_8);
    }
}
