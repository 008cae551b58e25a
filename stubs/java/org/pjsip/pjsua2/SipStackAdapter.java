// Stand-in for pjsip's SIP core under the pjsua2 API: the signalling is handed on to JAIN-SIP
// (REGISTER with digest auth, INVITE/ACK/BYE/CANCEL, 180/200/486 answers, DTMF as SIP INFO, hold
// by re-INVITE). The SDP names the enabled codecs; no RTP is sent (media devices are not rebuilt).
package org.pjsip.pjsua2;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

final class SipStackAdapter implements SipListener {
    private static final AtomicInteger stacks = new AtomicInteger();

    private final Endpoint ep;
    private final String routeHost;
    private final int routePort;
    private final Map<String, Call> callsBySipId = new ConcurrentHashMap<>();
    private final Map<Integer, ServerTransaction> incoming = new ConcurrentHashMap<>();
    private SipStack stack;
    private SipProvider provider;
    private HeaderFactory hf;
    private AddressFactory af;
    private MessageFactory mf;
    private AuthenticationHelper auth;
    private String host;
    private int port;

    SipStackAdapter(Endpoint ep, String routeHost, int routePort) throws Exception {
        this.ep = ep;
        this.routeHost = routeHost;
        this.routePort = routePort;
        start(0);
    }

