// Stand-in for the ksoap2-android library's SoapSerializationEnvelope: writes the request, reads the result.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public boolean dotNet;
    private SoapObject bodyOut;
    private Object bodyIn; // result text, null, or the fault as an IOException

    public SoapSerializationEnvelope(int version) { super(version); }

    public void setOutputSoapObject(Object o) { bodyOut = (SoapObject) o; }

    /** The text of the response element's first child, or null; throws on a SOAP Fault. */
    public Object getResponse() throws IOException {
        // Gives the result as a String or null, unlike ksoap2, which gives a SoapPrimitive or
        // SoapObject; a fault comes back as a plain IOException holding only the faultstring, not
        // as a SoapFault.
        if (bodyIn instanceof IOException) throw (IOException) bodyIn;
        return bodyIn;
    }

    @Override
    public String requestXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:i=\"" + XSI
                + "\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>");
        String op = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        b.append('<').append(op).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(esc(bodyOut.namespace)).append("\">");
        for (PropertyInfo p : bodyOut.properties) {
            if (p.value == null) b.append('<').append(p.name).append(" i:nil=\"true\" />");
            else b.append('<').append(p.name).append('>').append(esc(String.valueOf(p.value))).append("</").append(p.name).append('>');
        }
        return b.append("</").append(op).append("></v:Body></v:Envelope>").toString();
    }

    @Override
    public boolean parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder db = f.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // throw, don't print
        Element body = null;
        for (Element e = first(db.parse(in).getDocumentElement()); e != null; e = next(e))
            if ("Body".equals(e.getLocalName())) body = e;
        if (body == null) throw new IOException("No SOAP Body in the answer");
        Element resp = first(body);
        bodyIn = null;
        if (resp != null && "Fault".equals(resp.getLocalName())) {
            String msg = "SOAP Fault";
            for (Element e = first(resp); e != null; e = next(e))
                if ("faultstring".equals(e.getLocalName())) msg = e.getTextContent();
            bodyIn = new IOException(msg);
            return true;
        }
        // Only the first child of the response element is read, so a result with nested parts
        // collapses to its text, where ksoap2 would build a SoapObject.
        Element r = resp == null ? null : first(resp);
        if (r != null && !"true".equals(r.getAttributeNS(XSI, "nil"))) bodyIn = r.getTextContent();
        return false;
    }

    private static Element first(Node n) { return elem(n.getFirstChild()); }

    private static Element next(Node n) { return elem(n.getNextSibling()); }

    private static Element elem(Node n) {
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
