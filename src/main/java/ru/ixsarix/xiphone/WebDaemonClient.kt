/*
 * Wraps a WebDaemon HTTP API server as a set of suspend calls that each build query parameters and
 * hand them to doRequest, which serializes requests through a busy flag, retries up to three times
 * and sends them through wdRequestOkHttp. Setting url derives baseURL and host and drops any
 * session. login stores the session id that is later sent as a header, and relogin reuses the
 * stored credentials. Network failures and 400–403 statuses mark the client offline, which also
 * clears the session. Image responses are written to a file named by a local-only
 * "x-wd-cache-file" parameter that is never sent to the server.
 */
package ru.ixsarix.xiphone

import java.io.BufferedInputStream
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.ixsarix.utils.Logger

class WebDaemonClient(private val token: String, private val logger: Logger) {
    private val logTag = "WebDaemonClient"

    var host = ""; private set
    private var baseURL = ""

    /**
     * Assigning a new value resets the online state, session and server version, so a login is
     * needed again afterwards.
     */
    var url: String = ""
        set(v) {
            if (v == field) return

            val i = v.indexOf("http")
            if (i < 0) throw Exception("$logTag: invalid server URL [$v]")

            setOnline(false)
            sessionId = ""
            serverVersion = ""; serverVersionCode = 0

            field = v

            baseURL = v.substring(i.coerceAtLeast(0)).trim()
            val u = baseURL.substring(10)
            if (!u.contains('/')) baseURL += "/daemon/"
            if (!baseURL.endsWith('/')) baseURL += '/'

            // Searching from index 10 skips the "//" after the scheme, so the host ends at the
            // first path slash.
            val j = baseURL.indexOf("/", 10)
            host = if (j < 0) baseURL else baseURL.substring(0, j)
        }

    /**
     * Updated when each request starts, so idleMs measures the time since the last request began,
     * not since it ended.
     */
    private var lastMs = System.currentTimeMillis()
    val idleMs: Long
        get() = System.currentTimeMillis() - lastMs

    var sessionId = ""; private set
    private var sessionUser = ""
    private var sessionPass = ""
    var serverVersion = ""; private set
    var serverVersionCode = 0; private set
    var objCount = 0; private set

    private var isOnline = false; fun isOnline() = isOnline
    /**
     * Going offline also clears sessionId, so later requests carry no X-Session-Id header until
     * login succeeds.
     */
    private fun setOnline(v: Boolean) {
        if (v == isOnline) return
        isOnline = v
        if (!v) sessionId = ""
    }

    /**
     * Set for the whole of a doRequest call so that another call waits instead of running
     * alongside it.
     */
    private var isBusy = false; fun isBusy() = isBusy

    fun log(msg: String) {
        logger.d(logTag, msg)
    }

    fun log(x: Throwable) {
        logger.e(logTag, x.message.toString(), x)
    }

