/*
 * Shows the details of a call held in a DialInfo that is shared through an activity-scoped
 * DialViewModel: the platform status, the dialed number, the tariff, the PIN balance or error, and
 * a hint for the user. onCreate subscribes to the view model's dialInfo. Each emitted value is
 * stored in the dialInfo field and passed to updateInfo, which fills the TextViews that
 * onCreateView binds. onCreateView also calls updateInfo, so a value that is already stored is
 * shown when a new view is built.
 */
package ru.ixsarix.xiphone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

class DialFragment : Fragment() {
    /**
     * These views are bound in onCreateView, so cleanInfo and updateInfo must not run before then.
     */
    private lateinit var platformStatus: TextView
    private lateinit var dialNumber: TextView
    private lateinit var dialTariff: TextView
    private lateinit var pinInfo: TextView
    private lateinit var userHint: TextView
    private val dialViewModel by activityViewModels<DialViewModel>()
    /**
     * Stays null until the view model emits a value, and updateInfo shows empty fields while it is
     * null.
     */
    var dialInfo: DialInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is the lifecycle owner here, so LiveData delivers values only once the
        // fragment is started, which comes after onCreateView has bound the views.
        dialViewModel.dialInfo.observe(this) { i ->
            dialInfo = i
            updateInfo()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ret = inflater.inflate(R.layout.dial_fragment, container, false)
        platformStatus = ret.findViewById(R.id.dialPlatformStatus)
        dialNumber = ret.findViewById(R.id.dialNumber)
        dialTariff = ret.findViewById(R.id.dialTariff)
        pinInfo = ret.findViewById(R.id.pinInfo)
        userHint = ret.findViewById(R.id.dialUserHint)

        updateInfo()

        return ret
    }

    /**
     * Clears every field and puts back the default dialing hint.
     */
    fun cleanInfo() {
        platformStatus.text = ""
        dialNumber.text = ""
        dialTariff.text = ""
        pinInfo.text = ""
        userHint.text = context?.resources?.getText(R.string.dial_user_hint_dial)
    }

    fun updateInfo() {
        val d = dialInfo
        // A DialInfo with an empty numB is treated as if no call is in progress.
        if (d == null || d.dialCdr.numB.isEmpty()) {
            cleanInfo()
            return
        }
        val sdukt = d.platformName == "sdukt"
        // The platform counts as ready whenever there is no platform error, even if platformReady
        // is false.
        val ready = d.platformError.isEmpty() || d.platformReady

        platformStatus.text = ""
        // The status line is filled only for the platform named "sdukt". For every other platform
        // it stays blank.
        if (sdukt) {

            val info: String
            val color: Int

            if (ready) {
                info = context?.resources?.getString(R.string.platform_status_available).toString()
                color = R.color.navy_green
            } else if (d.platformError.isNotEmpty()) {
                info = d.platformError
                color = R.color.navy_red
            } else {
                info =
                    context?.resources?.getString(R.string.platform_status_unavailable).toString()
                color = R.color.navy_red
            }
            val status =
                context?.resources?.getString(
                    R.string.platform_status,
                    d.platformName,
                    info,
                )
            platformStatus.text = status
            // The color resource is resolved against the fragment's current theme.
            context?.resources?.let {
                platformStatus.setTextColor(
                    it.getColor(
                        color,
                        requireContext().theme,
                    )
                )
            }
        }

        dialNumber.text =
            context?.resources?.getString(R.string.dial_number, d.dialCdr.numB)
        dialTariff.text = ""
        pinInfo.text = ""

        // The first matching case wins. Other platforms show the free tariff, an unready platform
        // shows the emergency text, a negative cost shows the tariff error or the unknown text, a
        // zero cost shows the free tariff, and any positive cost is formatted as a price.
        if (!sdukt) {
            dialTariff.text =
                context?.resources?.getText(R.string.dial_tariff_free)
        } else if (!ready) {
            dialTariff.text =
                context?.resources?.getText(R.string.dial_tariff_emergency)
        } else if (d.dialCdr.tariffCost < 0) {
            val text = if (d.tariffError.isNotEmpty()) {
                d.tariffError
            } else {
                context?.resources?.getText(R.string.dial_tariff_unknow)
            }
            dialTariff.text = text
        } else if (d.dialCdr.tariffCost == 0) {
            dialTariff.text =
                context?.resources?.getText(R.string.dial_tariff_free)
        } else {
            // cost is in kopecks, interval in seconds
            var money = d.dialCdr.tariffCost.toString()
            var cur =
                context?.resources?.getString(R.string.dial_tariff_rub)
            val min: Int = d.dialCdr.tariffInterval
            var mintext =
                context?.resources?.getString(R.string.dial_tariff_min)
            // A cost below 100 is shown in kopecks, so 50 gives "50" with the kopeck unit. A
            // larger cost is shown in rubles, so 250 gives "2.50" with the decimal separator of
            // the default locale.
            if (d.dialCdr.tariffCost < 100) {
                cur = context?.resources?.getString(R.string.dial_tariff_kop)
            } else {
                money = "%.2f".format((d.dialCdr.tariffCost).div(100.00f))
            }
            val interval: String
            // The interval of 30 gives "30" with seconds, 60 gives "1" and 90 gives "1.50", both with minutes.
            if (min < 60) {
                interval = min.toString()
                mintext = context?.resources?.getString(R.string.dial_tariff_sec)
            } else if (min > 60) {
                interval = "%.2f".format(min.div(60.00f))
            } else {
                interval = "1"
            }
            dialTariff.text = context?.resources?.getString(
                R.string.dial_tariff,
                money, cur, interval, mintext
            )
            // A PIN error takes priority. Otherwise the balance is shown only when it is not
            // negative, and it is divided by 100, so 12345 becomes 123.45.
            if (d.pinError.isEmpty()) {
                if (d.dialCdr.initialBalance >= 0) {
                    pinInfo.text = resources.getString(
                        R.string.dial_pin_balance,
                        (d.dialCdr.initialBalance).div(100f)
                    )
                }
            } else {
                pinInfo.text = d.pinError
            }
        }

        // The hint from the data replaces the default hint that cleanInfo sets.
        userHint.text = d.userHint
    }

}
