// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;

public class Call {
    private static final String[] STATE_TEXT = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};

    final Account acc;
    final Endpoint ep;
    final int id;
    // dialog state, kept by SipStackAdapter
    Dialog dialog;
    Request invite;
    ServerTransaction serverTx;
    ClientTransaction clientTx;
    String callIdString = "", localUri = "", remoteUri = "", localTag;
    int role, state, lastStatusCode;
    String lastReason = "";
    boolean hold, video;
    final StringBuilder dtmf = new StringBuilder(); // digits not yet sent as INFO, the one in flight first
    long startMs = System.currentTimeMillis(), connectMs, endMs;

    public Call(Account acc) { this(acc, -1); }

    public Call(Account acc, int callId) {
        this.acc = acc;
        ep = acc.ep;
        id = callId >= 0 ? callId : ep.nextCallId();
        if (callId >= 0) ep.sip.attach(this);
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        video = prm.getOpt().getVideoCount() > 0;
        ep.sip.invite(this, dstUri);
    }

    public void answer(CallOpParam prm) throws Exception {
        // video only where the offer has it
        byte[] offer = invite == null ? null : invite.getRawContent();
        video = prm.getOpt().getVideoCount() > 0 && (offer == null || new String(offer).contains("m=video"));
        ep.sip.answer(this, prm.getStatusCode());
    }

    public void hangup(CallOpParam prm) {
        try {
            ep.sip.hangup(this, prm.getStatusCode());
        } catch (Exception e) {
            ep.log(1, "hangup: " + e);
        }
    }

    public void setHold(CallOpParam prm) throws Exception { ep.sip.reinvite(this, true); }

    public void dialDtmf(String digits) throws Exception { ep.sip.info(this, digits); }

    public CallInfo getInfo() {
        CallInfo i = new CallInfo();
        i.id = id;
        i.callIdString = callIdString;
        i.role = role;
        i.state = state;
        i.stateText = STATE_TEXT[state];
        i.lastStatusCode = lastStatusCode;
        i.lastReason = lastReason;
        i.localUri = localUri;
        i.remoteUri = remoteUri;
        long end = endMs > 0 ? endMs : System.currentTimeMillis();
        i.totalDuration.setSec((int) ((end - startMs) / 1000));
        i.connectDuration.setSec(connectMs > 0 ? (int) ((end - connectMs) / 1000) : 0);
        return i;
    }

    public void onCallState(OnCallStateParam prm) { }

    public void onCallMediaState(OnCallMediaStateParam prm) { }

    public void delete() { }
}
