// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private int callId;
    public int getCallId() { return callId; }
    public void setCallId(int v) { callId = v; }
    private SipRxData rdata;
    public SipRxData getRdata() { return rdata; }
    public void setRdata(SipRxData v) { rdata = v; }
}
