/*
 * Shared helpers for the Robolectric tests. They reach the application, reset static singletons,
 * and start WorkManager through its startup provider. They also set the accessibility service
 * state in the secure settings, run Room calls on a background thread, and pump the main looper
 * until asynchronous work shows.
 */
package pl.pelsaza.toastsource

import android.app.Application
import android.os.AsyncTask
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.pelsaza.toastsource.data.ToastEntry
import pl.pelsaza.toastsource.data.ToastsDatabase

/**
 * Robolectric creates this application anew for each test.
 */
fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * The database, WorkManager, its starter and the view-model factory keep static instances, which
 * Robolectric keeps from one test to the next while each test gets a new application and files:
 * each test starts them anew.
 */
fun resetStatics() {
    for ((owner, field) in listOf(ToastsDatabase::class.java to "INSTANCE",
            AppInitializer::class.java to "sInstance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance")) {
        // Reflection with a null receiver sets each static field to null. A field missing from a
        // library's class throws at this point.
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** Does what the system does with the manifest's startup provider on a device. */
fun startWorkManager() {
    // The authority is the app's package plus the androidx-startup suffix under which the provider
    // is registered.
    Robolectric.setupContentProvider(InitializationProvider::class.java,
            "pl.pelsaza.toastsource.androidx-startup")
}

fun setServiceEnabled(enabled: Boolean) {
    val resolver = app().contentResolver
    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (enabled) 1 else 0)
    // Another service is listed before this one, so the service's own parsing of a colon-separated
    // list is exercised. Off writes an empty list.
    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (enabled) "com.other/.Reader:pl.pelsaza.toastsource/pl.pelsaza.toastsource.ToastAccessibilityService" else "")
}

/**
 * A single thread, so offMain blocks run one after another in submission order.
 */
private val background = Executors.newSingleThreadExecutor()

/** Room refuses the main thread, which is the test's own. */
fun <T> offMain(block: () -> T): T = background.submit(block).get(10, TimeUnit.SECONDS)

/**
 * Goes through getDatabase on every call, so it picks up the new instance after resetStatics.
 */
fun dao() = ToastsDatabase.getDatabase(app()).toastsDao()

/** The saved rows, newest first. */
fun savedToasts(): List<ToastEntry> = offMain {
    // A raw query by column name reads the rows without the DAO. The constructor leaves each id at
    // 0.
    ToastsDatabase.getDatabase(app()).query("SELECT * FROM Toasts ORDER BY date DESC", null).use { c ->
        List(c.count) {
            c.moveToPosition(it)
            ToastEntry(c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("name_ascii")),
                    c.getString(c.getColumnIndexOrThrow("name_dest")), c.getLong(c.getColumnIndexOrThrow("date")))
        }
    }
}

/** Lets the AsyncTasks started so far finish, then runs what they posted to the main thread. */
fun finishAsyncTasks() {
    val done = CountDownLatch(1)
    // SERIAL_EXECUTOR runs one task at a time in order, so this marker runs only after every task
    // queued before it.
    AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
    done.await(10, TimeUnit.SECONDS)
    // Then runs the result callbacks those tasks posted to the main looper.
    idle()
}

/**
 * Runs the tasks that are due on Robolectric's paused main looper.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps a dialog's button and lets the main thread handle the tap. */
fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

fun waitFor(what: String, condition: () -> Boolean) {
    // Polls every 10 ms for up to ten seconds and runs the main looper before each check, so
    // posted UI work can satisfy the condition.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}
