/*
 * Does periodic housekeeping on MainActivity each time it runs: a delayed tariff check, an
 * idle-timeout message, clearing stale hidden input and re-registering SIP while offline. It reads
 * and writes the activity's fields directly.
 */
package ru.ixsarix.xiphone

import ru.ixsarix.sipservice.SipAccountData

internal class ResumeTimerRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        val currTime = System.currentTimeMillis()

        // A checkTariffTime of 0 means no check is pending. Once the deadline passes, the field is
        // reset first so the check fires once, and only while tariffCost is still negative.
        if (1 <= activity.checkTariffTime && activity.checkTariffTime < currTime) {
            activity.checkTariffTime = 0
            if (activity.dialInfo.dialCdr.tariffCost < 0)
                activity.checkTariff("timer")
        }

        if (currTime - activity.lastActionTime > (1000 * 60)) {
            // больше минуты без действий пользователя
            activity.handler.sendMessage(activity.handler.obtainMessage(MainActivity.MSG_ACTION_TIMEOUT, "timer"))
        }

        if (activity.hiddenInput.isNotEmpty() && (currTime - activity.lastActionTime > (1000 * 5))) {
            activity.hiddenInput = ""  // clear input after timeout
        }

        // Re-registration needs a stored host and user and more than a minute since lastReg.
        if (!activity.online && activity.accountData != null &&
                activity.accountData!!.host.isNotEmpty() && activity.accountData!!.user.isNotEmpty() &&
                (currTime - activity.lastReg > (1000 * 60))) {

            // Не в сети, попробовать перерегистрироваться
            activity.setSubstatus("")
            activity.restartSip("timer")
        }
    }
}
