// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class IpChangeParam {
    private boolean restartListener = true;
    public boolean getRestartListener() { return restartListener; }
    public void setRestartListener(boolean v) { restartListener = v; }
    private long restartLisDelay;
    public long getRestartLisDelay() { return restartLisDelay; }
    public void setRestartLisDelay(long v) { restartLisDelay = v; }
}
