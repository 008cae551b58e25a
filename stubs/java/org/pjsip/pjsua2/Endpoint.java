// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Endpoint {
    private static Endpoint instance;

    // pjsip's worker thread: every callback into the application runs here, one at a time
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pjsua2-worker");
        t.setDaemon(true);
        return t;
    });
    final List<Account> accounts = new ArrayList<>();
    final CodecInfoVector2 audioCodecs = new CodecInfoVector2();
    final CodecInfoVector2 videoCodecs = new CodecInfoVector2();
    final Map<String, VideoCodecParam> videoParams = new HashMap<>();
    TransportConfig transport = new TransportConfig();
    String userAgent = "pjsua2";
    SipStackAdapter sip;
    private LogWriter writer;
    private long logLevel = 5;
    private int nextCallId = 0;

    public Endpoint() {
        instance = this;
        codec(audioCodecs, "PCMU/8000/1", 128, "0");
        codec(audioCodecs, "PCMA/8000/1", 128, "8");
        codec(audioCodecs, "G722/16000/1", 128, "9");
        codec(videoCodecs, "H264/97", 128, "97");
        codec(videoCodecs, "VP8/102", 128, "102");
    }

    private void codec(CodecInfoVector2 list, String id, int priority, String payloadType) {
        CodecInfo info = new CodecInfo();
        info.setCodecId(id);
        info.setPriority((short) priority);
        info.setDesc(payloadType);
        list.add(info);
    }

    public static Endpoint instance() { return instance; }

    /**
     * pjsua2's libCreate creates the library; here it does nothing, as the constructor already
     * sets the instance and the codec lists.
     */
    public void libCreate() { }

    public void libInit(EpConfig cfg) {
        writer = cfg.getLogConfig().getWriter();
        logLevel = cfg.getLogConfig().getLevel();
        if (cfg.getUaConfig().getUserAgent() != null) userAgent = cfg.getUaConfig().getUserAgent();
    }

    public int transportCreate(int type, TransportConfig cfg) throws Exception {
        // pjsua2 also creates TCP and TLS transports; this stub refuses every type but UDP, only
        // stores the config for the stack that the first Account.create starts, and returns id 0
        // each time.
        if (type != pjsip_transport_type_e.PJSIP_TRANSPORT_UDP) throw new Exception("only UDP is supported");
        transport = cfg;
        return 0;
    }

    /**
     * pjsua2 starts the library here; this stub does nothing, and no socket is bound until the
     * first account is created.
     */
    public void libStart() { }

    public void libDestroy() {
        if (sip != null) sip.stop();
        sip = null;
        accounts.clear();
        worker.shutdown();
    }

    public void hangupAllCalls() {
        if (sip != null) for (Call call : sip.calls()) call.hangup(new CallOpParam());
    }

    // The listener is bound again on the address that now routes to the registrar, the accounts
    // register again, and the progress is reported as pjsip does (op 1 restart listener, 6 done).
    public void handleIpChange(IpChangeParam prm) {
        worker.execute(() -> {
            OnIpChangeProgressParam p = new OnIpChangeProgressParam();
            p.setOp(1);
            try {
                if (sip != null) sip.restart();
                for (Account a : new ArrayList<>(accounts)) if (a.hasRegistrar()) a.setRegistration(true);
            } catch (Exception e) {
                log(1, "IP change: " + e);
                p.setStatus(1);
            }
            onIpChangeProgress(p);
            if (p.getStatus() == 0) {
                p.setOp(6);
                onIpChangeProgress(p);
            }
        });
    }

    public void onIpChangeProgress(OnIpChangeProgressParam prm) { }

    public CodecInfoVector2 codecEnum2() { return audioCodecs; }

    public void codecSetPriority(String codecId, short priority) { setPriority(audioCodecs, codecId, priority); }

    public CodecInfoVector2 videoCodecEnum2() { return videoCodecs; }

    public void videoCodecSetPriority(String codecId, short priority) { setPriority(videoCodecs, codecId, priority); }

    private void setPriority(CodecInfoVector2 list, String codecId, short priority) {
        for (CodecInfo c : list) if (c.getCodecId().equals(codecId)) c.setPriority(priority);
        list.sort((a, b) -> b.getPriority() - a.getPriority());
    }

    public VideoCodecParam getVideoCodecParam(String codecId) {
        return videoParams.computeIfAbsent(codecId, k -> new VideoCodecParam());
    }

    public void setVideoCodecParam(String codecId, VideoCodecParam param) { videoParams.put(codecId, param); }

    synchronized int nextCallId() { return nextCallId++; }

    void log(int level, String msg) {
        if (writer == null || level > logLevel) return;
        LogEntry e = new LogEntry();
        e.setLevel(level);
        e.setMsg(msg);
        writer.write(e);
    }
}