    // WebDaemon HTTP API server
    private suspend fun doRequest(
        cmd: String,
        params: Map<String, String>? = null,
        body: ByteArray? = null,
        type: String? = null
    ): WDResponse {
        if (baseURL.isBlank()) throw Exception("No server URL specified")
        // A caller that finds another request running polls every 100 ms. After 30 s it gives up
        // with status -1 "BUSY". That return comes before the try, so the finally block does not
        // clear the other call's busy flag.
        if (isBusy) {
            val start = System.currentTimeMillis()
            var dura = 0L
            while (isBusy) {
                delay(100)
                dura = System.currentTimeMillis() - start
                if (dura < 30000L) continue
                log("$cmd -> busy [$dura]")
                return WDResponse(-1, "BUSY")
            }
            log("$cmd -> ready after $dura ms")
        }
        isBusy = true
        lastMs = System.currentTimeMillis()

        var response = WDResponse()
        try {
            // Up to three attempts. A successful call breaks out, and any exception is logged and
            // the loop tries again.
            for (i in 1..3) {
                try {
                    if (cmd != "ping") log("Request($i): $cmd")

                    var url = "$baseURL?cmd=${cmd}"
                    // Keys starting with "x-wd" are local instructions, such as the cache file
                    // path, and are left out of the query string.
                    params?.forEach { p ->
                        if (p.key.startsWith("x-wd")) return@forEach
                        // URL Encode
                        url += "&${p.key}=${URLEncoder.encode(p.value, "UTF-8")}"
                    }

                    val headers = mutableMapOf(
                        "Connection" to "close",
                        "X-Auth-Token" to token
                    )
                    if (sessionId != "") headers["X-Session-Id"] = sessionId

                    // response is only replaced when wdRequestOkHttp returns. If it throws, even
                    // after receiving a status such as "Unsupported Content-Type", response keeps
                    // its earlier value, and the catch adds the exception text to it.
                    response = wdRequestOkHttp(url, headers, params, body, type)
                    break
                } catch (e: Exception) {
                    log("  X:${e.message}")
                    if (response.statusText.isEmpty()) response.statusText = e.message.toString()
                    response.json.put("ResultCode", response.statusCode)
                    response.json.put("ResultText", response.statusText)
                }
            }
            return response
        } finally {
            // Runs on every path past the busy wait: status 0 or 400–403 drops the online state
            // and session, and the busy flag is always released.
            if (response.statusCode == 0 || (response.statusCode in 400..403)) setOnline(false)
            response.duraMs = System.currentTimeMillis() - lastMs
            if (cmd != "ping") log("  ->${response.longStatus}")
            isBusy = false
        }
    }

    /**
     * Serializes the JSON object as the POST body with an application/json type.
     */
    private suspend fun doRequestJson(cmd: String, params: Map<String, String>? = null, json: JSONObject): WDResponse {
        val body = json.toString().toByteArray()
        return doRequest(cmd, params, body, "application/json")
    }

