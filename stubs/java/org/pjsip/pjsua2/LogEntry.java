// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class LogEntry {
    private int level;
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    private String msg;
    public String getMsg() { return msg; }
    public void setMsg(String v) { msg = v; }
}
