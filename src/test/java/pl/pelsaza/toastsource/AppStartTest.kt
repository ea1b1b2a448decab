/*
 * Robolectric smoke tests that open the two main screens. One test resolves the package's launch
 * intent, checks that it points at PreferencesActivity, and reads the settings rows. The other
 * opens ToastsActivity on an empty database and waits for its placeholder row. Each test clears
 * static singletons before it starts WorkManager.
 */
package pl.pelsaza.toastsource

import android.content.Intent
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pl.pelsaza.toastsource.activities.PreferencesActivity
import pl.pelsaza.toastsource.activities.ToastsActivity

/** Starts the app's screens as the system does. The README's start command runs this class. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() {
        // The singletons are cleared first, so the startup provider set up next builds WorkManager
        // for this test's application and not the previous one.
        resetStatics()
        startWorkManager()
    }

    @Test
    fun launcherOpensTheSettingsScreen() {
        // This resolves the launcher entry the way the home screen does, so a wrong manifest
        // category would fail here.
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        assertEquals(PreferencesActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(PreferencesActivity::class.java, launch).setup().get()
        val screen = (activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat).preferenceScreen
        // Collects the top-level row titles in screen order, and the version row is expected last.
        val titles = (0 until screen.preferenceCount).map { screen.getPreference(it).title.toString() }
        println("Settings screen: " + titles.joinToString(" | "))
        assertEquals("Version 2.4.1 (24)", titles.last())
        // preferenceCount counts only the screen's direct children, so rows nested in a category
        // would not add to this number.
        assertEquals(7, screen.preferenceCount)
    }

    @Test
    fun toastListOpensWithTheEmptyRow() {
        val intent = Intent(app(), ToastsActivity::class.java)
        val activity = Robolectric.buildActivity(ToastsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills asynchronously, so the test polls until exactly one child, the
        // empty-state row, is laid out.
        waitFor("the empty row") { list.childCount == 1 }
        assertEquals("No items yet", list.getChildAt(0).findViewById<TextView>(R.id.empty_message).text.toString())
    }
}
