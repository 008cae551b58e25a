// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class Account {
    AccountConfig cfg;
    Endpoint ep;
    String regCallId;
    long regCseq = 0;
    volatile boolean regActive = false;

    public Account() { }

    public void create(AccountConfig cfg) throws Exception { create(cfg, false); }

    public void create(AccountConfig cfg, boolean makeDefault) throws Exception {
        this.cfg = cfg;
        ep = Endpoint.instance();
        if (ep.sip == null) ep.sip = new SipStackAdapter(ep, registrarHost(), registrarPort());
        if (makeDefault) ep.accounts.add(0, this); else ep.accounts.add(this);
        if (hasRegistrar()) setRegistration(true);
    }

    boolean hasRegistrar() { return !cfg.getRegConfig().getRegistrarUri().isEmpty(); }

    private String registrarHost() {
        String r = cfg.getRegConfig().getRegistrarUri().replaceFirst("^sips?:", "");
        return r.isEmpty() ? "127.0.0.1" : r.split("[:;]")[0];
    }

    private int registrarPort() {
        String[] r = cfg.getRegConfig().getRegistrarUri().replaceFirst("^sips?:", "").split(";")[0].split(":");
        return r.length > 1 ? Integer.parseInt(r[1]) : 5060;
    }

    public void setRegistration(boolean renew) throws Exception {
        ep.sip.register(this, renew ? cfg.getRegConfig().getTimeoutSec() : 0);
    }

    public boolean isValid() { return ep != null && ep.accounts.contains(this); }

    public void shutdown() {
        if (ep == null) return;
        try {
            // an IP change under way on the worker ends first, so that nothing is bound after libDestroy
            ep.worker.submit(() -> { }).get();
            if (regActive && ep.sip != null) {
                setRegistration(false);
                // as pjsua2 does on shutdown, wait a little for the unregistration to complete
                for (int i = 0; i < 40 && regActive; i++) Thread.sleep(50);
            }
        } catch (Exception e) {
            ep.log(2, "unregister: " + e);
        }
        ep.accounts.remove(this);
    }

    public void onRegState(OnRegStateParam prm) { }

    public void onIncomingCall(OnIncomingCallParam prm) { }
}
