/*
 * Robolectric tests of PreferencesActivity's behaviour. The service switch must mirror the secure
 * settings and open accessibility settings. The first-start offer must appear once, and the save
 * switch must enable the keep period. The list and clear rows must work, and each launch must
 * queue the service check. Helpers find preferences in the fragment attached to
 * android.R.id.content and tap their rows through its RecyclerView, as a user does.
 */
package pl.pelsaza.toastsource

import android.app.Dialog
import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pl.pelsaza.toastsource.activities.PreferencesActivity
import pl.pelsaza.toastsource.activities.ToastsActivity
import pl.pelsaza.toastsource.data.SettingsKeys
import pl.pelsaza.toastsource.data.ToastEntry
import pl.pelsaza.toastsource.workers.ServiceCheckWorker

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app())

    @Before
    fun setUp() {
        resetStatics()
        startWorkManager()
    }

    /**
     * setup() drives the activity to resumed and visible, so the fragment, and any first-start
     * dialog, exist when launch returns.
     */
    private fun launch(): ActivityController<PreferencesActivity> = Robolectric.buildActivity(PreferencesActivity::class.java).setup()

    private val PreferencesActivity.fragment
        get() = supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

    private fun PreferencesActivity.pref(key: String): Preference = fragment.findPreference(key)

    private fun PreferencesActivity.switch(key: String) = pref(key) as SwitchPreferenceCompat

    /** Taps the preference's row in the list, as a user does. */
    private fun PreferencesActivity.tap(key: String) {
        val list = fragment.listView
        // Finds the row by key in the adapter's flattened list, because the row may be off screen
        // and unbound until it is scrolled to.
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        list.scrollToPosition(position)
        // Scrolling needs a layout pass, so the helper polls until a holder is bound at that
        // position before it clicks.
        waitFor("the row of $key") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Runs what the click posted, such as a shown dialog or a started activity.
        idle()
    }

    /**
     * Only the latest dialog is checked, and the assertion fails if it has already been dismissed.
     */
    private fun shownDialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    private fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    /**
     * Pops the next recorded started activity, so each call uses up one. It gives null when
     * nothing was started.
     */
    private fun PreferencesActivity.nextStartedAction() = shadowOf(this).nextStartedActivity?.action

    @Test
    fun serviceSwitchShowsTheServiceStateAndOpensTheSettings() {
        // Marks the first start as done, so the offer dialog does not open over the screen.
        prefs.edit().putBoolean(SettingsKeys.IS_FIRST_START, false).apply()
        setServiceEnabled(true)
        val controller = launch()
        val activity = controller.get()
        with(activity.switch("service_enabled")) {
            assertTrue(isChecked)
            assertEquals("Service is on", title)
            assertEquals("Toasts are being recorded", summary)
        }
        assertTrue(activity.pref(SettingsKeys.SHOW_NOTIFICATION).isEnabled)
        assertTrue(activity.pref(SettingsKeys.SAVE_TO_DB).isEnabled)

        setServiceEnabled(false)
        // Cycles pause and resume, which is when the switch is expected to pick up the changed
        // secure settings.
        controller.pause().resume()
        with(activity.switch("service_enabled")) {
            assertFalse(isChecked)
            assertEquals("Service is off", title)
            assertEquals("Tap to turn on the accessibility service", summary)
        }
        // With the service off, all three dependent rows are expected to be disabled. The key is
        // the failure message.
        for (key in listOf(SettingsKeys.SHOW_NOTIFICATION, SettingsKeys.SAVE_TO_DB, SettingsKeys.DB_KEEP_PERIOD)) {
            assertFalse(key, activity.pref(key).isEnabled)
        }

        activity.tap("service_enabled")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedAction())
    }

    @Test
    fun firstStartOffersTheServiceOnce() {
        setServiceEnabled(false)
        val activity = launch().get()
        val offer = shownDialog()
        assertEquals("Turn on the service?", offer.title())
        // Accepting the offer opens accessibility settings and clears the first-start flag.
        offer.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedAction())
        assertFalse(prefs.getBoolean(SettingsKeys.IS_FIRST_START, true))

        // Removing the flag brings first-start back, so the second launch offers again. Declining
        // starts nothing but still clears the flag.
        prefs.edit().remove(SettingsKeys.IS_FIRST_START).apply()
        val again = launch().get()
        shownDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertNull(again.nextStartedAction())
        assertFalse(prefs.getBoolean(SettingsKeys.IS_FIRST_START, true))

        // Keeps the last dialog, so the third launch can be shown to open none.
        val answered = ShadowDialog.getLatestDialog()
        launch()
        // The same dialog object means no new offer appeared once the flag was cleared by the
        // negative button.
        assertSame(answered, ShadowDialog.getLatestDialog())
    }

    @Test
    fun saveSwitchTurnsTheKeepPeriodOnAndOff() {
        prefs.edit().putBoolean(SettingsKeys.IS_FIRST_START, false).apply()
        setServiceEnabled(true)
        val activity = launch().get()
        // SAVE_TO_DB is unset here, so the keep-period row starts disabled.
        assertFalse(activity.pref(SettingsKeys.DB_KEEP_PERIOD).isEnabled)

        // Each tap toggles the stored switch. The second tap turns it off and disables the keep
        // period again.
        activity.tap(SettingsKeys.SAVE_TO_DB)
        assertTrue(prefs.getBoolean(SettingsKeys.SAVE_TO_DB, false))
        assertTrue(activity.pref(SettingsKeys.DB_KEEP_PERIOD).isEnabled)
        activity.tap(SettingsKeys.SAVE_TO_DB)
        assertFalse(activity.pref(SettingsKeys.DB_KEEP_PERIOD).isEnabled)

        assertEquals("Version 2.4.1 (24)", activity.pref("app_version").title)
    }

    @Test
    fun openListStartsTheListAndClearDeletesEveryToast() {
        prefs.edit().putBoolean(SettingsKeys.IS_FIRST_START, false).apply()
        offMain {
            dao().addToast(ToastEntry("Saved", "com.example.notes", "Notes", 1000L))
            dao().addToast(ToastEntry("Sent", "com.example.mail", "Mail", 2000L))
        }
        val activity = launch().get()

        activity.tap("open_list")
        // nextStartedActivity pops the record, so it is read right after this tap and before the
        // clear row is tapped.
        assertEquals(ToastsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.tap("clear_toasts")
        val ask = shownDialog()
        assertEquals("Clear saved toasts", ask.title())
        ask.press(DialogInterface.BUTTON_POSITIVE)
        // The clear runs in the background, so the queue is drained before the table is checked.
        finishAsyncTasks()
        assertTrue(savedToasts().isEmpty())
    }

    @Test
    fun everyStartEnqueuesTheServiceCheck() {
        launch()
        val tag = ServiceCheckWorker::class.java.name
        // Requests built from a worker class carry that class's name as a tag. A second launch
        // adds a second request, so the count grows to two.
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosByTag(tag).get().size)
        launch()
        assertEquals(2, WorkManager.getInstance(app()).getWorkInfosByTag(tag).get().size)
    }
}
