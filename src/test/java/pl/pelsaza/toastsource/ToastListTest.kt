/*
 * Robolectric tests of ToastsActivity's list. Rows saved through the DAO show newest first, and
 * the card buttons copy, open app details or launch the app. Search filters by text, package or
 * name in any case, the date dialog narrows the rows to a range, long-press selection deletes the
 * chosen rows, and the menu clears them all. The list updates asynchronously, so every check polls
 * through assertShows.
 */
package pl.pelsaza.toastsource

import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.pelsaza.toastsource.activities.PreferencesActivity
import pl.pelsaza.toastsource.activities.ToastsActivity
import pl.pelsaza.toastsource.data.ToastEntry

@RunWith(RobolectricTestRunner::class)
class ToastListTest {
    /**
     * Fixed when the test class is built, so every row in a test is placed relative to one
     * instant.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3600000L
    private val day = 24 * hour

    @Before
    fun setUp() {
        resetStatics()
    }

    /**
     * Inserts on the background thread, because Room refuses the main thread.
     */
    private fun save(vararg toasts: ToastEntry) = offMain { toasts.forEach { dao().addToast(it) } }

    private fun launch(): ToastsActivity =
            Robolectric.buildActivity(ToastsActivity::class.java, Intent(app(), ToastsActivity::class.java)).setup().get()

