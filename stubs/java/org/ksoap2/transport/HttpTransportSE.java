// Stand-in for the ksoap2-android library's HttpTransportSE: POSTs a SOAP 1.1 request over HttpURLConnection.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) { this.url = url; }

    /** System property soap.server (e.g. http://127.0.0.1:41234) replaces the URL's scheme, host and port. */
    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        // The soap.server redirect belongs to this stub alone; ksoap2's transport posts to the URL
        // it was given.
        String server = System.getProperty("soap.server"), target = url;
        if (server != null && !server.isEmpty()) target = server.replaceAll("/+$", "") + new URL(url).getFile();
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            byte[] req = envelope.requestXml().getBytes("UTF-8");
            c.setFixedLengthStreamingMode(req.length);
            OutputStream out = c.getOutputStream();
            out.write(req);
            out.close();
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                in.close();
            }
            boolean fault = false;
            try {
                fault = envelope.parse(new ByteArrayInputStream(buf.toByteArray()));
            } catch (Exception e) {
                if (code == 200) throw e;
            }
            if (code != 200 && !fault) throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " from " + target);
        } finally {
            c.disconnect();
        }
    }
}
