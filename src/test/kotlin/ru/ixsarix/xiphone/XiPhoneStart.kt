/*
 * Starts kamailio with a registered sipp callee 200 and a WebDaemonServer given that SIP port,
 * then runs the app with account and platform settings pointing at them. The system properties
 * xi.settings and xi.dial change the settings and the number dialled. After waiting for
 * registration and a platform touch, it prints the main screen's toolbar, tabs, input and dial
 * texts. Nothing is asserted, so it prints whatever state was reached.
 */
package ru.ixsarix.xiphone

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.stubs.WebDaemonServer

/**
 * The start (./start.sh): the stubs on loopback, then XiPhoneApp and MainActivity under Robolectric
 * as Android would start them, with the settings pointing at the stubs; prints the main screen.
 * Not a test (surefire's default includes leave it out).
 */
@RunWith(RobolectricTestRunner::class)
class XiPhoneStart {
    @Test
    fun start() {
        SipStubs().use { sip ->
            sip.callee("200")
            WebDaemonServer(File("stubs/webdaemon"), 0, mapOf("SIP_PORT" to "${sip.port}")).use { sdukt ->
                val settings = mapOf("sip_user" to "100", "sip_pass" to "secret100", "sip_host" to "127.0.0.1",
                    "sip_port" to "${sip.port}", "tar_platform" to "sdukt", "sdukt_id" to "12345", "sdukt_uri" to sdukt.url()) +
                    (System.getProperty("xi.settings") ?: "").split(' ', ',').filter { it.contains('=') }
                        .associate { it.substringBefore('=') to it.substringAfter('=') }
                println("stubs: kamailio udp:127.0.0.1:${sip.port}, sipp callee 200, WebDaemon ${sdukt.url()}")
                // The password is left out of the printed settings.
                println("settings: ${settings.filterKeys { it != "sip_pass" }}")
                val host = AppHost(settings)
                val main = host.main
                // The result of the wait is ignored: after 15000 the run goes on and prints the
                // screen as it is.
                host.runUntil(15000) { main.online && sdukt.touches.isNotEmpty() }
                main.dial(System.getProperty("xi.dial") ?: "200")
                host.run(3000)
                val toolbar = main.findViewById<Toolbar>(R.id.mainToolbar)
                val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
                fun text(id: Int) = main.findViewById<TextView>(id).text
                // Empty dial texts are dropped before the rest are joined with slashes.
                println("""
                    |== xiPhone main screen
                    |title:     ${toolbar.title}
                    |subtitle:  ${toolbar.subtitle}
                    |online:    ${main.online}
                    |tabs:      ${(0 until tabs.tabCount).joinToString(" | ") { "${tabs.getTabAt(it)?.text}" }}
                    |input:     ${text(R.id.inputText)}
                    |dial info: ${listOf(R.id.dialNumber, R.id.dialPlatformStatus, R.id.dialTariff, R.id.pinInfo, R.id.dialUserHint)
                        .map { text(it) }.filter { it.isNotEmpty() }.joinToString(" / ")}
                    |platform touched: ${sdukt.touches.keys}
                    """.trimMargin())
                host.stop()
            }
        }
    }
}
