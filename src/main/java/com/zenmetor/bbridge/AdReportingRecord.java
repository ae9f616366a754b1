package com.zenmetor.bbridge;

/**
 * One ad report for AdReporting: who reports (call, accesskey), which ad (adid, vid, rtype) and
 * what happened (click 0 for an impression, 1 for a click).
 */
public class AdReportingRecord {
    public boolean reportingenabled;
    public String call;
    public String accesskey;
    public int adid;
    public int vid;
    public String success;
    /**
     * The station gateway report in GatewayActivityTest carries rtype 2 and vid 0.
     */
    public int rtype;
    public int click;
    public boolean requestonly;
    public String errmsg;
    public boolean debug;
}