    // Binds on the transport's address, or on the one that routes to the registrar (as pjsip
    // picks its public address); port 0 takes a free one, unless the transport restarts on its own.
    private void start(int keepPort) throws Exception {
        String bound = ep.transport.getBoundAddress();
        if (bound == null || bound.isEmpty()) {
            try (DatagramSocket s = new DatagramSocket()) {
                s.connect(new InetSocketAddress(routeHost, routePort));
                bound = s.getLocalAddress().getHostAddress();
            }
        }
        host = bound;
        port = keepPort > 0 ? keepPort : (int) ep.transport.getPort();
        if (port == 0) try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(host))) {
            port = s.getLocalPort();
        }
        // the RI's classes directly, not through SipFactory: that loads them with javax.sip's own
        // class loader, which need not be the one that loads this code (Robolectric's is not)
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "pjsua2-" + stacks.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = new SipStackImpl(p);
        hf = new HeaderFactoryImpl();
        af = new AddressFactoryImpl();
        mf = new MessageFactoryImpl();
        ListeningPoint lp = stack.createListeningPoint(host, port, ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        auth = ((SipStackExt) stack).getAuthenticationHelper((tx, realm) -> credentials(tx), hf);
        ep.log(4, "SIP UDP transport started at " + host + ":" + port);
    }

    // as pjsip restarts its listener: on the same port, so that the registered contact stays
    void restart() throws Exception {
        int was = port;
        stop();
        start(was);
    }

    // the listening point is released first, so that its port is free when stop returns
    void stop() {
        if (stack == null) return;
        try {
            ListeningPoint lp = provider.getListeningPoint(ListeningPoint.UDP);
            provider.removeSipListener(this);
            stack.deleteSipProvider(provider);
            stack.deleteListeningPoint(lp);
        } catch (Exception e) {
            ep.log(2, "SIP transport: " + e);
        }
        stack.stop();
        stack = null;
    }

    List<Call> calls() { return new ArrayList<>(callsBySipId.values()); }

    private UserCredentials credentials(ClientTransaction tx) {
        Object data = tx.getApplicationData();
        Account a = data instanceof Call ? ((Call) data).acc : (Account) data;
        // Only the first credential is used, whatever its realm, and an account without any
        // answers with an empty user and password; pjsip instead picks the credential whose realm
        // matches the challenge, or one whose realm is *.
        AuthCredInfo c = a.cfg.getSipConfig().getAuthCreds().isEmpty() ? new AuthCredInfo("digest", "*", "", 0, "")
                : a.cfg.getSipConfig().getAuthCreds().get(0);
        return new UserCredentials() {
            public String getUserName() { return c.username; }
            public String getPassword() { return c.data; }
            public String getSipDomain() { return routeHost; }
        };
    }

    // -- requests out

    private Request request(String method, Account a, javax.sip.address.URI target, Address to, String callId, long cseq) throws Exception {
        Address from = af.createAddress(a.cfg.getIdUri().isEmpty() ? "sip:" + host : a.cfg.getIdUri());
        List<ViaHeader> via = Collections.singletonList(hf.createViaHeader(host, port, ListeningPoint.UDP, null));
        Request r = mf.createRequest(target, method, hf.createCallIdHeader(callId), hf.createCSeqHeader(cseq, method),
                hf.createFromHeader(from, Long.toHexString(System.nanoTime())), hf.createToHeader(to, null), via,
                hf.createMaxForwardsHeader(70));
        r.addHeader(contact(a));
        r.addHeader(hf.createUserAgentHeader(Collections.singletonList(ep.userAgent)));
        if (a.hasRegistrar() && !method.equals(Request.REGISTER)) {
            String proxy = a.cfg.getRegConfig().getRegistrarUri();
            // pjsip routes only through the proxies configured for the account; here any account
            // with a registrar sends every request but REGISTER through a loose Route to the
            // registrar URI.
            r.addHeader(hf.createRouteHeader(af.createAddress(proxy + ";lr")));
        }
        return r;
    }

    private ContactHeader contact(Account a) throws Exception {
        String user = ((SipURI) af.createURI(a.cfg.getIdUri().isEmpty() ? "sip:" + host : a.cfg.getIdUri())).getUser();
        SipURI uri = af.createSipURI(user, host);
        uri.setPort(port);
        return hf.createContactHeader(af.createAddress(uri));
    }

    void register(Account a, long expires) throws Exception {
        if (a.regCallId == null) a.regCallId = provider.getNewCallId().getCallId();
        Request r = request(Request.REGISTER, a, af.createURI(a.cfg.getRegConfig().getRegistrarUri()),
                af.createAddress(a.cfg.getIdUri()), a.regCallId, ++a.regCseq);
        r.addHeader(hf.createExpiresHeader((int) expires));
        send(r, a);
    }

    private void send(Request r, Object appData) throws Exception {
        ClientTransaction tx = provider.getNewClientTransaction(r);
        tx.setApplicationData(appData);
        if (appData instanceof Call && r.getMethod().equals(Request.INVITE) && ((Call) appData).dialog == null) {
            ((Call) appData).clientTx = tx;
            ((Call) appData).dialog = tx.getDialog();
        }
        ep.log(5, "TX " + r.getMethod() + " " + r.getRequestURI());
        if (tx.getDialog() != null && tx.getDialog().getState() != null) tx.getDialog().sendRequest(tx);
        else tx.sendRequest();
    }

    void invite(Call c, String uri) throws Exception {
        Address to = af.createAddress(uri);
        Request r = request(Request.INVITE, c.acc, to.getURI(), to, provider.getNewCallId().getCallId(), 1);
        r.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
        c.role = 0;
        c.callIdString = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        c.localUri = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().toString();
        c.remoteUri = to.toString();
        callsBySipId.put(c.callIdString, c);
        send(r, c);
        setState(c, pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0, "");
    }

    void attach(Call c) {
        ServerTransaction st = incoming.remove(c.id);
        if (st == null) throw new IllegalArgumentException("no incoming call " + c.id);
        Request r = st.getRequest();
        c.serverTx = st;
        c.invite = r;
        c.dialog = st.getDialog();
        c.role = 1;
        c.localTag = Long.toHexString(System.nanoTime());
        c.callIdString = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        c.localUri = ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().toString();
        c.remoteUri = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().toString();
        c.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        callsBySipId.put(c.callIdString, c);
    }

    void answer(Call c, int code) throws Exception {
        if (c.serverTx == null || c.state >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) return;
        Response r = mf.createResponse(code, c.invite);
        ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(c.localTag);
        if (code < 300) r.addHeader(contact(c.acc));
        if (code >= 200 && code < 300) r.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
        // the state first: the ACK may come in before sendResponse returns
        int state = code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                : code < 300 ? pjsip_inv_state.PJSIP_INV_STATE_CONNECTING : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        if (state != c.state) setState(c, state, code, r.getReasonPhrase());
        c.serverTx.sendResponse(r);
        ep.log(5, "TX " + code + " " + r.getReasonPhrase());
    }

    void hangup(Call c, int code) throws Exception {
        if (c.state >= pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) return;
        if (c.role == 1 && c.state < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            answer(c, code >= 300 ? code : Response.DECLINE);
            return;
        }
        if (c.role == 0 && c.state < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            try {
                provider.getNewClientTransaction(c.clientTx.createCancel()).sendRequest();
                return; // the INVITE then ends with 487
            } catch (Exception e) {
                ep.log(2, "CANCEL: " + e.getMessage());
                setState(c, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Response.REQUEST_TERMINATED, "Request Terminated");
                return;
            }
        }
        Request bye = c.dialog.createRequest(Request.BYE);
        send(bye, c);
        setState(c, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Response.OK, "Normal call clearing");
    }

    void reinvite(Call c, boolean hold) throws Exception {
        if (c.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) throw new Exception("call is not confirmed");
        c.hold = hold;
        Request r = c.dialog.createRequest(Request.INVITE);
        r.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
        send(r, c);
    }

    // One INFO at a time, so that the digits arrive in order: the next goes when the one before
    // has its final response.
    void info(Call c, String digits) throws Exception {
        if (c.dialog == null) throw new Exception("no dialog");
        synchronized (c.dtmf) {
            boolean idle = c.dtmf.length() == 0;
            c.dtmf.append(digits);
            if (idle) sendInfo(c);
        }
    }

    // a digit that can't be sent drops the rest, so that the next dialDtmf starts afresh
    private void sendInfo(Call c) throws Exception {
        try {
            Request r = c.dialog.createRequest(Request.INFO);
            // pjsua2's dialDtmf sends digits in the RTP stream as RFC 2833 events by default; this
            // stub sends each digit as its own INFO request with a fixed Duration of 160.
            r.setContent("Signal=" + c.dtmf.charAt(0) + "\r\nDuration=160\r\n", hf.createContentTypeHeader("application", "dtmf-relay"));
            send(r, c);
        } catch (Exception e) {
            c.dtmf.setLength(0);
            throw e;
        }
    }

    private void infoDone(Call c) throws Exception {
        synchronized (c.dtmf) {
            c.dtmf.deleteCharAt(0);
            if (c.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) c.dtmf.setLength(0);
            if (c.dtmf.length() > 0) sendInfo(c);
        }
    }

    private String sdp(Call c) {
        StringBuilder s = new StringBuilder("v=0\r\no=- " + c.startMs + " " + System.currentTimeMillis() + " IN IP4 " + host
                + "\r\ns=pjsua2\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n");
        // No socket is bound for media: the ports written into the SDP, 4000 + 4 × call id for
        // audio (call 2 gets 4008) and two higher for video, are only advertised, whereas pjsip
        // binds the RTP ports it offers.
        media(s, "audio", 4000 + 4 * c.id, ep.audioCodecs, 8000, c);
        if (c.video) media(s, "video", 4002 + 4 * c.id, ep.videoCodecs, 90000, c);
        return s.toString();
    }

    private void media(StringBuilder s, String type, int rtpPort, CodecInfoVector2 codecs, int defRate, Call c) {
        StringBuilder pts = new StringBuilder(), maps = new StringBuilder();
        for (CodecInfo ci : codecs) {
            if (ci.getPriority() == 0) continue;
            String[] id = ci.getCodecId().split("/");
            // The payload type is read from desc, which the Endpoint stub fills with it and pjsua2
            // fills with a text description; the clock rate is the id's second part only for
            // three-part ids, so PCMU/8000/1 gives 8000 and H264/97 the default 90000.
            pts.append(' ').append(ci.getDesc());
            maps.append("a=rtpmap:").append(ci.getDesc()).append(' ').append(id[0]).append('/')
                    .append(id.length > 2 ? id[1] : String.valueOf(defRate)).append("\r\n");
        }
        if (type.equals("audio")) {
            pts.append(" 101");
            maps.append("a=rtpmap:101 telephone-event/8000\r\n");
        }
        s.append("m=").append(type).append(' ').append(rtpPort).append(" RTP/AVP").append(pts).append("\r\n").append(maps)
                .append(c.hold ? "a=sendonly\r\n" : "a=sendrecv\r\n");
    }

    // -- events in (JAIN-SIP threads); the application hears of them on the worker

    private void setState(Call c, int state, int code, String reason) {
        c.state = state;
        if (code > 0) {
            c.lastStatusCode = code;
            c.lastReason = reason;
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && c.connectMs == 0) c.connectMs = System.currentTimeMillis();
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            c.endMs = System.currentTimeMillis();
            callsBySipId.remove(c.callIdString);
        }
        ep.worker.execute(() -> {
            c.onCallState(new OnCallStateParam());
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) c.onCallMediaState(new OnCallMediaStateParam());
        });
    }

    @Override
    public void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        String method = r.getMethod();
        Call c = callsBySipId.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
        ep.log(5, "RX " + method + " " + r.getRequestURI());
        try {
            if (method.equals(Request.ACK)) {
                if (c != null && c.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
                    setState(c, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 0, "");
                return;
            }
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r);
            if (method.equals(Request.INVITE) && c == null) {
                incomingCall(st, r);
            } else if (method.equals(Request.INVITE)) {
                Response ok = mf.createResponse(Response.OK, r);
                ok.addHeader(contact(c.acc));
                ok.setContent(sdp(c), hf.createContentTypeHeader("application", "sdp"));
                st.sendResponse(ok);
                ep.worker.execute(() -> c.onCallMediaState(new OnCallMediaStateParam()));
            } else if (method.equals(Request.CANCEL) && c != null) {
                st.sendResponse(mf.createResponse(Response.OK, r));
                c.serverTx.sendResponse(mf.createResponse(Response.REQUEST_TERMINATED, c.invite));
                setState(c, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Response.REQUEST_TERMINATED, "Request Terminated");
            } else if (method.equals(Request.BYE) && c != null) {
                st.sendResponse(mf.createResponse(Response.OK, r));
                setState(c, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Response.OK, "Normal call clearing");
            } else {
                st.sendResponse(mf.createResponse(c != null || !method.equals(Request.BYE) ? Response.OK
                        : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, r));
            }
        } catch (Exception x) {
            ep.log(1, "RX " + method + ": " + x);
        }
    }

    private void incomingCall(ServerTransaction st, Request r) throws Exception {
        st.sendResponse(mf.createResponse(Response.TRYING, r));
        // pjsip looks for the account that matches the request URI; here each incoming INVITE goes
        // to the first account in the list, and with no account it gets 480 right after the 100.
        Account a = ep.accounts.isEmpty() ? null : ep.accounts.get(0);
        if (a == null) {
            st.sendResponse(mf.createResponse(Response.TEMPORARILY_UNAVAILABLE, r));
            return;
        }
        int id = ep.nextCallId();
        incoming.put(id, st);
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.setCallId(id);
        SipRxData rdata = new SipRxData();
        rdata.setWholeMsg(r.toString());
        prm.setRdata(rdata);
        ep.worker.execute(() -> a.onIncomingCall(prm));
    }

    @Override
    public void processResponse(ResponseEvent e) {
        Response r = e.getResponse();
        ClientTransaction tx = e.getClientTransaction();
        int code = r.getStatusCode();
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        ep.log(5, "RX " + code + " " + r.getReasonPhrase() + " (" + method + ")");
        if (tx == null) return;
        Object data = tx.getApplicationData();
        try {
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && tx.getRequest().getHeader("Authorization") == null && tx.getRequest().getHeader("Proxy-Authorization") == null) {
                ClientTransaction retry = auth.handleChallenge(r, tx, provider, 5);
                retry.setApplicationData(data);
                if (data instanceof Call && method.equals(Request.INVITE) && ((Call) data).state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    ((Call) data).clientTx = retry;
                    ((Call) data).dialog = retry.getDialog();
                }
                retry.sendRequest();
                return;
            }
            if (method.equals(Request.REGISTER)) registered((Account) data, r);
            else if (method.equals(Request.INVITE)) inviteResponse((Call) data, r);
            else if (method.equals(Request.INFO) && code >= 200) infoDone((Call) data);
        } catch (Exception x) {
            ep.log(1, "RX " + code + ": " + x);
        }
    }

    private void registered(Account a, Response r) {
        if (r.getStatusCode() < 200) return;
        ExpiresHeader exp = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        ContactHeader ct = (ContactHeader) r.getHeader(ContactHeader.NAME);
        long expires = ct != null && ct.getExpires() >= 0 ? ct.getExpires() : exp != null ? exp.getExpires() : 0;
        if (r.getStatusCode() != Response.OK) expires = 0;
        a.regActive = expires > 0;
        // pjsip refreshes a registration a set delay before it expires; here the refresh comes at
        // nine tenths of the granted time and never sooner than 5 seconds, so 300 gives 270 s and
        // 3 gives 5 s, and it is skipped if the account lost its registration or was shut down
        // meanwhile.
        if (a.regActive) ep.worker.schedule(() -> {
            try {
                if (a.regActive && a.isValid()) a.setRegistration(true);
            } catch (Exception x) {
                ep.log(1, "re-register: " + x);
            }
        }, Math.max(expires * 9 / 10, 5), TimeUnit.SECONDS);
        OnRegStateParam prm = new OnRegStateParam();
        prm.setCode(r.getStatusCode());
        prm.setReason(r.getReasonPhrase());
        prm.setExpiration(expires);
        ep.worker.execute(() -> a.onRegState(prm));
    }

    private void inviteResponse(Call c, Response r) throws Exception {
        int code = r.getStatusCode();
        if (code == Response.TRYING) return;
        if (code < 200) {
            setState(c, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, r.getReasonPhrase());
        } else if (code < 300) {
            long cseq = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber();
            c.dialog.sendAck(c.dialog.createAck(cseq));
            if (c.state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                setState(c, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code, r.getReasonPhrase());
                setState(c, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, r.getReasonPhrase());
            } else {
                ep.worker.execute(() -> c.onCallMediaState(new OnCallMediaStateParam()));
            }
        } else if (c.state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            setState(c, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, r.getReasonPhrase());
        }
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        ClientTransaction tx = e.getClientTransaction();
        if (tx == null) return;
        Object data = tx.getApplicationData();
        if (data instanceof Account) {
            OnRegStateParam prm = new OnRegStateParam();
            prm.setCode(Response.REQUEST_TIMEOUT);
            prm.setReason("Request Timeout");
            ((Account) data).regActive = false;
            ep.worker.execute(() -> ((Account) data).onRegState(prm));
        } else if (data instanceof Call && tx.getRequest().getMethod().equals(Request.INVITE)
                && ((Call) data).state < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            setState((Call) data, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, Response.REQUEST_TIMEOUT, "Request Timeout");
        } else if (data instanceof Call && tx.getRequest().getMethod().equals(Request.INFO)) {
            try {
                infoDone((Call) data);
            } catch (Exception x) {
                ep.log(1, "INFO: " + x);
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
        ep.log(2, "I/O error " + e.getHost() + ":" + e.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) { }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) { }
}
