/*
 * Keeps a text log and a separate crash log in a "log" subfolder of the base directory, and packs
 * both into one zip for rotation or export. The level methods mirror each message to Logcat and
 * append a timestamped line through log(String). log(Throwable) also records the calling location
 * and writes to the crash log. rotate() turns the zip into a numbered history of up to ten
 * archives, saveCrashFile() copies it elsewhere, and clean() can rotate before deleting the
 * current files.
 */
package ru.ixsarix.utils

import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Logger(baseDir: File, private val fileName: String) {
    private val dir = File(baseDir, "log")
    val logFile = File(dir, "$fileName.log")
    val crashFile = File(dir, "$fileName.crash.log")
    private val zipFile = File(dir, "$fileName.zip")

    init {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * A new formatter is built on each call, so no instance is shared across threads; the output
     * follows yyyy-MM-dd HH:mm:ss in the default locale.
     */
    private fun getTimeStamp(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date = Date()
        date.time = System.currentTimeMillis()
        return dateFormat.format(date)
    }

    /**
     * A non-empty tag also sends the summary to Logcat through i(); the empty default writes it to
     * the file only.
     */
    fun sysinfo(tag: String = "") {
        val tmpInfo = StringBuilder()
        tmpInfo.append("System information:")
        tmpInfo.append("\n  Device: ${Build.DEVICE}")
        tmpInfo.append("\n  Model: ${Build.MODEL}")
        tmpInfo.append("\n  OS: ${Build.VERSION.RELEASE}")
        tmpInfo.append("\n  API: ${Build.VERSION.SDK_INT}")
        tmpInfo.append("\n  APP: 1.0.17")
        if (tag.isNotEmpty()) {
            i(tag, tmpInfo.toString())
        } else {
            log(tmpInfo.toString())
        }
    }

    /**
     * Each level method writes to Logcat first and then appends "tag/level: msg"; for example,
     * d("Net", "up") adds "Net/d: up".
     */
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        log("${tag}/i: $msg")
    }

    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
        log("${tag}/v: $msg")
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        log("${tag}/d: $msg")
    }

    /**
     * The trace from Log.getStackTraceString follows the message on the next lines.
     */
    fun d(tag: String, msg: String, tr: Throwable) {
        Log.d(tag, msg, tr)
        log("${tag}/d: $msg\n${Log.getStackTraceString(tr)}")
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        log("${tag}/w: $msg")
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
        log("${tag}/e: $msg")
    }

    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(tag, msg, tr)
        log("${tag}/e: $msg\n${Log.getStackTraceString(tr)}")
    }

    /**
     * The file is opened in append mode on every call and created if missing; the newline comes
     * before each entry, so the file starts with an empty line.
     */
    fun log(message: String) {
        FileWriter(logFile, true).use {
            it.write("\n${getTimeStamp()} $message")
        }
    }

    /**
     * Writes one record to the main log, to the crash log (with extra indent) and to Logcat under
     * an empty tag. The record is the caller location, then "X: class [message]", one indented
     * line per frame, and a lone "."; causes are not included.
     */
    fun log(throwable: Throwable) {
        val str = StringBuilder()
        str.append("X: ${throwable.javaClass.name} [${throwable.message}]")
        throwable.stackTrace.forEach {
            str.append("\n  $it")
        }
        str.append("\n.")
        val s = getLocation() + str
        log(s)
        FileWriter(crashFile, true).use {
            it.write("\n  ${getTimeStamp()} $s")
        }
        Log.e("", s)
    }

    /**
     * Rotating first archives the current logs before they are deleted; the numbered archives are
     * kept.
     */
    fun clean(needRotate: Boolean = true, log: StringBuilder? = null) {
        if (needRotate) {
            rotate(log)
        }
        log?.append("\nclean ...")
        listOf(logFile, crashFile, zipFile).forEach {
            if (it.exists()) {
                val deleted = it.delete()
                log?.append("\n  del ${it.name} : $deleted")
            }
        }
    }

    /**
     * Shifts archives from index 9 downward, so every rename targets a name that is already free:
     * with .0 and .1 present, .1 becomes .2 before .0 becomes .1, and then the new zip takes .0.
     * An existing .9 is deleted, which caps the history at ten. Any exception ends the remaining
     * steps and is only reported.
     */
    private fun rotate(log: StringBuilder? = null) {
        log?.append("\nlog rotate ...")
        try {
            val fmt = "$fileName.%d.zip"
            for (i in 9 downTo 0) {
                val f = File(dir, fmt.format(i))
                if (f.exists()) {
                    if (i == 9) {
                        log?.append("\n  del ${f.name} : ${f.delete()}")
                    } else {
                        val g = File(dir, fmt.format(i + 1))
                        log?.append("\n  ren ${f.name} -> ${g.name} : ${f.renameTo(g)}")
                    }
                }
            }

            if (zipFile.exists()) {
                log?.append("\n  del ${zipFile.name} : ${zipFile.delete()}")
            }
            log?.append("\n  zip -> ${zipFile.name} : ")
            val z = zip()
            log?.append("${z.length()}")

            val rotateFile = File(dir, fmt.format(0))
            log?.append("\n  ren ${zipFile.name} -> ${rotateFile.name} : ")
            val renameTo = z.renameTo(rotateFile)
            log?.append("$renameTo")
        } catch (ex: Exception) {
            // errors are only reported to the log
            log?.append("\n  X: $ex")
        }
    }

    /**
     * Returns false when no crash log exists, when the folder cannot be created, or when a copy or
     * delete throws. On success, the zip (which also holds the main log) is copied under a
     * yyyyMMddHHmmss_ prefix taken from its modification time. The zip and crash log are then
     * deleted, while the main log stays.
     */
    fun saveCrashFile(crashDir: File, log: StringBuilder? = null): Boolean {
        log?.append("\nsave crash file $crashFile ...")
        if (!crashFile.exists()) {
            log?.append("\n  not exists")
            return false
        }
        try {
            val z = zip()
            if (!crashDir.exists()) {
                val mkdirs = crashDir.mkdirs()
                log?.append("\n  mkdir($crashDir).$mkdirs")
                if (!mkdirs) {
                    return false
                }
            }
            val date = DateFormat.format("yyyyMMddHHmmss_", Date(z.lastModified())).toString()
            val src = z.toPath()
            val dst = File(crashDir, date + z.name).toPath()
            log?.append("\n  copy.[$src -> $dst].")
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING)
            log?.append("ok\n")
            log?.append("\n  del.$src.")
            Files.delete(src)
            log?.append("ok")
            log?.append("\n  del.$crashFile.")
            Files.delete(crashFile.toPath())
            log?.append("ok")
            return true
        } catch (e: Exception) {
            log?.append("\n  X: $e")
        }
        return false
    }

    /**
     * Rebuilds the zip on every call, with one entry for each existing file, named by the text
     * after its last slash. Each file is streamed in 4096-byte chunks until read returns -1.
     */
    fun zip(): File {
        val bufferSize = 4096
        // file list to zip
        val filesForZip = arrayOf(logFile.toString(), crashFile.toString())
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zOut ->
            // read data from files *.log and *.crash.log then write to out
            filesForZip.forEach {
                if (File(it).exists()) {
                    BufferedInputStream(FileInputStream(it), bufferSize).use { bIn ->
                        // create zip-entry for file and write them to out
                        zOut.putNextEntry(ZipEntry(it.substring(it.lastIndexOf("/") + 1)))
                        var count: Int
                        val data = ByteArray(bufferSize)
                        while (bIn.read(data, 0, bufferSize).also { count = it } != -1) {
                            zOut.write(data, 0, count)
                        }
                    }
                }
            }
        }
        return zipFile
    }

    /**
     * Skips stack frames until one whose class name starts with the stop class (Logger by default,
     * nested classes included). It then returns the first later frame outside that class, which is
     * the logger's caller, as "[Simple:method:line]: ". Frames with unloadable classes are
     * skipped, and "[]: " means no frame matched.
     */
    private fun getLocation(stopClassName: String = ""): String {
        val stopCls = if (stopClassName.isBlank()) {
            Logger::class.java.name
        } else {
            stopClassName
        }
        var found = false
        val c = Thread.currentThread().stackTrace
        for (item in c) {
            try {
                if (found) {
                    if (!item.className.startsWith(stopCls)) {
                        return "[${getClassName(Class.forName(item.className))}:" +
                                "${item.methodName}:${item.lineNumber}]: "
                    }
                } else if (item.className.startsWith(stopCls)) {
                    found = true
                }
            } catch (e: ClassNotFoundException) {
                // ignoring
            }
        }
        return "[]: "
    }

    /**
     * Falls back to the enclosing class when the simple name is null, and to an empty string when
     * no class remains.
     */
    private fun getClassName(c: Class<*>?): String {
        return if (c != null) {
            c.simpleName ?: getClassName(c.enclosingClass)
        } else ""
    }
}
