// Stand-in for the station's BBridge and NativeAppConnector SOAP services (plus the files they point at).
package com.zenmetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class BBridgeServer {
    private static final String NS = "http://tempuri.org/";
    private static final File FILES = new File("stubs/data/files");
    private static final String AUTH_ERR = "{\"err\":\"Invalid call or access key\",\"errcode\":\"401\"}";
    private final JSONObject station;
    private final HttpServer http;
    private final List<Map<String, String>> reports = new ArrayList<>();

    private BBridgeServer(JSONObject station) throws IOException {
        this.station = station;
        // Listens only on the loopback address, at a free port picked by the system, rather than
        // at the station's own service address; baseUrl reports it, and that value can be set as
        // the soap.server property so HttpTransportSE sends its requests here.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BBridgeServer start(JSONObject station) throws IOException { return new BBridgeServer(station); }

    public static BBridgeServer start(File stationJson) throws IOException { return start(load(stationJson)); }

    public static JSONObject load(File stationJson) throws IOException {
        try (InputStream in = new FileInputStream(stationJson)) {
            return new JSONObject(new String(read(in), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Bad station data " + stationJson + ": " + e.getMessage(), e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public List<Map<String, String>> reports() {
        synchronized (reports) { return new ArrayList<>(reports); }
    }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            if (path.startsWith("/files/") && ("GET".equals(method) || "HEAD".equals(method))) {
                String name = path.substring(7);
                File f = new File(FILES, name);
                if (!name.matches("[\\w-][\\w.-]*") || !f.isFile()) { send(x, 404, "text/plain", "Not found"); return; }
                String ext = name.substring(name.lastIndexOf('.') + 1);
                String type = "png".equals(ext) ? "image/png" : "mp3".equals(ext) ? "audio/mpeg"
                        : "json".equals(ext) ? "application/json" : "application/octet-stream";
                try (InputStream in = new FileInputStream(f)) { send(x, 200, type, read(in)); }
            } else if ("/BBridge.asmx".equals(path) || "/NativeAppConnector.asmx".equals(path)) {
                if (!"POST".equals(method)) { send(x, 405, "text/plain", "POST only"); return; }
                soap(x);
            } else {
                send(x, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    private void soap(HttpExchange x) throws IOException {
        String op = null, result;
        Map<String, String> p = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler()); // throw, don't print
            Element body = null;
            for (Element e = first(db.parse(x.getRequestBody()).getDocumentElement()); e != null; e = next(e))
                if ("Body".equals(e.getLocalName())) body = e;
            Element req = body == null ? null : first(body);
            if (req != null && NS.equals(req.getNamespaceURI())) {
                op = req.getLocalName();
                for (Element e = first(req); e != null; e = next(e)) p.put(e.getLocalName(), e.getTextContent());
            }
            result = op == null ? null : answer(op, p, x);
        } catch (Exception e) {
            envelope(x, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></soap:Fault>");
            return;
        }
        if (result == null) {
            envelope(x, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation: "
                    + esc(String.valueOf(op)) + "</faultstring></soap:Fault>");
        } else {
            envelope(x, 200, "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>"
                    + esc(result.replace("{server}", baseUrl())) + "</" + op + "Result></" + op + "Response>");
        }
    }

    /** The result text of an operation, or null when the operation is unknown. */
    private String answer(String op, Map<String, String> p, HttpExchange x) throws JSONException {
        String call = p.containsKey("call") ? p.get("call") : p.get("station");
        String key = p.containsKey("accesskey") ? p.get("accesskey") : p.get("key");
        boolean ok = station.optString("call").equals(call) && station.optString("accesskey").equals(key);
        switch (op) {
            case "GetUpdatedJSON":
                return station.optString("appid").equals(p.get("appid")) && station.optString("appkey").equals(p.get("key"))
                        ? station.getJSONObject("settings").toString() : "{\"err\":\"Invalid appid or key\",\"errcode\":\"401\"}";
            case "CheckGeolocationRules":
                return ok ? station.getJSONObject("geolocation").toString() : AUTH_ERR;
            case "CheckEncoderStatus":
                return station.optString("call").equals(call) ? station.getString("encoder") : AUTH_ERR;
            case "GetListenerIP":
                return x.getRemoteAddress().getAddress().getHostAddress();
            case "GetAppGateways":
                return ok ? station.getJSONArray("gateways").toString() : "[]";
            case "GetAppBanners":
                return ok ? station.getJSONArray("banners").toString() : "[]";
            case "GetPlaylistCV": {
                if (!ok) return "[]";
                JSONArray songs = station.getJSONArray("songs"), out = new JSONArray();
                int n;
                try { n = Integer.parseInt(p.get("songlistcount").trim()); } catch (Exception e) { n = songs.length(); }
                for (int i = Math.max(0, songs.length() - n); i < songs.length(); i++) out.put(songs.getJSONObject(i));
                return out.toString();
            }
            case "GetLastAT": {
                JSONArray songs = station.getJSONArray("songs");
                if (!ok) return AUTH_ERR;
                if (songs.length() == 0) return "{\"err\":\"No songs played\",\"errcode\":\"404\"}";
                JSONObject s = songs.getJSONObject(songs.length() - 1);
                return new JSONObject().put("Artist", s.optString("artist")).put("Title", s.optString("title"))
                        .put("coverlarge", s.optString("coverlarge")).put("amazonapp", s.optString("amazonapp")).toString();
            }
            case "AdReporting":
                if (!ok) return AUTH_ERR;
                synchronized (reports) {
                    reports.add(p);
                    return String.valueOf(reports.size());
                }
            default:
                return null;
        }
    }

    private static void envelope(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>");
    }

    private static void send(HttpExchange x, int status, String type, String text) throws IOException {
        send(x, status, type, text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(status, head ? -1 : data.length == 0 ? -1 : data.length);
        if (!head) try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static Element first(Node n) { return elem(n.getFirstChild()); }

    private static Element next(Node n) { return elem(n.getNextSibling()); }

    private static Element elem(Node n) {
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
