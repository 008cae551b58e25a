// Stand-in for the pjsua2 Java API (pjsip), which is native code that no registry serves: only the
// members that ru.ixsarix.sipservice calls, under pjsua2's own names. SIP signalling goes to JAIN-SIP
// (see SipStackAdapter); audio, video and RTP are devices and are not rebuilt.
package org.pjsip.pjsua2;

public class MediaFormatVideo {
    private long width = 640;
    public long getWidth() { return width; }
    public void setWidth(long v) { width = v; }
    private long height = 480;
    public long getHeight() { return height; }
    public void setHeight(long v) { height = v; }
}
