package ru.ixsarix.xiphone

import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-ins of stubs/ on loopback: kamailio (the SIP server) and sipp (the other party).
 */
class SipStubs : AutoCloseable {
    private val dir = File(System.getProperty("user.dir"), "stubs")
    private val logs = File(System.getProperty("user.dir"), "target/stubs").apply { mkdirs() }
    private val processes = ArrayList<Process>()
    /**
     * Picked once per instance; kamailio listens here and every sipp scenario targets it.
     */
    val port = freePort()

    init {
        start("kamailio", listOf("kamailio", "-f", "$dir/kamailio/kamailio.cfg", "-l", "udp:127.0.0.1:$port",
            "-A", "DBURL=\"text://${File(dir, "kamailio/db").absolutePath}\"", "-DD", "-E"))
        val log = File(logs, "kamailio.log")
        val end = System.currentTimeMillis() + 15000
        // Polls the log every 100 ms for up to 15 s for the SO_RCVBUF line, then waits 300 ms
        // more; if the line never appears, the loop simply ends at the deadline without failing.
        while (!log.readText().contains("SO_RCVBUF is finally") && System.currentTimeMillis() < end) Thread.sleep(100)
        Thread.sleep(300)
    }

    /**
     * stderr is merged into stdout and both go to logs/<name>.log; the process is recorded so that
     * close can stop it.
     */
    private fun start(name: String, cmd: List<String>): Process =
        ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File(logs, "$name.log")).start().also { processes += it }

    /** Registers [user] and answers [calls] calls; the messages it gets go to the returned file. */
    fun callee(user: String = "200", pass: String = "secret$user", calls: Int = 1): File {
        val uas = freePort()
        // Deleted first so that a trace left by an earlier run cannot satisfy a check.
        val messages = File(logs, "callee-$uas.msg").apply { delete() }
        start("callee-$uas", listOf("sipp", "-sf", "$dir/sipp/callee.xml", "-i", "127.0.0.1", "-p", "$uas", "-m", "$calls",
            "-nostdin", "-trace_msg", "-message_file", messages.path))
        val reg = start("register-$uas", listOf("sipp", "127.0.0.1:$port", "-sf", "$dir/sipp/register.xml", "-s", user,
            "-au", user, "-ap", pass, "-set", "uasport", "$uas", "-i", "127.0.0.1", "-p", "${freePort()}", "-m", "1", "-nostdin"))
        // The registration run must exit with code 0 within 10 s, otherwise check throws; the
        // callee scenario keeps running to answer up to calls calls.
        check(reg.waitFor(10, TimeUnit.SECONDS) && reg.exitValue() == 0) { "sipp could not register $user" }
        return messages
    }

    /** Calls [user] through the server, talks [talkMs] once answered, then sends BYE. */
    fun caller(user: String = "100", talkMs: Long = 3000): Pair<Process, File> {
        val p = freePort()
        val messages = File(logs, "caller-$p.msg").apply { delete() }
        // Not waited on: the method returns at once with the caller's process and its trace file.
        return start("caller-$p", listOf("sipp", "127.0.0.1:$port", "-sf", "$dir/sipp/caller.xml", "-s", user, "-d", "$talkMs",
            "-i", "127.0.0.1", "-p", "$p", "-m", "1", "-nostdin", "-trace_msg", "-message_file", messages.path)) to messages
    }

    override fun close() {
        // Children are destroyed while the parent is still alive, so that descendants() can still
        // reach them.
        processes.forEach { p -> p.descendants().forEach { it.destroy() }; p.destroy() }
        processes.forEach { it.waitFor(5, TimeUnit.SECONDS) }
    }

    companion object {
        /**
         * Binds a UDP socket to port 0 on loopback, reads the port it was given and closes the
         * socket again.
         */
        fun freePort(): Int = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }
}
