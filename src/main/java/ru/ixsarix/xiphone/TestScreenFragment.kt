/*
 * A touch test screen: every finger-down on the touch area adds a 48×48 image, with one of four
 * coloured drawables picked at random and centred on the touch point. The touch listener appends
 * each image as a Spot to the shared spots list. A timer sweeps that list and removes spots that
 * are at least five seconds old. Both the listener and the sweep change spots and the view tree on
 * the UI thread. onResume starts the timer and onPause cancels it, so spots only age out while the
 * screen is resumed.
 */
package ru.ixsarix.xiphone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import ru.ixsarix.utils.Logger
import ru.ixsarix.xiphone.databinding.TestScreenFragmentBinding

class TestScreenFragment : Fragment() {
    private val logTag = "xiPhone.Test.Screen"
    private val logger: Logger = XiPhoneApp.getLogger()

    /**
     * Pairs the added view with its creation time in milliseconds, which the timer sweep compares
     * against the current time.
     */
    data class Spot(
        val image: ImageView,
        val created: Long = System.currentTimeMillis(),
    )

    lateinit var binding: TestScreenFragmentBinding
    /**
     * Non-null only between onResume and onPause, and replaced with a new Timer on each resume.
     */
    private var timer: Timer? = null

    private val random = Random(System.currentTimeMillis())

    val spots = mutableListOf<Spot>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.d(logTag, "created")
    }

    override fun onResume() {
        super.onResume()
        logger.d(logTag, "resume")
        // The first sweep runs after 1 s and then every 100 ms, so a spot disappears roughly
        // 5.0–5.1 s after the touch.
        timer = Timer("spots", false).apply {
            this.scheduleAtFixedRate(object : TimerTask(){
                override fun run() {
                    // remove spots older than 5 seconds
                    requireActivity().runOnUiThread {
                        // The sweep is posted to the UI thread so that spots and the view tree are
                        // only changed on the thread where the touch listener also changes them.
                        val current = System.currentTimeMillis()
                        // Expired spots are collected first and removed afterwards, because
                        // removing from spots inside forEach would throw
                        // ConcurrentModificationException.
                        val del = mutableListOf<Spot>()
                        spots.forEach {
                            // For example, a spot created at 10000 is removed at 15000, since
                            // 15000 − 10000 = 5000 ≥ 5000.
                            if (current - it.created >= 5000L) {
                                binding.touch.removeView(it.image)
                                del += it
                            }
                        }
                        del.forEach {
                            spots.remove(it)
                        }
                    }
                }
            }, 1000L, 100L)
        }
    }

    override fun onPause() {
        super.onPause()
        logger.d(logTag, "pause")
        // A cancelled Timer cannot be scheduled again, so it is dropped here and onResume builds a
        // new one.
        timer?.cancel()
        timer = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TestScreenFragmentBinding.inflate(layoutInflater)

        binding.touch.setOnTouchListener { view: View, event: MotionEvent ->
            logger.d(logTag, "touch: ${event.action} ${event.x} ${event.y}")
            if (event.action == MotionEvent.ACTION_DOWN) {
                val image = ImageView(requireContext())
                binding.touch.addView(image)
                // nextInt(4) returns 0 to 3, so the else branch is never taken.
                val hr = when (random.nextInt(4)) {
                    0 -> R.drawable.hr_green
                    1 -> R.drawable.hr_blue
                    2 -> R.drawable.hr_red
                    3 -> R.drawable.hr_yellow
                    else -> R.drawable.hr_clean
                }
                image.setImageDrawable(ResourcesCompat.getDrawable(resources, hr, requireContext().theme))
                // addView gave the image default FrameLayout parameters, which are copied here so
                // the size and margins can be set.
                val layout = FrameLayout.LayoutParams(image.layoutParams)
                // These sizes are raw pixels, not dp.
                layout.width = 48
                layout.height = 48
                // Subtracting half the size centres the image on the touch point; a touch at (100,
                // 200) gives margins of 76 and 176.
                layout.leftMargin = (event.x-24f).toInt()
                layout.topMargin = (event.y-24f).toInt()
                image.layoutParams = layout
                spots += Spot(image)
            }
            // The lambda returns performClick's result as the listener's consumed flag.
            view.performClick()
        }

        return binding.root
    }

}
