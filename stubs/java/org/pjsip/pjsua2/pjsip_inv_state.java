// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public final class pjsip_inv_state {
    public static final int PJSIP_INV_STATE_NULL = 0;
    public static final int PJSIP_INV_STATE_CALLING = 1;
    public static final int PJSIP_INV_STATE_INCOMING = 2;
    public static final int PJSIP_INV_STATE_EARLY = 3;
    public static final int PJSIP_INV_STATE_CONNECTING = 4;
    public static final int PJSIP_INV_STATE_CONFIRMED = 5;
    public static final int PJSIP_INV_STATE_DISCONNECTED = 6;
}