    private fun wdRequestOkHttp(
        url: String,
        headers: Map<String, String>?,
        params: Map<String, String>?,
        body: ByteArray? = null,
        type: String? = null
    ): WDResponse {
        val response = WDResponse()
        // A new client is built for each request: 10 s to connect, 60 s for reads and writes,
        // modern or compatible TLS.
        val client = OkHttpClient.Builder()
            .connectTimeout(10_000, TimeUnit.MILLISECONDS)
            .readTimeout(60_000, TimeUnit.MILLISECONDS)
            .writeTimeout(60_000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .build()

        val request = Request.Builder().url(url)
            .addHeader("Connection", "close")
            .apply {
                headers?.forEach {
                    // This prefix test is case-sensitive, so the "X-Auth-Token" and "X-Session-Id"
                    // headers built in doRequest are added.
                    if (it.key.startsWith("x-webdaemon")) return@forEach
                    addHeader(it.key, it.value)
                }
            }
            .apply {
                // Picks the method: no body and no type is GET, no body but a type (deletePhoto
                // passes "delete") is DELETE, and a body is POST with the given type or
                // text/plain.
                if (body == null) {
                    if (type == null) get() else delete()
                } else {
                    post((type ?: "text/plain").toMediaType().let { body.toRequestBody(it) })
                }
            }
            .build()
        val okResponse = client.newCall(request).execute()
        response.statusCode = okResponse.code
        response.statusText = okResponse.message

        val responseBody = okResponse.body
        if (responseBody != null) {
            response.contentType = responseBody.contentType().toString()
            response.contentLength = responseBody.contentLength().toInt()
            if (!url.contains("cmd=ping")) log("  ->${response.contentType} : ${response.contentLength}")

            // The body handling depends on Content-Type: JSON is parsed into response.json and its
            // ResultText replaces the HTTP message, text goes to response.body, and images go to a
            // file.
            if (response.statusCode == 204 /* No Content */) {
                // no body to read
            } else if (response.contentType.contains("json")) {
                val json = responseBody.string()
                response.json = JSONObject(json)
                response.statusText = response.json.optString("ResultText", response.statusText)
            } else if (response.contentType.contains("text")) {
                response.body = responseBody.string()
            } else if (response.contentType.contains("image")) {
                val input = responseBody.byteStream()
                // With an unknown length (-1) the whole stream is read here, and the loop below
                // does not run because read is never below a negative length. With a known length
                // the loop fills the buffer until it is full or the stream ends.
                val buffer = if (response.contentLength < 0) input.readBytes() else ByteArray(response.contentLength)
                var read = 0
                var bytes = 1
                while (read < response.contentLength && bytes > 0) {
                    bytes = input.read(buffer, read, response.contentLength - read)
                    read += bytes
                }
                log("  ->read to buffer $read / ${response.contentLength}")

                // The target file comes from the local-only "x-wd-cache-file" parameter, so only
                // getPhoto can receive images successfully.
                val cacheFile = params?.get("x-wd-cache-file")
                if (headers == null || cacheFile == null) throw Exception("cacheFile is not specified")

                response.photo = File(cacheFile)
                log("  ->write($cacheFile)")
                response.photo!!.writeBytes(buffer)

                response.statusText = "OK"
            } else { okResponse.close(); throw Exception("Unsupported Content-Type: \"${response.contentType}\"") }
        }
        okResponse.close()
        return response
    }

    /**
     * Uses the empty command. Info is returned only when its Product contains "WebDaemon",
     * ignoring case. The version is recorded by removing its dots, e.g. "1.2.3" gives
     * serverVersionCode 123.
     */
    suspend fun getInfo(): Pair<WDResponse, JSONObject?> {
        serverVersion = ""; serverVersionCode = 0
        val rsp = doRequest("")
        if (rsp.statusCode != 200) return Pair(rsp, null)
        val j = rsp.json.optJSONObject("Info")
        return if (j != null) {
            if (!j.optString("Product").contains("WebDaemon", true)) return Pair(rsp, null)
            j.optString("Version").also {
                serverVersion = it
                serverVersionCode = it.replace(".", "").toInt()
            }
            Pair(rsp, j)
        } else Pair(rsp, j)
    }

    /**
     * Reuses the credentials kept from the last successful login. Without them it fails locally
     * with status 0 and sends no request.
     */
    suspend fun relogin(): Pair<WDResponse, Boolean> {
        if (sessionUser.isNotBlank() && sessionPass.isNotBlank()) {
            return login(sessionUser, sessionPass)
        } else {
            return Pair(WDResponse(0, "No user info specified"), false)
        }
    }

    suspend fun login(user: String, pass: String): Pair<WDResponse, Boolean> {
        setOnline(false)
        objCount = 0
        val params = mapOf("user" to user, "pass" to pass)
        val rsp = doRequest("login", params)
        // The session id is taken even from a failed response. Online state and stored credentials
        // change only on status 200 with a non-blank id.
        sessionId = rsp.json.optString("SessionId")
        if (rsp.statusCode == 200 && sessionId.isNotBlank()) {
            sessionUser = user
            sessionPass = pass
            objCount = rsp.json.optInt("ObjCount")
            setOnline(true)
        }
        return Pair(rsp, isOnline)
    }

    /**
     * Online state follows the status alone: 200 means online, anything else offline, which clears
     * the session.
     */
    suspend fun ping(): Boolean {
        val rsp = doRequest("ping")
        setOnline(rsp.statusCode == 200)
        return isOnline
    }

    /**
     * Sends the touch values as query parameters. The overload below sends them as a JSON body
     * {"Touch": …}. Both return the server's "Updates" array.
     */
    suspend fun touch(id: Long, params: Map<String, String>): Pair<WDResponse, JSONArray?> {
        val par = mutableMapOf("id" to id.toString())
        params.forEach { par[it.key] = it.value }
        val rsp = doRequest("touch", par)
        return Pair(rsp, rsp.json.optJSONArray("Updates"))
    }

    suspend fun touch(id: Long, touch: JSONObject): Pair<WDResponse, JSONArray?> {
        val params = mapOf("id" to id.toString())
        val json = JSONObject("{}").put("Touch", touch)
        val rsp = doRequestJson("touch", params, json)
        return Pair(rsp, rsp.json.optJSONArray("Updates"))
    }

    suspend fun getConfig(id: Long, opt: String = ""): Pair<WDResponse, JSONObject?> {
        // An empty opt is sent as "ALL".
        val params = mutableMapOf("id" to id.toString(), "opt" to (opt.ifEmpty { "ALL" }))
        val rsp = doRequest("config", params)
        return Pair(rsp, rsp.json.optJSONObject("Config"))
    }

    suspend fun postConfig(id: Long, upd: List<String>): Pair<WDResponse, Boolean> {
        val params = mapOf("id" to id.toString())
        val json = JSONObject().put("Updated", JSONArray(upd))
        val rsp = doRequestJson("config", params, json)
        // Only 202 counts as accepted.
        return Pair(rsp, rsp.statusCode == 202)
    }

    suspend fun list(first: Int = 0, count: Int = 0): Pair<WDResponse, JSONArray?> {
        val params: MutableMap<String, String> = mutableMapOf()
        // Paging parameters are sent only when both are positive. Otherwise the server gets no
        // range.
        if (first > 0 && count > 0) {
            params["first"] = first.toString()
            params["count"] = count.toString()
        }
        val rsp = doRequest("list", params)
        return Pair(rsp, rsp.json.optJSONArray("Objects"))
    }

    suspend fun getObject(id: Long): Pair<WDResponse, JSONObject?> {
        val params = mapOf("id" to id.toString())
        val rsp = doRequest("object", params)
        return Pair(rsp, rsp.json.optJSONObject("Object"))
    }

    suspend fun postObject(id: Long, obj: JSONObject, direct: Boolean = false): Pair<WDResponse, Boolean> {
        // direct is sent as "1" or "0". Status 201 or 202 counts as success.
        val params = mapOf("id" to id.toString(), "direct" to if (direct) "1" else "0")
        val json = JSONObject("{}").put("Object", obj)
        val rsp = doRequestJson("object", params, json)
        return Pair(rsp, rsp.statusCode in 201..202)
    }

    suspend fun getPhotos(id: Long): Pair<WDResponse, JSONArray?> {
        val params = mapOf("id" to id.toString())
        val rsp = doRequest("photo", params)
        return Pair(rsp, rsp.json.optJSONArray("Photos"))
    }

    /**
     * Success needs status 200 and a JPEG content type. A 200 carrying HTML is reported as 500,
     * with its first 79 characters logged.
     */
    suspend fun getPhoto(photoFile: File, id: Long, n: Int = 1, preview: Boolean = true): Pair<WDResponse, File?> {
        val params = mutableMapOf("id" to id.toString(), "n" to n.toString())
        if (preview) params["s"] = "1"
        // Not sent to the server. It tells wdRequestOkHttp where to write the image bytes.
        params["x-wd-cache-file"] = photoFile.toString()
        val rsp = doRequest("photo", params)
        if (rsp.statusCode == 200 && rsp.contentType.contains("jpeg", true)) {
            return Pair(rsp, rsp.photo)
        } else {
            if (rsp.statusCode == 200 && rsp.contentType.contains("html", true)) {
                rsp.statusCode = 500
                log("  ->${rsp.body.take(79)}")
            }
            return Pair(rsp, null)
        }
    }

    suspend fun postPhoto(id: Long, n: Int = 1, photoStream: BufferedInputStream): Pair<WDResponse, Boolean> {
        val params = mapOf("id" to id.toString(), "n" to n.toString())
        // Reads the whole stream into memory before sending.
        val rsp = doRequest("photo", params, photoStream.readBytes(), "image/jpeg")
        return Pair(rsp, rsp.statusCode in 201..204)
    }

    suspend fun deletePhoto(id: Long, n: Int = 1): Pair<WDResponse, Boolean> {
        val params = mapOf("id" to id.toString(), "n" to n.toString())
        // The non-null type with no body makes wdRequestOkHttp send DELETE.
        val rsp = doRequest("photo", params, null, "delete")
        return Pair(rsp, rsp.statusCode in 201..204)
    }

    suspend fun postFile(id: Long, fn: String, subj: String, fileData: ByteArray): Pair<WDResponse, Boolean> {
        val params = mapOf("id" to id.toString(), "fn" to fn, "subj" to subj)
        // The content type comes from the file name, e.g. "report.pdf" is sent as
        // "application/pdf" and a name without an extension as "application/octet-stream".
        val ext = File(fn).extension.ifEmpty { "octet-stream" }
        val rsp = doRequest("push", params, fileData, "application/$ext")
        return Pair(rsp, rsp.statusCode in 201..204)
    }

    suspend fun pullRom(id: Long, ver: String): Triple<WDResponse, String, Long> {
        val params = mapOf("id" to id.toString(), "type" to "rom", "ver" to ver)
        val rsp = doRequest("pull", params)
        // A missing Path or Size comes back as "" or 0.
        val romPath = rsp.json.optString("Path", "")
        val romSize = rsp.json.optLong("Size", 0)
        return Triple(rsp, romPath, romSize)
    }

    suspend fun getStat(id: Long, base: Date? = null, depth: Int = 0, count: Int = 0): Pair<WDResponse, JSONArray?> {
        val params = mutableMapOf("id" to id.toString())
        if (base != null) {
            // base is sent as a date only, formatted in the JVM default time zone. depth and count
            // are sent only when positive. The Stats array is returned only on status 200.
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(base)
            params["base"] = d
        }
        if (depth > 0) params["depth"] = depth.toString()
        if (count > 0) params["count"] = count.toString()
        val rsp = doRequest("stat", params)
        return Pair(rsp, if (rsp.statusCode == 200) rsp.json.optJSONArray("Stats") else null)
    }

    suspend fun postCall(id: Long, calls: JSONArray): Pair<WDResponse, JSONObject> {
        val params = mutableMapOf("id" to id.toString())
        val data = JSONObject().put("Calls", calls).toString().toByteArray()
        // The calls go as a raw {"Calls": […]} body with an explicit UTF-8 charset. The full
        // response JSON is returned.
        val rsp = doRequest("call", params, data, "application/json; charset=UTF-8")
        return Pair(rsp, rsp.json)
    }

    suspend fun getTariff(id: Long, numB: String): Pair<WDResponse, JSONObject> {
        val params = mapOf("id" to id.toString(), "numB" to numB)
        val rsp = doRequest("tariff", params)
        return Pair(rsp, rsp.json)
    }

    suspend fun checkPin(pin: String): Pair<WDResponse, JSONObject> {
        val params = mapOf("pin" to pin)
        val rsp = doRequest("pin", params)
        return Pair(rsp, rsp.json)
    }

    suspend fun saveTag(pin: String, tag: String): Pair<WDResponse, Boolean> {
        val params = mapOf("pin" to pin, "tag" to tag)
        // pin and tag are sent both in the query string and in the JSON body. Only 204 counts as
        // success.
        val data = JSONObject(params)
        val rsp = doRequestJson("pin", params, data)
        return Pair(rsp, rsp.statusCode == 204)
    }

    /**
     * The three session calls share the "session" command. The server tells them apart by the
     * extra parameters: none to create, "upd"=1 to update, and "used" to terminate.
     */
    suspend fun createSession(id: Long, numB: String, pin: String): Pair<WDResponse, JSONObject> {
        val params = mapOf("id" to id.toString(), "numB" to numB, "pin" to pin)
        val rsp = doRequest("session", params)
        return Pair(rsp, rsp.json)
    }

    suspend fun updateSession(id: Long, numB: String, pin: String): Pair<WDResponse, JSONObject> {
        val params = mapOf("id" to id.toString(), "numB" to numB, "pin" to pin, "upd" to "1")
        val rsp = doRequest("session", params)
        return Pair(rsp, rsp.json)
    }

    /**
     * used is sent as a decimal string alongside the same id, numB and pin used to create the
     * session.
     */
    suspend fun terminateSession(id: Long, numB: String, pin: String, used: Int): Pair<WDResponse, JSONObject> {
        val params = mapOf("id" to id.toString(), "numB" to numB, "pin" to pin, "used" to used.toString())
        val rsp = doRequest("session", params)
        return Pair(rsp, rsp.json)
    }
}
