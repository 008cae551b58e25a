// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String v) { userAgent = v; }
    private StringVector stunServer = new StringVector();
    public StringVector getStunServer() { return stunServer; }
    public void setStunServer(StringVector v) { stunServer = v; }
}
