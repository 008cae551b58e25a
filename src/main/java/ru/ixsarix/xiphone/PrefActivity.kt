/*
 * A settings screen that shows a preference tree inflated from one XML resource, and saves, loads
 * or deletes named snapshots of the default shared preferences as XML files in "saved_prefs" under
 * dataDir. The nested fragment shows the subscreen chosen by a root key, sets keyboards and length
 * limits for text entries, and opens each subscreen as a new instance of itself on the back stack.
 * Menu items lead to savePref, loadPref and deletePref, and each builds an AlertDialog over that
 * shared folder. After a load the visible fragment is replaced so it reads the new values. After a
 * delete from a list of several files, a main-thread handler message opens the delete dialog
 * again.
 */
package ru.ixsarix.xiphone

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.util.Xml
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.xmlpull.v1.XmlPullParser

class PrefActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar

    private val logger = XiPhoneApp.getLogger()
    private val logTag = "xiPhone.Pref"

    /**
     * Message code the handler reacts to; any other code makes the callback return false, so the
     * message stays unhandled.
     */
    private val msgDeletePref = 1
    /**
     * Messages go to the main looper, so a reopened delete dialog appears only after the current
     * button callback has returned.
     */
    private lateinit var handler: Handler

    class PrefFragment : PreferenceFragmentCompat() {

        private val logger = XiPhoneApp.getLogger()
        private val logTag = "xiPhone.PrefFragment"
        /**
         * Read by loadPref to rebuild the same screen; null means the top screen of root_pref.
         */
        var rootKey: String? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, newRootKey: String?) {
            // With arguments, the key comes from the "rootKey" argument set in onNavigateToScreen.
            // Without them, it falls back to newRootKey, then to a rootKey assigned before attach.
            rootKey = if (arguments == null) newRootKey ?: rootKey
            else requireArguments().getString("rootKey")

            logger.d(logTag, "createPref: $rootKey")

            // The whole root_pref resource is inflated, and the subscreen whose key equals rootKey
            // becomes the shown root.
            setPreferencesFromResource(R.xml.root_pref, rootKey)

            // The loop covers keys stored in shared preferences, not the preferences on screen: a
            // key with no EditTextPreference here gives null and is skipped, and a key never
            // stored gets no listener.
            preferenceScreen.sharedPreferences?.all?.forEach { pref ->
                val key = pref.key

                // These three keys get no listener, whatever type their preference has.
                when (key) {
                    "camera_rotation",
                    "video_quality_id",
                    "tar_platform",
                    -> return@forEach
                }

                // The listener runs each time the edit dialog binds its EditText, so the input
                // type and filters are set again on every open.
                findPreference<EditTextPreference>(key)?.setOnBindEditTextListener { ed ->
                    ed.setSingleLine()
                    when (key) {
                        "sip_host"  -> ed.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                        "sip_pass"  -> ed.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        "sdukt_host"-> ed.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                        "sip_port",
                        "sdukt_id",
                        "video_qos_dscp",
                        "sdukt_period",
                        -> {
                            // Plain number class without signed or decimal flags, so the keyboard
                            // offers no minus sign or point.
                            ed.inputType = InputType.TYPE_CLASS_NUMBER
                            // Maximum digits: "sdukt_id" takes 14, "video_qos_dscp" takes 2, and
                            // "sip_port" and "sdukt_period" take 5.
                            val length =
                                when (key) {
                                    "sdukt_id" -> 14
                                    "video_qos_dscp" -> 2
                                    else -> 5
                                }
                            ed.filters = arrayOf(InputFilter.LengthFilter(length))
                        }
                    }
                }
            }
        }

        /**
         * The tapped screen's key serves as the argument, the fragment tag and the back stack
         * name, so Up or Back pops back to the parent screen.
         */
        override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
            val key = preferenceScreen.key
            logger.d(logTag, "navigate: $key")
            val fragment = PrefFragment()
            val args = Bundle()
            args.putString("rootKey", key)
            fragment.arguments = args
            this.requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.pref_layout, fragment, key)
                .addToBackStack(key).commit()
        }

        override fun onPause() {
            super.onPause()
            logger.d(logTag, "pause")
        }

        override fun onResume() {
            super.onResume()
            logger.d(logTag, "resume")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pref_activity)

        toolbar = findViewById(R.id.pref_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the FragmentManager restores the fragment and its back stack, and adding
        // another here would stack a duplicate.
        if (savedInstanceState == null)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.pref_layout, PrefFragment())
                .commit()

        // Returns deletePref's result, which is false when no saved files exist, so no dialog
        // follows.
        handler = Handler(Looper.getMainLooper()) { msg ->
            if (msg.what == msgDeletePref) deletePref()
            else false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.pref_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.pref_menu_save ->
                return savePref()
            R.id.pref_menu_load ->
                return loadPref()
            R.id.pref_menu_delete ->
                return deletePref()
            android.R.id.home -> {
                // Up closes one nested screen at a time and finishes the activity only from the
                // top screen; the call then falls through to super.
                if (supportFragmentManager.backStackEntryCount > 0)
                    supportFragmentManager.popBackStack()
                else finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks for a name and writes every stored preference to "<name>.xml". A file with the same
     * name is overwritten, because FileOutputStream truncates it.
     */
    private fun savePref(): Boolean {
        val edText = EditText(this)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pref_dialog_save_title)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val value = edText.text.trim().toString()
                if (value.isNotEmpty()) {
                    val dir = File(dataDir, "saved_prefs")
                    // Returns false when the folder already exists, which is the usual case after
                    // the first save, and the result is not checked.
                    dir.mkdir()
                    val file = File(dir, "$value.xml")
                    logger.d(logTag, "save settings -> ${file.path}")
                    try {
                        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        val xml = Xml.newSerializer()
                        val out = FileOutputStream(file)
                        xml.setOutput(out, "UTF-8")
                        // Writes an XML declaration marked standalone, in the UTF-8 encoding set
                        // on the line before.
                        xml.startDocument(null, true)
                        xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)
                        xml.startTag(null, "map")
                        pref.all.forEach { p ->
                            val key = p.key
                            // Every value is written under the element of its type; the load
                            // skips "set" and "float". Empty values are left out.
                            val type = when (p.value) { is Int -> "int"; is Long -> "long"; is Boolean -> "boolean"; is String -> "string"; is Set<*> -> "set"; else -> "float" }
                            // Values are written through toString: a Boolean becomes "true" and a
                            // Long like 42 becomes "42".
                            val v = p.value.toString()
                            if (v.isNotEmpty()) {
                                xml.startTag(null, type)
                                xml.attribute(null, "name", key)
                                xml.text(v)
                                xml.endTag(null, type)
                            }
                        }
                        xml.endTag(null, "map")
                        xml.endDocument()
                        xml.flush()
                        out.close()
                    } catch (e: Exception) {
                        // The dialog is already closed at this point, so the failure is only
                        // logged and shown as a toast.
                        logger.e(logTag, "write error: $e")
                        Toast.makeText(this, "write error: $e", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()

        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val user = pref.getString("sip_user", "")
        val host = pref.getString("sip_host", "")
        if (!user.isNullOrEmpty() && !host.isNullOrEmpty()) {
            val title = String.format("%s@%s", user, host)
            edText.setText(title)
        }
        edText.inputType = InputType.TYPE_CLASS_TEXT
        edText.hint = "Название набора настроек"

        // 20 dp margins and 19 dp padding are turned into pixels with the screen density. A
        // density of 2.0 gives 40 px and 38 px.
        val padding = 20
        val layout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        val metrics = resources.displayMetrics
        layout.setMargins(
            (padding * metrics.density).toInt(),
            (padding * metrics.density).toInt(),
            (padding * metrics.density).toInt(),
            (padding * metrics.density).toInt(),
        )
        edText.setPadding(
            ((padding - 1) * metrics.density).toInt(),
            ((padding - 1) * metrics.density).toInt(),
            ((padding - 1) * metrics.density).toInt(),
            ((padding - 1) * metrics.density).toInt(),
        )
        dialog.setView(edText)
        edText.layoutParams = layout
        dialog.show()

        return true
    }

    /**
     * Returns false without a dialog when no snapshot exists. Otherwise it applies the chosen file
     * and rebuilds the visible screen.
     */
    private fun loadPref(): Boolean {
        val spinner = Spinner(this)
        spinner.prompt = "Выберите одно"

        val dir = File(dataDir, "saved_prefs")
        // list() gives null when the folder was never created, and isNullOrEmpty covers that. The
        // names include the ".xml" suffix.
        val list = dir.list()
        if (list.isNullOrEmpty()) return false
        spinner.adapter = ArrayAdapter(this, R.layout.spinner, list)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pref_dialog_load_title)
            .setView(spinner)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val file = spinner.selectedItem.toString()
                logger.d(logTag, "load settings: $file")
                try {
                    val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    val xml = Xml.newPullParser()
                    // Counts the values actually put into the editor. Only a positive count
                    // applies the edits and rebuilds the fragment.
                    var update = 0
                    xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                    val input = FileInputStream(File(dir, file))
                    xml.setInput(input, null)
                    // Skips the prolog to the root element. If the root is not "map", require
                    // throws, the catch below takes it, and nothing is applied.
                    xml.nextTag()
                    xml.require(XmlPullParser.START_TAG, null, "map")
                    // Each start tag, the root included, is taken as a value element whose tag
                    // name is its type and whose "name" attribute is its key.
                    while (xml.next() != XmlPullParser.END_DOCUMENT) {
                        if (xml.eventType != XmlPullParser.START_TAG) continue
                        val type = xml.name
                        val name = xml.getAttributeValue(null, "name")
                        // Reads ahead to the element's first text. An element with no text reaches
                        // its end tag and stores nothing.
                        while (true) {
                            val event = xml.next()
                            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) break
                            if (event != XmlPullParser.TEXT) continue
                            val v = xml.text
                            logger.d(logTag, "$type: $name -> $v")
                            update++
                            when (type) {
                                "string" -> pref.putString(name, v)
                                "int" -> pref.putInt(name, v.toIntOrNull() ?: 0)
                                "long" -> pref.putLong(name, v.toLongOrNull() ?: 0)
                                "boolean" -> pref.putBoolean(name, v.toBoolean())
                                else -> {
                                    logger.d(logTag, "x: unsupported type [$type]")
                                    // Undoes the increment above for "set", "float" or any other
                                    // unknown type, so skipped elements don't trigger a reload.
                                    update--
                                    break
                                }
                            }
                            // only the first text of an element is taken
                            break
                        }
                    }
                    input.close()
                    if (update > 0) {
                        logger.d(logTag, "apply $update updates")
                        // apply updates the in-memory values at once, so the rebuilt fragment
                        // already reads them even before the disk write ends.
                        pref.apply()
                        logger.d(logTag, "recreate fragment ...")
                        val fragment = supportFragmentManager.findFragmentById(R.id.pref_layout) as PrefFragment?
                        if (fragment != null) {
                            val key = fragment.rootKey
                            logger.d(logTag, "  ... [$key] ok")
                            // On a subscreen, the current back stack entry is popped and the
                            // reloaded fragment is pushed under the same key, keeping one level of
                            // depth. On the top screen it is only replaced.
                            val nested = supportFragmentManager.backStackEntryCount > 0
                            if (nested) supportFragmentManager.popBackStack()

                            val transaction = supportFragmentManager.beginTransaction()
                            val reload = PrefFragment()
                            // Given as the "rootKey" argument, as onNavigateToScreen does, so a
                            // recreated activity restores the same screen.
                            reload.arguments = Bundle().apply { putString("rootKey", key) }
                            transaction
                                .replace(R.id.pref_layout, reload, key.toString())
                            if (nested) transaction.addToBackStack(key)
                            transaction.commit()
                        } else logger.d(logTag, "  ... fragment not found")
                    }
                } catch (e: Exception) {
                    logger.e(logTag, e.toString())
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()

        dialog.show()
        return true
    }

    /**
     * Deletes the chosen snapshot. The cancel button uses the dialog_ok label and only closes the
     * dialog.
     */
    private fun deletePref(): Boolean {
        val spinner = Spinner(this)
        spinner.prompt = "Выберите одно"

        val dir = File(dataDir, "saved_prefs")
        val list = dir.list()
        if (list.isNullOrEmpty()) return false

        val adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_item,
            list)
        spinner.adapter = adapter

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pref_dialog_delete_title)
            .setPositiveButton(R.string.dialog_delete) { _, _ ->
                val file = File(dir, spinner.selectedItem.toString())
                val rc = file.delete()
                logger.d(logTag, "delete settings [$file]: $rc")
                // The count is from before the delete: with 3 files, one is deleted and the dialog
                // opens again listing 2. With a single file it does not reopen.
                if (adapter.count > 1) handler.sendEmptyMessage(msgDeletePref)
            }
            .setNegativeButton(R.string.dialog_ok, null)
            .create()

        dialog.setView(spinner)
        val padding = (19 * resources.displayMetrics.density).toInt()
        spinner.setPadding(padding, padding, padding, padding)
        dialog.show()

        return true
    }
}
