// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class pj_qos_params {
    private short flags;
    public short getFlags() { return flags; }
    public void setFlags(short v) { flags = v; }
    private short dscp_val;
    public short getDscp_val() { return dscp_val; }
    public void setDscp_val(short v) { dscp_val = v; }
}
