/*
 * Receives pjsua2 log entries and forwards each message, tagged PJSIP, to a Logger built from
 * baseDir and the name "pjsip".
 */
package ru.ixsarix.sipservice

import java.io.File

import org.pjsip.pjsua2.LogEntry
import org.pjsip.pjsua2.LogWriter

import ru.ixsarix.utils.Logger

class SipLogger(baseDir: File) : LogWriter() {

    private val logTag = "PJSIP"
    private val logger = Logger(baseDir, "pjsip")

    override fun write(entry: LogEntry) {
        val msg = entry.msg

        // Levels 0 and 1 map to error, 2 to warning, 3 to info, and all other levels, including 4
        // and above, to debug.
        when (entry.level) {
            0 -> logger.e(logTag, msg)
            1 -> logger.e(logTag, msg)
            2 -> logger.w(logTag, msg)
            3 -> logger.i(logTag, msg)
            4 -> logger.d(logTag, msg)
            5 -> logger.d(logTag, msg)
            6 -> logger.d(logTag, msg)
            else -> logger.d(logTag, msg)
        }

    }

}
