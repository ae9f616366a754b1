// Stand-in for the ksoap2-android library's SoapEnvelope: only what the app uses.
package org.ksoap2;

import java.io.InputStream;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public final int version;

    protected SoapEnvelope(int version) { this.version = version; }

    /** The request as a SOAP 1.1 XML document. */
    public abstract String requestXml();

    /** Reads an answer; returns true when it is a SOAP Fault. */
    public abstract boolean parse(InputStream in) throws Exception;
}
