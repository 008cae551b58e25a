// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port = 5060;
    public long getPort() { return port; }
    public void setPort(long v) { port = v; }
    private String boundAddress;
    public String getBoundAddress() { return boundAddress; }
    public void setBoundAddress(String v) { boundAddress = v; }
    private pj_qos_params qosParams = new pj_qos_params();
    public pj_qos_params getQosParams() { return qosParams; }
    public void setQosParams(pj_qos_params v) { qosParams = v; }
}
