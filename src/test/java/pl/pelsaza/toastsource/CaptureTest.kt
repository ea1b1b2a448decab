/*
 * Robolectric tests of the capture path, which feed accessibility events straight into
 * ToastAccessibilityService. They check the notifications the service posts, the rows it saves
 * under the keep-period settings, and the copy action's clipboard result. They also check the
 * not-running notice posted when the service is destroyed or by ServiceCheckWorker, the reading of
 * the secure accessibility settings, and the opening of older database files. setUp installs a
 * labelled app with a launcher activity under a fixed package, so the service has a name and a
 * launch intent to resolve.
 */
package pl.pelsaza.toastsource

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.preference.PreferenceManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.pelsaza.toastsource.data.SettingsKeys
import pl.pelsaza.toastsource.data.ToastEntry
import pl.pelsaza.toastsource.data.ToastsDatabase
import pl.pelsaza.toastsource.workers.ServiceCheckWorker

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val notes = "com.example.notes"
    /**
     * This is a getter, so every read goes through the current test's application.
     */
    private val notificationManager get() = shadowOf(app().getSystemService(NotificationManager::class.java))
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app())

    @Before
    fun setUp() {
        resetStatics()
        // An installed app with a label and a launcher activity.
        val packageManager = shadowOf(app().packageManager)
        // The package gets a non-localized label, so the tests can expect "Notes" as the title and
        // channel name in place of the raw package.
        packageManager.installPackage(PackageInfo().apply {
            packageName = notes
            applicationInfo = ApplicationInfo().apply { packageName = notes; nonLocalizedLabel = "Notes" }
        })
        val main = ComponentName(notes, "$notes.Main")
        packageManager.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter is what lets getLaunchIntentForPackage resolve for this
        // package.
        packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Builds an event shaped like a system toast, with the notification-state type and the toast
     * window class as defaults. A null text leaves the event's text list empty, which covers the
     * text-less case.
     */
    private fun event(packageName: String, text: String?, type: Int = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED,
                      className: String = "android.widget.Toast\$TN") = AccessibilityEvent(type).apply {
        this.packageName = packageName
        this.className = className
        if (text != null) this.text.add(text)
    }

    private fun showToast(service: ToastAccessibilityService, packageName: String, text: String?) {
        service.onAccessibilityEvent(event(packageName, text))
        // Each toast's notification id is its time of day in milliseconds.
        Thread.sleep(2)
    }

    /**
     * A missing extra does not throw: Kotlin's toString on a null CharSequence gives the string
     * "null".
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun toastOfAnotherAppIsMirroredAsNotification() {
        val service = Robolectric.setupService(ToastAccessibilityService::class.java)
        showToast(service, notes, "Saved")

        // single() fails unless the first toast posted exactly one notification.
        val first = notificationManager.allNotifications.single()
        assertEquals("Notes", first.text(Notification.EXTRA_TITLE))
        assertEquals("Saved", first.text(Notification.EXTRA_TEXT))
        assertEquals(listOf("Copy", "App info", "Launch"), first.actions.map { it.title.toString() })
        assertEquals(notes, first.channelId)
        assertEquals("Notes", app().getSystemService(NotificationManager::class.java).getNotificationChannel(notes).name)

        // A second toast from the same app is expected to add its own notification plus one group
        // summary, so three are posted in all.
        showToast(service, notes, "Saved again")
        val summary = notificationManager.allNotifications.filter { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }.single()
        assertEquals("More toasts from this app", summary.text(Notification.EXTRA_TEXT))
        assertEquals(3, notificationManager.allNotifications.size)

        // The package is not installed, so the title and the channel fall back to the package
        // name, and an event with no text gets the placeholder line.
        showToast(service, "com.example.gone", null)
        val unknown = notificationManager.allNotifications.single { it.channelId == "com.example.gone" }
        assertEquals("com.example.gone", unknown.text(Notification.EXTRA_TITLE))
        assertEquals("(a toast without text)", unknown.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun ownToastsAndOtherEventsPostNothing() {
        val service = Robolectric.setupService(ToastAccessibilityService::class.java)
        // Three rejections in turn: the app's own package, an event type other than
        // notification-state, and a class other than the toast window.
        service.onAccessibilityEvent(event("pl.pelsaza.toastsource", "Copied"))
        service.onAccessibilityEvent(event(notes, "Opened", type = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        service.onAccessibilityEvent(event(notes, "New note", className = "android.app.Notification"))
        assertTrue(notificationManager.allNotifications.isEmpty())
    }

    @Test
    fun savedToastsArePrunedByTheKeepPeriod() {
        // With a keep period of "1", the row two days old is expected to be pruned and the row an
        // hour old to stay.
        prefs.edit().putBoolean(SettingsKeys.SAVE_TO_DB, true).putString(SettingsKeys.DB_KEEP_PERIOD, "1").apply()
        val now = System.currentTimeMillis()
        offMain {
            dao().addToast(ToastEntry("two days old", notes, "Notes", now - 2 * 86400000L))
            dao().addToast(ToastEntry("an hour old", notes, "Notes", now - 3600000L))
        }

        showToast(Robolectric.setupService(ToastAccessibilityService::class.java), notes, "Saved")
        // Drains the AsyncTask queue and the main looper, so both the save and the prune are done
        // before the rows are read.
        finishAsyncTasks()

        val rows = savedToasts()
        // savedToasts sorts by date descending, so the new toast comes before the hour-old row and
        // the two-day-old one is gone.
        assertEquals(listOf("Saved", "an hour old"), rows.map { it.toastText })
        assertEquals(notes, rows[0].appPackage)
        assertEquals("Notes", rows[0].appName)
        // now was taken before the toast was handled, so a stored time below it would mean the
        // time came from somewhere else.
        assertTrue(rows[0].time!! >= now)
    }

    @Test
    fun periodZeroKeepsAllAndSwitchOffSavesNothing() {
        // A keep period of "0" is expected to keep everything, so even a row a year old survives
        // the next save.
        prefs.edit().putBoolean(SettingsKeys.SAVE_TO_DB, true).putString(SettingsKeys.DB_KEEP_PERIOD, "0").apply()
        offMain { dao().addToast(ToastEntry("a year old", notes, "Notes", System.currentTimeMillis() - 365 * 86400000L)) }
        val service = Robolectric.setupService(ToastAccessibilityService::class.java)

        showToast(service, notes, "Saved")
        finishAsyncTasks()
        assertEquals(listOf("Saved", "a year old"), savedToasts().map { it.toastText })

        // The switch is flipped while the same service instance keeps running, so the setting must
        // be read on each toast.
        prefs.edit().putBoolean(SettingsKeys.SAVE_TO_DB, false).apply()
        showToast(service, notes, "Not saved")
        finishAsyncTasks()
        // Still two rows, so the second toast was not written.
        assertEquals(2, savedToasts().size)
    }

    @Test
    fun copyActionPutsTheTextOnTheClipboard() {
        showToast(Robolectric.setupService(ToastAccessibilityService::class.java), notes, "Code 4711")
        // The first action is Copy, as the titles in the first test show. Its broadcast is
        // delivered through the looper, so the clipboard is polled and not read at once.
        notificationManager.allNotifications.single().actions[0].actionIntent.send()
        waitFor("the clipboard") { app().getSystemService(ClipboardManager::class.java).primaryClip != null }
        assertEquals("Code 4711", app().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    private fun assertNoticeOpensAccessibilitySettings() {
        // Looks up the notice by its fixed id. getNotification gives null when nothing was posted
        // under that id, which the other tests assert.
        val notice = notificationManager.getNotification(ToastAccessibilityService.NOTI_NOT_RUNNING_ID)
        assertEquals("Toasts are not recorded", notice.text(Notification.EXTRA_TITLE))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(notice.contentIntent).savedIntent.action)
    }

    @Test
    fun serviceStoppedWhileEnabledPostsTheNotice() {
        setServiceEnabled(false)
        // create().destroy() runs the whole service lifecycle. The notice is expected only when
        // the secure settings still list the service as enabled.
        Robolectric.buildService(ToastAccessibilityService::class.java).create().destroy()
        assertNull(notificationManager.getNotification(ToastAccessibilityService.NOTI_NOT_RUNNING_ID))

        setServiceEnabled(true)
        Robolectric.buildService(ToastAccessibilityService::class.java).create().destroy()
        // The same service stop now posts the notice, because the settings say the service should
        // be running.
        assertNoticeOpensAccessibilitySettings()
    }

    private fun runServiceCheck() {
        // Enqueues a one-off run of the worker. The test then polls its WorkInfo until it reports
        // SUCCEEDED, and the future's get() blocks for the answer.
        val request = OneTimeWorkRequest.from(ServiceCheckWorker::class.java)
        val workManager = WorkManager.getInstance(app())
        workManager.enqueue(request)
        waitFor("the service check") { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun serviceCheckPostsTheNoticeOnlyWhenEnabledButNotRunning() {
        // setUp here only resets statics, so WorkManager has to be started before work is
        // enqueued.
        startWorkManager()
        setServiceEnabled(false)
        runServiceCheck()
        assertNull(notificationManager.getNotification(ToastAccessibilityService.NOTI_NOT_RUNNING_ID))

        setServiceEnabled(true)
        runServiceCheck()
        assertNoticeOpensAccessibilitySettings()
    }

    @Test
    fun serviceCountsAsEnabledOnlyWhenListedWithAccessibilityOn() {
        val resolver = app().contentResolver
        // The component as the secure setting stores it: the package, a slash, then the full class
        // name.
        val own = "pl.pelsaza.toastsource/pl.pelsaza.toastsource.ToastAccessibilityService"
        // Writes both secure settings and then asks the service class whether it counts as
        // enabled.
        fun enabled(accessibility: Int?, services: String?): Boolean {
            Settings.Secure.putString(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, accessibility?.toString())
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
            return ToastAccessibilityService.isMyServiceEnabled(app())
        }
        // Expected to pass: entries are colon-separated, this one matches in any case, and a
        // trailing empty entry does no harm.
        assertTrue(enabled(1, "com.other/.Reader:${own.uppercase()}:"))
        assertTrue(enabled(1, own))
        // ACCESSIBILITY_ENABLED set to 0, or left unset, makes the answer false even when the
        // service is listed.
        assertFalse(enabled(0, own))
        assertFalse(enabled(null, own))
        assertFalse(enabled(1, null))
        // A longer name that only starts with the component must not match, so matching is by
        // whole entry.
        assertFalse(enabled(1, "com.other/.Reader:${own}Helper"))
    }

    @Test
    fun olderDatabasesOpenAtVersionFourWithTheirRows() {
        // Writes a bare file at version 3 and then at version 2 with the old Toasts table and one
        // row. Each must open at version 4 with the row intact.
        for (version in listOf(3, 2)) {
            // Clears the database singleton, so the next getDatabase opens the file written below
            // and not the previous pass's connection.
            resetStatics()
            val file = app().getDatabasePath("toasts.db")
            file.parentFile!!.mkdirs()
            // Deleting first makes each pass start from a new file and not from the file the
            // previous pass upgraded.
            file.delete()
            SQLiteDatabase.openOrCreateDatabase(file, null).use {
                it.execSQL("CREATE TABLE Toasts (id INTEGER PRIMARY KEY, name TEXT, name_ascii TEXT, name_dest TEXT, date INTEGER)")
                it.execSQL("INSERT INTO Toasts (name, name_ascii, name_dest, date) VALUES ('Saved', '$notes', 'Notes', 1000)")
                // setVersion writes SQLite's user_version, which is what makes Room treat the file
                // as this old version and migrate it.
                it.version = version
            }

            val rows = savedToasts()
            assertEquals(listOf("Saved|$notes|Notes|1000"), rows.map { "${it.toastText}|${it.appPackage}|${it.appName}|${it.time}" })
            assertEquals(4, ToastsDatabase.getDatabase(app()).openHelper.readableDatabase.version)
            // Closing releases the file before the next pass deletes and rewrites it.
            ToastsDatabase.getDatabase(app()).close()
        }
    }
}
