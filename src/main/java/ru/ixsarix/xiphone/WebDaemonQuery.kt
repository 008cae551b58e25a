/*
 * Sends one session request (CREATE, UPDATE or TERMINATE) and turns the HTTP status and JSON body
 * into changes on the activity (quota, isFinalQuota, cdr fields) plus one handler message for the
 * activity to react to. The timer issues UPDATE only while queryLock is clear, so clearing it here
 * is what allows the next top-up request.
 */
package ru.ixsarix.xiphone

// Сетевой вызов WebDaemon (создание/обновление/терминация сессии).
// Гарантирует сброс queryLock в finally (терминация также ставит terminated=true);
// исключения логируются и не пробрасываются дальше.
suspend fun CallActivity.runWebDaemonQuery(query: CallActivity.Query) {
    try {
        try {
            val pair = when (query) {
                CallActivity.Query.CREATE -> {
                    logger.d(logTag, "WebDaemon.createSession...")
                    webdaemon.createSession(sduktId, remoteUri, pin)
                }
                CallActivity.Query.UPDATE -> {
                    logger.d(logTag, "WebDaemon.updateSession...")
                    webdaemon.updateSession(sduktId, remoteUri, pin)
                }
                CallActivity.Query.TERMINATE -> {
                    logger.d(logTag, "WebDaemon.terminateSession...")
                    // A repeated TERMINATE returns before any request; the finally still runs,
                    // clearing queryLock and leaving terminated true.
                    if (terminated) {
                        logger.d(logTag, "  -> already terminated")
                        return
                    }
                    val dur = duration()
                    // used is the number of billed seconds, capped at quota: dur 40 with quota 60
                    // gives 40, dur 70 with quota 60 gives 60, and an unconnected call or quota 0
                    // gives 0.
                    val used = if (cdr.connectTime > 0 && quota > 0) {
                        if (quota > dur) dur else quota
                    } else 0
                    logger.d(logTag, "  -> dur=$dur quota=$quota used=$used")
                    webdaemon.terminateSession(sduktId, remoteUri, pin, used)
                }
            }
            val (response, json) = pair
            logger.d(logTag, "  -> ${response.status}")
            // Any non-2xx status sends MSG_SESSION_ERROR, the same as a null JSON body on CREATE/UPDATE.
            if (response.statusCode in 200..299) {
                when (query) {
                    CallActivity.Query.CREATE, CallActivity.Query.UPDATE -> {
                        if (json == null) {
                            logger.d(logTag, "  -> json is null")
                            handler.sendEmptyMessage(CallActivity.MSG_SESSION_ERROR)
                        } else {
                            val q = json.optInt("quota", 0)
                            // A missing or non-positive "quota" leaves quota and isFinalQuota
                            // unchanged and sends MSG_NO_QUOTA.
                            if (q <= 0) {
                                handler.sendEmptyMessage(CallActivity.MSG_NO_QUOTA)
                            } else {
                                val oldQuota = quota
                                // The quota adds up the granted seconds: quota 60 plus q 30
                                // becomes 90, so the timer's quota <= dur check stops firing until
                                // dur reaches 90.
                                quota += q
                                // The "final" flag is replaced on every grant and defaults to
                                // false when it is absent.
                                isFinalQuota = json.optBoolean("final", false)
                                logger.d(logTag, "  -> quota: $oldQuota->$quota final=$isFinalQuota")
                                handler.sendEmptyMessage(CallActivity.MSG_QUOTA_UPDATED)
                            }
                        }
                    }
                    CallActivity.Query.TERMINATE -> {
                        if (json != null) {
                            // Fields missing from the body keep the current cdr values as
                            // defaults.
                            cdr.account = json.optLong("account", cdr.account)
                            cdr.finalBalance = json.optInt("balance", cdr.finalBalance)
                        }
                        // MSG_SESSION_TERMINATED is sent even when there is no JSON body.
                        handler.sendEmptyMessage(CallActivity.MSG_SESSION_TERMINATED)
                    }
                }
            } else {
                handler.sendEmptyMessage(CallActivity.MSG_SESSION_ERROR)
            }
        } finally {
            queryLock = false
            // terminated is set even when the request threw, so any later TERMINATE returns early.
            if (query == CallActivity.Query.TERMINATE) terminated = true
        }
    } catch (e: Exception) {
        logger.d(logTag, "  X:${e.message}")
    }
}
