/*
 * Hosts a set of hardware test screens. The options menu selects which test fragment fills the
 * test layout, and key events are passed on to the sensor test fragment. The overflow menu opens
 * on its own shortly after it is created, and the home and exit items close the activity.
 */
package ru.ixsarix.xiphone

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class TestActivity : AppCompatActivity() {
    private val logTag = "xiPhone.Test"
    private val logger = XiPhoneApp.getLogger()

    private lateinit var toolbar: Toolbar
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.test_activity)
        setSupportActionBar(findViewById(R.id.test_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar = findViewById(R.id.test_toolbar)

        handler = Handler(Looper.getMainLooper()) { _ ->
            return@Handler true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        logger.d(logTag, "create options menu")
        menuInflater.inflate(R.menu.test_menu, menu)
        // Posted with a 100 ms delay on the main looper, so the overflow menu opens only after the
        // menu has been inflated.
        handler.postDelayed({ toolbar.showOverflowMenu() }, 100)
        return true
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.d(logTag, "action -> ${item.title}")
        try {
            // Each selection gets its own transaction. Each test item replaces whatever fragment
            // is in the layout, while home and exit add nothing and the empty transaction is still
            // committed.
            val ft = supportFragmentManager.beginTransaction()
            when (item.itemId) {
                R.id.test_menu_sensor ->  {
                    ft.replace(R.id.test_layout, TestSensorFragment())
                }
                R.id.test_menu_keys ->  {
                    ft.replace(R.id.test_layout, TestKeysFragment())
                }
                R.id.test_menu_screen ->  {
                    ft.replace(R.id.test_layout, TestScreenFragment())
                }
                R.id.test_menu_sdukt ->  {
                    ft.replace(R.id.test_layout, TestSduktFragment())
                }
                R.id.test_menu_camera -> {
                    ft.replace(R.id.test_layout, TestCameraFragment())
                }
                R.id.test_menu_audio -> {
                    ft.replace(R.id.test_layout, TestAudioFragment())
                }
                android.R.id.home -> {
                    finish()
                }
                R.id.test_menu_exit -> {
                    finish()
                }
            }
            ft.commit()
        } catch (e: Exception) {
            logger.d(logTag, "  X:${e.message}")
        }

        return super.onOptionsItemSelected(item)
    }

    // todo: Перенести обработку нажатий в активность. Сейчас выорачиваюсь в фрагментах
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only fragments that are a TestSensorFragment get the key code, and the event still goes
        // to the superclass afterwards.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is TestSensorFragment) {
                fragment.fKeyDown(keyCode)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is TestSensorFragment) {
                fragment.fKeyUp(keyCode)
            }
        }
        return super.onKeyUp(keyCode, event)
    }
}
