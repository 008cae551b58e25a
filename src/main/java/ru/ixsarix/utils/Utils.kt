/*
 * Helpers used across the app: listing the device's non-loopback IPv4 addresses, hex and time
 * formatting, a fixed map of device facts, and sharing a log file through an ACTION_SEND intent.
 * getLocalIP builds on getLocalIFs, which filters addresses with isIPv4 and formats MAC bytes with
 * bytesToHex; no state is shared.
 */
package ru.ixsarix.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The JVM name keeps this extension from clashing with the top-level isIPv4(String) when called
 * from Java.
 */
@JvmName("isIPv4String")
fun String.isIPv4() = isIPv4(this)

fun isIPv4(input: String): Boolean {
    val ipv4Regex = Regex("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}).*")
    return ipv4Regex.matches(input)
}

fun getLocalIFs(): List<LocalIF> {
    val result = mutableListOf<LocalIF>()
    val ifaces = NetworkInterface.getNetworkInterfaces()
    while(ifaces.hasMoreElements()) {
        val iface = ifaces.nextElement()
        val addresses = iface.inetAddresses
        while(addresses.hasMoreElements()) {
            val item = addresses.nextElement()
            // A null host address becomes an empty string, which fails the IPv4 test and is
            // skipped.
            val ip = item.hostAddress?:""
            if(!item.isLoopbackAddress && isIPv4(ip)) {
                val ifname = iface.name
                val hwaddr = if(iface.hardwareAddress != null) bytesToHex(iface.hardwareAddress, ":") else ""
                result.add(LocalIF(ifname, hwaddr, ip))
            }
        }
    }
    return result
}

fun getLocalIP(): String {
    return try {
        val localIFs = getLocalIFs()
        if(localIFs.isNotEmpty()) {
            // The first address in enumeration order is returned; interfaces are not ranked.
            localIFs[0].IP
        } else {
            "localhost"
        }
    } catch (e: Exception) {
        "X:${e.message}"
    }
}

fun bytesToHex(bytes: ByteArray, separator: String = ""): String {
    val result = StringBuilder()
    bytes.forEach {
        // The separator goes before every byte but the first, e.g. {0x0A, 0xFF} with ":" gives
        // "0A:FF".
        if(result.isNotEmpty()) {
            result.append(separator)
        }
        result.append(String.format("%02X", it))
    }
    return result.toString()
}

fun getSystemInfo(): Map<String, String> {
    return mapOf<String,String>(
        "Device" to android.os.Build.DEVICE,
        "Model" to android.os.Build.MODEL,
        "OS" to android.os.Build.VERSION.RELEASE,
        "API" to android.os.Build.VERSION.SDK_INT.toString(),
        "APP" to "1.0.17"
    )
}

fun formatAge(ageSeconds: Long): String {
    // Shows the two largest units: 45 gives "45 s", 3725 gives "1 h 2 m", 90061 gives "1 d 1 h".
    return if(ageSeconds < 60) {
        "$ageSeconds s"
    } else if(ageSeconds < 3600) {
        "${ageSeconds / 60} m ${ageSeconds % 60} s"
    } else if(ageSeconds < 86400) {
        "${ageSeconds / 3600} h ${(ageSeconds % 3600) / 60} m"
    } else {
        "${ageSeconds / 86400} d ${(ageSeconds % 86400) / 3600} h"
    }
}

fun formatDuration(dur: Long): String {
    // dur is in milliseconds; minutes never roll into hours, so 3725000 gives "62:05".
    var sec = (dur / 1000).toInt()
    var min = 0
    if(sec >= 60) {
        min = sec / 60
        sec %= 60
    }
    return "%02d:%02d".format(min, sec)
}

fun formatTime(
    fmt: String = "dd.MM.yyyy HH:mm:ss",
    tm: Long = 0
): String {
    val t = if(tm == 0L) System.currentTimeMillis() else tm
    val sdf = SimpleDateFormat(fmt, Locale.getDefault())
    return sdf.format(t)
}

fun sendLog(
    context: Context,
    log: File,
    recipients: Array<String>,
    subj: String = "",
    text: String = ""
) {
    val emailIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/html"
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        putExtra(Intent.EXTRA_EMAIL, recipients)
        putExtra(Intent.EXTRA_SUBJECT, subj)
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                context.applicationContext,
                context.applicationContext.packageName + ".provider",
                log
            )
        )
    }
    context.startActivity(emailIntent)
}
