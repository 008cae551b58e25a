package ru.ixsarix.xiphone

import java.io.File
import org.json.JSONObject

// Ответ WebDaemon: код и текст статуса, тело (JSON, текст или фото) и длительность запроса.
class WDResponse(var statusCode: Int = 0, var statusText: String = "") {
    var json = JSONObject()
    var body = ""
    var contentType = ""
    var contentLength = 0
    var photo: File? = null
    var duraMs = 0L

    val status: String
        get() = "$statusCode $statusText"

    val longStatus: String
        get() = "$status [$contentType $contentLength bytes, $duraMs ms]"
}
