// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private int code;
    public int getCode() { return code; }
    public void setCode(int v) { code = v; }
    private String reason;
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
    private long expiration;
    public long getExpiration() { return expiration; }
    public void setExpiration(long v) { expiration = v; }
}
