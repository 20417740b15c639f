/*
 * STAND-IN for a GroupDAV server, which cannot be had on these machines. It is not the real
 * thing: a small working server for the GroupDAV client in groupdav, on 127.0.0.1 only.
 *
 *   java stubs/groupdav/GroupDAVStub.java PORT SEED_FOLDER
 *
 * Collections and objects live in memory, loaded at start from SEED_FOLDER (folders are
 * collections, files are objects), so a run never changes the seed. It serves PROPFIND (Depth 1),
 * GET, PUT (If-None-Match: * creates, If-Match replaces) and DELETE (If-Match). Authorization is
 * accepted without a check. Every response carries Content-Length. As an HTTP/1.1 server does, it
 * keeps the connection open for the next request (for KEEP_ALIVE_MILLIS at most) unless the
 * request says Connection: close; then the response says so too and the connection is closed.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class GroupDAVStub {

    /** GroupDAV type of a collection, by its name. */
    private static final Map<String, String> GROUPDAV_TYPES = Map.of(
            "Calendar", "vevent-collection", "Tasks", "vtodo-collection", "Contacts", "vcard-collection");

    /** Paths of the collections, each ending in "/". */
    private final TreeSet<String> collections = new TreeSet<>();
    /** Objects by path: content, content type and etag. */
    private final TreeMap<String, String> contents = new TreeMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, String> etags = new HashMap<>();
    private int version = 0;

    private static final int KEEP_ALIVE_MILLIS = 15000;

    public static void main(String[] args) throws IOException {
        GroupDAVStub server = new GroupDAVStub();
        server.load(new File(args[1]), "/");
        try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
                                                      InetAddress.getLoopbackAddress())) {
            System.out.println("GroupDAV stand-in on http://127.0.0.1:" + listener.getLocalPort() + "/");
            while (true) {
                try (Socket socket = listener.accept()) {
                    server.serve(socket);
                } catch (IOException ex) {
                    System.out.println("connection failed: " + ex);
                }
            }
        }
    }

    private void load(File folder, String path) throws IOException {
        collections.add(path);
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                load(file, path + file.getName() + "/");
            } else {
                String name = path + file.getName();
                store(name, Files.readString(file.toPath()), name.endsWith(".vcf") ? "text/x-vcard" : "text/calendar");
            }
        }
    }

    private void store(String path, String content, String type) {
        contents.put(path, content);
        types.put(path, type);
        etags.put(path, "\"" + (++version) + "\"");
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        socket.setSoTimeout(KEEP_ALIVE_MILLIS);
        boolean close = false;
        while (!close) {
            String request = readLine(in);
            // blank lines before a request are passed over
            while (request != null && request.isEmpty()) {
                request = readLine(in);
            }
            if (request == null) {
                return;
            }
            close = serve(socket, request.split(" "));
        }

        // Tell the client we are done, then take what it still sends (it may add blank lines after
        // the body) until it closes, so that closing here does not reset the connection.
        socket.shutdownOutput();
        socket.setSoTimeout(2000);
        try {
            while (in.read() != -1) {
            }
        } catch (IOException ignored) {
        }
    }

    /** Answers one request; true when the client asked to close the connection. */
    private boolean serve(Socket socket, String[] requestLine) throws IOException {
        InputStream in = socket.getInputStream();
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = requestLine[0];
        String path = requestLine.length > 1 ? requestLine[1].replaceAll("/{2,}", "/") : "/";
        if (collections.contains(path + "/")) {
            path = path + "/";
        }

        Response response;
        switch (method) {
            case "PROPFIND": response = propfind(path); break;
            case "GET":      response = get(path); break;
            case "PUT":      response = put(path, headers, new String(body, StandardCharsets.UTF_8)); break;
            case "DELETE":   response = delete(path, headers); break;
            default:         response = new Response(405, "Method Not Allowed");
        }
        boolean close = "close".equalsIgnoreCase(headers.get("connection"));
        System.out.println(method + " " + path + " -> " + response.status);
        response.write(socket.getOutputStream(), close);
        return close;
    }

    /**
     * Reads a line ending in LF or CRLF, without its end; null when the client closed the
     * connection or stayed silent for KEEP_ALIVE_MILLIS before it.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        try {
            b = in.read();
        } catch (SocketTimeoutException idle) {
            return null;
        }
        if (b == -1) {
            return null;
        }
        for (; b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private Response propfind(String path) {
        if (!collections.contains(path) && !contents.containsKey(path)) {
            return new Response(404, "Not Found");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:multistatus xmlns:D=\"DAV:\" xmlns:G=\"http://groupdav.org/\">");
        appendResponse(xml, path);
        if (collections.contains(path)) {
            for (String member : collections.tailSet(path, false)) {
                if (isDirectMember(path, member)) {
                    appendResponse(xml, member);
                }
            }
            for (String member : contents.tailMap(path).keySet()) {
                if (isDirectMember(path, member)) {
                    appendResponse(xml, member);
                }
            }
        }
        xml.append("</D:multistatus>");
        Response response = new Response(207, "Multi-Status");
        response.body = xml.toString();
        response.headers.put("Content-Type", "text/xml; charset=utf-8");
        return response;
    }

    private static boolean isDirectMember(String collection, String member) {
        if (!member.startsWith(collection)) {
            return false;
        }
        String rest = member.substring(collection.length());
        int slash = rest.indexOf('/');
        return slash == -1 || slash == rest.length() - 1;
    }

    private void appendResponse(StringBuilder xml, String path) {
        xml.append("<D:response><D:href>").append(path).append("</D:href><D:propstat><D:prop>");
        if (collections.contains(path)) {
            xml.append("<D:resourcetype><D:collection/>");
            String name = path.substring(0, path.length() - 1);
            String type = GROUPDAV_TYPES.get(name.substring(name.lastIndexOf('/') + 1));
            if (type != null) {
                xml.append("<G:").append(type).append("/>");
            }
            xml.append("</D:resourcetype>");
        } else {
            xml.append("<D:getetag>").append(etags.get(path)).append("</D:getetag><D:resourcetype/>");
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private Response get(String path) {
        if (!contents.containsKey(path)) {
            return new Response(404, "Not Found");
        }
        Response response = new Response(200, "OK");
        response.body = contents.get(path);
        response.headers.put("Content-Type", types.get(path) + "; charset=utf-8");
        response.headers.put("ETag", etags.get(path));
        return response;
    }

    private Response put(String path, Map<String, String> headers, String body) {
        if (collections.contains(path)) {
            return new Response(405, "Method Not Allowed");
        }
        String collection = path.substring(0, path.lastIndexOf('/') + 1);
        if (!collections.contains(collection)) {
            return new Response(409, "Conflict");
        }
        String type = headers.getOrDefault("content-type", "text/calendar").split(";")[0].trim();
        Response response;
        if ("*".equals(headers.get("if-none-match"))) {
            // a new object, under a name of its own
            path = collection + "object-" + (version + 1) + (type.equals("text/x-vcard") ? ".vcf" : ".ics");
            response = new Response(201, "Created");
            response.headers.put("Location", "http://" + headers.get("host") + path);
        } else if (headers.containsKey("if-match") && !headers.get("if-match").equals(etags.get(path))) {
            return new Response(412, "Precondition Failed");
        } else {
            response = contents.containsKey(path) ? new Response(204, "No Content") : new Response(201, "Created");
        }
        store(path, body, type);
        response.headers.put("ETag", etags.get(path));
        return response;
    }

    private Response delete(String path, Map<String, String> headers) {
        if (!contents.containsKey(path)) {
            return new Response(404, "Not Found");
        }
        if (headers.containsKey("if-match") && !headers.get("if-match").equals(etags.get(path))) {
            return new Response(412, "Precondition Failed");
        }
        contents.remove(path);
        types.remove(path);
        etags.remove(path);
        return new Response(204, "No Content");
    }

    private static class Response {
        final int status;
        final String reason;
        final Map<String, String> headers = new TreeMap<>();
        String body = "";

        Response(int status, String reason) {
            this.status = status;
            this.reason = reason;
            if (status >= 400) {
                body = reason;
            }
        }

        void write(OutputStream out, boolean close) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(bytes.length).append("\r\n");
            head.append(close ? "Connection: close\r\n\r\n" : "\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        }
    }
}
