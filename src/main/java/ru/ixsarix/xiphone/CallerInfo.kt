package ru.ixsarix.xiphone

import java.util.regex.Pattern

// Разбор SIP-URI звонящего: отделяет display name и собственно URI.
class CallerInfo(callerRemoteUri: String) {
    // дефолты "" — при пустом входе поля остаются пустыми;
    // для непустого ввода оба заполняются одной из веток ниже
    var remoteUri: String = ""
        private set
    var displayName: String = ""
        private set

    init {
        if (callerRemoteUri.isNotEmpty()) {
            // Quoted name form: "\"Desk\" <sip:101@host>" gives displayName Desk and remoteUri
            // 101@host.
            var pattern = Pattern.compile("^\"([^\"]+).*?sip:(.*?)>?$")
            var matcher = pattern.matcher(callerRemoteUri)
            if (matcher.matches()) {
                displayName = matcher.group(1) ?: ""
                remoteUri = matcher.group(2) ?: ""
            } else {
                // No quoted name: "<sip:101@host>" gives remoteUri 101@host and displayName 101.
                pattern = Pattern.compile("^.*?sip:(.*?)>?$")
                matcher = pattern.matcher(callerRemoteUri)
                if (matcher.matches()) {
                    remoteUri = matcher.group(1) ?: ""
                    displayName = remoteUri.substringBefore('@')
                } else {
                    // Without "sip:" the raw input fills both fields.
                    remoteUri = callerRemoteUri
                    displayName = callerRemoteUri
                }
            }
        }
    }
}
