// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class CodecInfo {
    private String codecId;
    public String getCodecId() { return codecId; }
    public void setCodecId(String v) { codecId = v; }
    private short priority;
    public short getPriority() { return priority; }
    public void setPriority(short v) { priority = v; }
    private String desc;
    public String getDesc() { return desc; }
    public void setDesc(String v) { desc = v; }
}
