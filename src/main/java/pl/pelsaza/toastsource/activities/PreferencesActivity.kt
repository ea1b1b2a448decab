/*
 * Hosts the app's settings screen. On each creation, the activity enqueues a periodic background
 * check and then installs a nested preference fragment as its whole content. The fragment wires
 * each preference from R.xml.preferences to its action, such as opening the system accessibility
 * settings, opening the toast list, or clearing the database after confirmation. On every resume,
 * it syncs the switches with whether the accessibility service is actually enabled. The fragment
 * depends on setContext being called before it resumes or handles clicks, because mContext is
 * dereferenced with !! there.
 */
package pl.pelsaza.toastsource.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import pl.pelsaza.toastsource.R
import pl.pelsaza.toastsource.ToastAccessibilityService
import pl.pelsaza.toastsource.data.SettingsKeys
import pl.pelsaza.toastsource.data.ToastsDatabase
import pl.pelsaza.toastsource.workers.ServiceCheckWorker

class PreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Periodically check whether the accessibility service is still running
        val workRequest = PeriodicWorkRequest.Builder(ServiceCheckWorker::class.java, 15, TimeUnit.MINUTES)
            .build()
        // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
        WorkManager.getInstance().enqueue(workRequest)

        val preference = MainPreferenceFragment()
        // setContext must run before the fragment resumes, since onResume and the clear dialog use
        // mContext with !!.
        preference.setContext(this)
        // Replacing android.R.id.content makes the fragment fill the activity without inflating a
        // layout.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, preference).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item is reported as handled by the true at the end, whatever its id; only the
        // action bar's home arrow has an effect, acting like back.
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    class MainPreferenceFragment : PreferenceFragmentCompat() {

        /**
         * These four fields are assigned in onCreatePreferences and then read with !! in onResume,
         * which runs later in the fragment lifecycle.
         */
        private var mServiceSwitch: SwitchPreferenceCompat? = null
        private var mNotificationsSwitch: SwitchPreferenceCompat? = null
        private var mDatabaseSwitch: SwitchPreferenceCompat? = null
        private var mKeepPeriod: ListPreference? = null

        private var mContext: Context? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.preferences)

            // The cast throws if the key is missing from the XML or names another preference type.
            mServiceSwitch = findPreference("service_enabled") as SwitchPreferenceCompat
            // Toggling the switch cannot start or stop the service itself, so it only opens the
            // system screen; onResume later resets the checked state from the real service status.
            mServiceSwitch?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    startActivity(intent)
                    return true
                }
            }

            mNotificationsSwitch = findPreference(SettingsKeys.SHOW_NOTIFICATION) as SwitchPreferenceCompat
            mDatabaseSwitch = findPreference(SettingsKeys.SAVE_TO_DB) as SwitchPreferenceCompat
            mKeepPeriod = findPreference(SettingsKeys.DB_KEEP_PERIOD) as ListPreference

            // Keeps the keep-period list usable only while saving to the database is on; a switch
            // preference delivers newValue as a Boolean.
            mDatabaseSwitch?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    val enabled = newValue as Boolean
                    mKeepPeriod?.isEnabled = enabled
                    return true
                }
            }

            val openListPreference = findPreference("open_list") as PreferenceScreen
            openListPreference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val intent = Intent(mContext, ToastsActivity::class.java)
                    mContext?.startActivity(intent)
                    // Returning false leaves the click unconsumed, so default preference handling
                    // still runs.
                    return false
                }
            }

            val clearPreference = findPreference("clear_toasts") as PreferenceScreen
            clearPreference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // Throws if setContext was never called.
                    val alertDialog = AlertDialog.Builder(mContext!!, R.style.AppTheme_Dialog)
                    alertDialog.setTitle(R.string.dialog_clear_db_title)
                    alertDialog.setMessage(R.string.dialog_clear_db_message)
                    alertDialog.setPositiveButton(R.string.dialog_yes, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // The delete runs in doInBackground so it stays off the UI thread; the
                            // log reports how many rows deleteAll removed.
                            object : AsyncTask<Void, Void, Void>() {
                                override fun doInBackground(vararg voids: Void?): Void? {
                                    // activity!! throws if the fragment has been detached before
                                    // the task runs.
                                    val db = ToastsDatabase.getDatabase(activity!!.application)
                                    val deleted = db.toastsDao().deleteAll()
                                    Log.d(LOG_TAG, "Deleted items: $deleted")
                                    return null
                                }
                            }.execute()
                        }
                    })
                    // A null listener means No just dismisses the dialog.
                    alertDialog.setNegativeButton(R.string.dialog_no, null)
                    alertDialog.show()
                    return false
                }
            }

            // The version string is formatted with SettingsKeys.APP_VERSION.
            val versionPreference: Preference = findPreference("app_version")
            versionPreference.title = getString(R.string.version, SettingsKeys.APP_VERSION)
            versionPreference.summary = getString(R.string.author)
        }

        fun setContext(context: Context) {
            mContext = context
        }

        override fun onResume() {
            super.onResume()
            // These default shared preferences are the store that the XML preferences also persist
            // to.
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext!!)

            // While the service is off, none of its dependent options can be changed.
            if (!ToastAccessibilityService.isMyServiceEnabled(mContext!!)) {
                mServiceSwitch!!.isChecked = false
                mServiceSwitch!!.setTitle(R.string.banner_service_disabled)
                mServiceSwitch!!.setSummary(R.string.desc_service_disabled)
                mNotificationsSwitch!!.isEnabled = false
                mDatabaseSwitch!!.isEnabled = false
                mKeepPeriod!!.isEnabled = false
            } else {
                mServiceSwitch!!.isChecked = true
                mServiceSwitch!!.setTitle(R.string.banner_service_enabled)
                mServiceSwitch!!.setSummary(R.string.desc_service_enabled)
                mNotificationsSwitch!!.isEnabled = true
                mDatabaseSwitch!!.isEnabled = true
                // The keep-period list is enabled only when saving is on; otherwise its enabled
                // state is left as it was.
                if (mDatabaseSwitch!!.isChecked)
                    mKeepPeriod!!.isEnabled = true
            }

            // On first start, offer to open the accessibility settings to enable the service
            val isFirstStart = prefs.getBoolean(SettingsKeys.IS_FIRST_START, true)
            // IS_FIRST_START defaults to true when the key is absent. Both buttons clear it, so
            // the offer appears only until the user answers. Dismissing the dialog without a
            // button leaves the flag set, so it shows again on the next resume.
            if (!ToastAccessibilityService.isMyServiceEnabled(mContext!!) && isFirstStart) {
                val alertDialog = AlertDialog.Builder(mContext!!, R.style.AppTheme_Dialog)
                alertDialog.setTitle(R.string.dialog_enable_service_title)
                alertDialog.setMessage(R.string.service_description)
                alertDialog.setPositiveButton(R.string.dialog_yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // The flag is cleared before leaving for the settings screen, so returning
                        // from it does not show the dialog again.
                        prefs.edit().putBoolean(SettingsKeys.IS_FIRST_START, false).apply()
                        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        startActivity(intent)
                    }
                })
                alertDialog.setNegativeButton(R.string.dialog_no, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        prefs.edit().putBoolean(SettingsKeys.IS_FIRST_START, false).apply()
                    }
                })
                alertDialog.show()
            }
        }
    }

    companion object {
        /**
         * Used as the tag for the deleted-row count logged by the clear task.
         */
        private val LOG_TAG = PreferencesActivity::class.java.simpleName
    }
}