    private val ToastsActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun ToastsActivity.card(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Reads each laid-out row's toast text, or the empty-state message when the row is a
     * placeholder.
     */
    private fun ToastsActivity.shown() = (0 until list.childCount).map {
        val row = list.getChildAt(it)
        (row.findViewById<TextView>(R.id.toast_text) ?: row.findViewById(R.id.empty_message)).text.toString()
    }

    /** Waits until the list shows these rows, in this order. */
    private fun ToastsActivity.assertShows(vararg rows: String) {
        // A timed-out poll only says it timed out. Asserting once more gives a message that
        // compares the expected and the shown rows.
        try {
            waitFor("the rows") { shown() == rows.toList() }
        } catch (e: AssertionError) {
            assertEquals(rows.toList(), shown())
        }
    }

    /**
     * The search and clear items live on this toolbar's menu.
     */
    private val ToastsActivity.toolbarMenu get() = findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun shownDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun cardsShowNewestFirstAndTheirButtonsAct() {
        save(ToastEntry("Saved", "com.example.notes", "Notes", now - 2 * hour))
        val activity = launch()
        activity.assertShows("Saved")
        // com.example.notes is not installed, so its launch button goes; the card then shows a newer toast.
        val notInstalledLaunch = activity.card(0).findViewById<View>(R.id.launch_button)
        // Tapping launch for an app that is not installed hides the button.
        notInstalledLaunch.performClick()
        assertEquals(View.GONE, notInstalledLaunch.visibility)
        save(ToastEntry("Code 4711", "pl.pelsaza.toastsource", "Toasts", now - hour))
        activity.assertShows("Code 4711", "Saved")
        val card = activity.card(0)
        // The same view object shows the holder was reused for the newer toast. Its launch button
        // must come back for a launchable package, which the test checks further down.
        assertTrue(card.findViewById<View>(R.id.launch_button) === notInstalledLaunch)
        assertEquals("Toasts", card.findViewById<TextView>(R.id.appNameLabel).text.toString())
        assertTrue(card.findViewById<TextView>(R.id.timeTextView).text.isNotEmpty())

        val buttons = card.findViewById<View>(R.id.buttons_line)
        // The button row stays collapsed until the card is tapped.
        assertEquals(View.GONE, buttons.visibility)
        card.findViewById<View>(R.id.toast_card).performClick()
        assertEquals(View.VISIBLE, buttons.visibility)

        card.findViewById<View>(R.id.copy_button).performClick()
        assertEquals("Code 4711", app().getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        card.findViewById<View>(R.id.info_button).performClick()
        val info = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        // The details intent carries the row's package as a package: URI.
        assertEquals("package:pl.pelsaza.toastsource", info.dataString)
        assertEquals(View.VISIBLE, notInstalledLaunch.visibility)
        notInstalledLaunch.performClick()
        // The app's own package launches into its launcher activity, PreferencesActivity.
        assertEquals(PreferencesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchKeepsMatchingCardsInAnyCase() {
        save(ToastEntry("Saved", "com.example.notes", "Notes", now - 3 * hour),
                ToastEntry("Code 4711", "com.example.bank", "Bank", now - 2 * hour),
                ToastEntry("Sent", "com.example.post", "Mail", now - hour))
        val activity = launch()
        activity.assertShows("Sent", "Code 4711", "Saved")

        val searchItem = activity.toolbarMenu.findItem(R.id.action_search)
        searchItem.expandActionView()
        val search = searchItem.actionView as SearchView
        // Matching ignores case: "code" hits the text, "NOTES" the name and package, and "Post"
        // only the package.
        search.setQuery("code", false)
        activity.assertShows("Code 4711")
        search.setQuery("NOTES", false)
        activity.assertShows("Saved")
        search.setQuery("Post", false)
        activity.assertShows("Sent")
        search.setQuery("nowhere", false)
        // No match shows a placeholder row, not an empty list.
        activity.assertShows("No results")
        search.setQuery("", false)
        // An empty query brings back every row.
        activity.assertShows("Sent", "Code 4711", "Saved")
    }

    /** Opens a date field's picker and picks the day of the given time. */
    private fun pick(dateField: TextView, time: Long) {
        dateField.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val day = Calendar.getInstance().apply { timeInMillis = time }
        // Calendar's month is zero-based, as is the picker's, so the value passes through
        // unchanged.
        picker.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun dateFilterShowsTheChosenDays() {
        save(ToastEntry("three days ago", "com.example.notes", "Notes", now - 3 * day),
                ToastEntry("yesterday", "com.example.notes", "Notes", now - day),
                ToastEntry("today", "com.example.notes", "Notes", now))
        val activity = launch()
        activity.assertShows("today", "yesterday", "three days ago")
        val fab = activity.findViewById<View>(R.id.fab)

        fab.performClick()
        var dialog = shownDialog()
        // Only a start date of yesterday is set. Rows from that day on stay, whatever their time
        // of day, and the row three days old goes.
        pick(dialog.findViewById(R.id.edit_start_date)!!, now - day)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(!dialog.isShowing)
        // Sorted, because only the membership of the filtered rows is checked here.
        waitFor("the filter") { activity.shown().sorted() == listOf("today", "yesterday") }
        val rowCounts = mutableListOf<Int>()
        // Records the item count at every full refresh. The check below needs each refresh to hold
        // all three filtered rows, so no refresh may show an unfiltered or empty list on the way.
        activity.list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { rowCounts.add(activity.list.adapter!!.itemCount) }
        })
        save(ToastEntry("an hour ago", "com.example.notes", "Notes", now - hour))
        waitFor("the new toast") { activity.shown().sorted() == listOf("an hour ago", "today", "yesterday") }
        // Leaves time for late refreshes to arrive before the counts are compared.
        Thread.sleep(200)
        idle()
        assertEquals(listOf(3), rowCounts.distinct())

        fab.performClick()
        // The negative button is expected to drop the filter and bring back all four rows.
        shownDialog().press(DialogInterface.BUTTON_NEGATIVE)
        activity.assertShows("today", "an hour ago", "yesterday", "three days ago")

        fab.performClick()
        dialog = shownDialog()
        // The end is set to three days ago and then the start to yesterday, so the end falls
        // before the start.
        pick(dialog.findViewById(R.id.edit_end_date)!!, now - 3 * day)
        pick(dialog.findViewById(R.id.edit_start_date)!!, now - day)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // The dialog refuses the range with a toast and stays open.
        assertEquals("The end date is before the start date", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun selectedCardsAreDeleted() {
        save(ToastEntry("first", "com.example.notes", "Notes", now - 3 * hour),
                ToastEntry("second", "com.example.notes", "Notes", now - 2 * hour),
                ToastEntry("third", "com.example.notes", "Notes", now - hour))
        val activity = launch()
        activity.assertShows("third", "second", "first")

        // A long press starts selection mode with that card. Later plain taps toggle cards in and
        // out, as the counts show.
        activity.card(0).findViewById<View>(R.id.toast_card).performLongClick()
        assertEquals("1 selected", activity.mActionMode!!.title)
        activity.card(1).findViewById<View>(R.id.toast_card).performClick()
        assertEquals("2 selected", activity.mActionMode!!.title)
        activity.card(1).findViewById<View>(R.id.toast_card).performClick()
        assertEquals("1 selected", activity.mActionMode!!.title)
        activity.card(2).findViewById<View>(R.id.toast_card).performClick()
        assertEquals("2 selected", activity.mActionMode!!.title)

        // The first and third rows were selected, so only "second" should remain in the list and
        // in the table.
        activity.mActionMode!!.menu.performIdentifierAction(R.id.action_delete, 0)
        waitFor("the delete") { ShadowToast.getTextOfLatestToast() == "Deleted 2 items" }
        activity.assertShows("second")
        assertEquals(listOf("second"), savedToasts().map { it.toastText })
    }

    @Test
    fun menuClearDeletesAllAndReportsTheCount() {
        save(ToastEntry("first", "com.example.notes", "Notes", now - 2 * hour),
                ToastEntry("second", "com.example.notes", "Notes", now - hour))
        val activity = launch()
        activity.assertShows("second", "first")

        // Clear asks for confirmation first. Confirming deletes every row and reports the count in
        // a toast.
        activity.toolbarMenu.performIdentifierAction(R.id.clear_toasts, 0)
        shownDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor("the clear") { ShadowToast.getTextOfLatestToast() == "Deleted 2 items" }
        activity.assertShows("No items yet")
        assertTrue(savedToasts().isEmpty())
    }
}
