// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class CallInfo {
    int id;
    String callIdString = "";
    int role;
    int state;
    String stateText = "";
    int lastStatusCode;
    String lastReason = "";
    String localUri = "";
    String remoteUri = "";
    TimeVal connectDuration = new TimeVal();
    TimeVal totalDuration = new TimeVal();

    public int getId() { return id; }
    public String getCallIdString() { return callIdString; }
    public int getRole() { return role; }
    public int getState() { return state; }
    public String getStateText() { return stateText; }
    public int getLastStatusCode() { return lastStatusCode; }
    public String getLastReason() { return lastReason; }
    public String getLocalUri() { return localUri; }
    public String getRemoteUri() { return remoteUri; }
    public TimeVal getConnectDuration() { return connectDuration; }
    public TimeVal getTotalDuration() { return totalDuration; }
}
