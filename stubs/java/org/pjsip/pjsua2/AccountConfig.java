// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    public String getIdUri() { return idUri; }
    public void setIdUri(String v) { idUri = v; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
}
