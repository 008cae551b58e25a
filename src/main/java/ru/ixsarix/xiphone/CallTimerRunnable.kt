/*
 * One tick reads CallActivity state: it refreshes the mm:ss timer, asks for more quota or hangs up
 * on paid calls, and posts buffered DTMF; it does not reschedule itself.
 */
package ru.ixsarix.xiphone

// Периодический тикер активного звонка: обновляет таймер, проверяет квоту,
// инициирует отправку накопленных DTMF.
class CallTimerRunnable(private val activity: CallActivity) : Runnable {
    override fun run() {
        if (activity.cdr.connectTime > 0L && activity.stopTime == 0L) {
            val dur = activity.duration()
            // For example, dur=125 gives "02:05", and the minutes field grows wider past 99.
            val durStr = String.format("%02d:%02d", dur / 60, dur % 60)
            if (activity.isPaid) {
                // A quota of 0 skips this check. For example, quota 60 fires at dur 60 and on
                // every later tick until the quota grows.
                if (1 <= activity.quota && activity.quota <= dur) {
                    if (activity.isFinalQuota) {
                        activity.doFinish(
                            HangupStatus.CREDIT,
                            activity.resources.getString(R.string.call_no_quota)
                        )
                    }
                    // queryLock keeps a single UPDATE in flight; runWebDaemonQuery clears it in
                    // its finally.
                    if (!activity.queryLock) {
                        activity.queryWebDaemon(CallActivity.Query.UPDATE)
                    }
                }
                // This also applies with quota 0, which ends a paid call at dur 5.
                if (dur - activity.quota >= 5) {
                    // квота превышена на 5 секунд и более — завершаем звонок
                    activity.doFinish(
                        HangupStatus.CREDIT,
                        activity.resources.getString(R.string.call_no_quota)
                    )
                }
            }
            activity.callDuration.text = durStr
        }
        // DTMF: ждём 1000ms паузы между цифрами перед отправкой
        if (
            activity.isCall &&
            activity.callId >= 0 &&
            activity.dtmf.length > 0 &&
            System.currentTimeMillis() - activity.dtmfLastDigit > 1000L
        ) {
            activity.handler.sendEmptyMessage(CallActivity.MSG_SEND_DTMF)
        }
    }
}
