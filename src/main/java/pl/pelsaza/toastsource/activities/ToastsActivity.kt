/*
 * Shows stored toast entries in a RecyclerView and lets the user search them as text, filter them
 * by a date range, select several to delete, or clear all of them. Data comes from ToastsViewModel
 * LiveData, and an observer hands each emitted list to ToastsAdapter.swapData; mShownToasts holds
 * the one source being observed at a time. The filter dialog writes startTimestamp and
 * endTimestamp, which filterToastWithDate then reads. A long click starts an action mode, taps
 * then go through toggleSelection, and ending the mode clears the adapter's selection.
 */
package pl.pelsaza.toastsource.activities

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Calendar
import pl.pelsaza.toastsource.R
import pl.pelsaza.toastsource.ToastsAdapter
import pl.pelsaza.toastsource.data.ToastEntry
import pl.pelsaza.toastsource.data.ToastsViewModel

class ToastsActivity : AppCompatActivity() {

    private var mRvAdapter: ToastsAdapter? = null

    private var mViewModel: ToastsViewModel? = null

    /**
     * The list being shown. Its observer is removed when another list replaces it.
     */
    private var mShownToasts: LiveData<List<ToastEntry>>? = null

    /**
     * Set once in onCreate and not changed afterwards. It is the latest date the end picker allows
     * and the value both timestamps return to on reset.
     */
    private var nowDate: Calendar? = null

    /**
     * Stays -1 only until onCreate sets it to the creation time, so the first dialog shows the
     * same day for start and end.
     */
    internal var startTimestamp = -1L

    internal var endTimestamp = -1L

    /**
     * True only after a valid date filter has been applied. While it is false, the reset button in
     * the filter dialog is disabled.
     */
    internal var mFiltered = false

    /**
     * Non-null while the selection action mode is active. Plain taps toggle selection only in this
     * state.
     */
    internal var mActionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toasts)

        val rv = findViewById<RecyclerView>(R.id.recyclerView)

        mRvAdapter = ToastsAdapter(this, object : ToastsAdapter.ClickListener {
            override fun onItemClicked(position: Int) {
                if (mActionMode != null) {
                    toggleSelection(position)
                }
            }

            // Starts the action mode if none is running, then always toggles the pressed row.
            // Returning true consumes the long click.
            override fun onItemLongClicked(position: Int): Boolean {
                if (mActionMode == null) {
                    var cb = object : ActionMode.Callback {
                        override fun onCreateActionMode(mode: ActionMode,
                                                        menu: Menu): Boolean {
                            val inflater = mode.menuInflater
                            inflater.inflate(R.menu.menu_toasts_action, menu)
                            return true
                        }

                        override fun onActionItemClicked(mode: ActionMode,
                                                         item: MenuItem): Boolean {
                            return when (item.itemId) {
                                R.id.action_delete -> {
                                    // The selection is read before mode.finish below, because
                                    // finishing runs onDestroyActionMode, which clears the
                                    // selection.
                                    val toDelete = mRvAdapter!!.selectedItems
                                    mViewModel!!.deleteItems(toDelete, object: ToastsViewModel.TaskCallback {
                                        override fun onTaskFinished(count: Int?) {
                                            // A null or zero count counts as failure. For example,
                                            // deleting three rows shows "Deleted 3 items".
                                            if (count != null && count > 0)
                                                Toast.makeText(this@ToastsActivity, String.format("Deleted %d items", count), Toast.LENGTH_SHORT).show()
                                            else
                                                Toast.makeText(this@ToastsActivity, "Delete failed", Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                    mode.finish()
                                    true
                                }
                                else -> false
                            }
                        }

                        // Runs whether the mode ends from the delete action, from toggleSelection
                        // reaching zero, or from the user dismissing it.
                        override fun onDestroyActionMode(mode: ActionMode) {
                            mRvAdapter!!.clearSelection()
                            mRvAdapter!!.actionModeEnabled = false
                            mActionMode = null
                        }

                        // The menu inflated in onCreateActionMode never changes, so the invalidate
                        // calls in toggleSelection do not update it.
                        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                            return false
                        }
                    }
                    mActionMode = startSupportActionMode(cb)
                }

                mRvAdapter!!.actionModeEnabled = true
                toggleSelection(position)
                return true
            }
        });

        rv.adapter = mRvAdapter
        rv.setHasFixedSize(true)
        val llm = LinearLayoutManager(this);
        llm.orientation = LinearLayoutManager.VERTICAL;
        rv.layoutManager = llm;

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showFilterDialog()
            }
        })

        // Start and end both begin at this same instant, which is the creation time.
        nowDate = Calendar.getInstance()
        startTimestamp = nowDate!!.timeInMillis
        endTimestamp = nowDate!!.timeInMillis

        // This must be assigned before showAllToasts, which dereferences it with !!.
        mViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(ToastsViewModel::class.java)

        showAllToasts()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toasts, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = getString(R.string.menu_search)
        // Both typing and submitting filter the list on every change. Returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                searchToast(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                searchToast(query)
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The result of super is ignored, and the method always reports the item as handled.
        super.onOptionsItemSelected(item)

        when (id) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.clear_toasts -> {
                var dialogClearDb = AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                dialogClearDb.setTitle(R.string.dialog_clear_db_title)
                dialogClearDb.setMessage(R.string.dialog_clear_db_message)
                dialogClearDb.setPositiveButton(R.string.dialog_yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // Runs only after the user confirms. The result is reported the same way
                        // as a multi-item delete.
                        mViewModel!!.deleteAll(object: ToastsViewModel.TaskCallback {
                            override fun onTaskFinished(count: Int?) {
                                if (count != null && count > 0)
                                    Toast.makeText(this@ToastsActivity, String.format("Deleted %d items", count), Toast.LENGTH_SHORT).show()
                                else
                                    Toast.makeText(this@ToastsActivity, "Delete failed", Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                })
                // A null listener means "no" just dismisses the dialog.
                dialogClearDb.setNegativeButton(R.string.dialog_no, null)
                dialogClearDb.show()
            }
        }

        return true
    }

    private fun showAllToasts() {
        // Detaching the old source first stops a list that is no longer shown from calling
        // swapData again.
        mShownToasts?.removeObservers(this)
        mShownToasts = mViewModel!!.toastsList
        mShownToasts!!.observe(this, Observer<List<ToastEntry>>{
            x -> mRvAdapter!!.swapData(x)
        })
    }

    /**
     * Replaces the shown list with entries between the two shared timestamps. The OK handler in
     * showFilterDialog calls it only when start <= end.
     */
    internal fun filterToastWithDate() {
        mShownToasts?.removeObservers(this)
        mShownToasts = mViewModel!!.getToastsFilteredByDate(startTimestamp, endTimestamp)
        mShownToasts!!.observe(this, Observer<List<ToastEntry>>{
            x -> mRvAdapter!!.swapData(x)
        })
    }

    private fun showFilterDialog() {
        val dialog = AlertDialog.Builder(this)

        dialog.setTitle(R.string.dialog_filter_by_date)
        val dialogLayout = this.layoutInflater.inflate(R.layout.dialog_layout, null)
        dialog.setView(dialogLayout)
        val textViewStartDate = dialogLayout.findViewById<TextView>(R.id.edit_start_date)
        val textViewEndDate = dialogLayout.findViewById<TextView>(R.id.edit_end_date)

        // Formats dates in the default locale's date style, with no time shown.
        val sdf = SimpleDateFormat.getDateInstance()
        // These calendars are built from the timestamps when the dialog opens, and the pickers
        // start on these dates.
        val startDate = Calendar.getInstance()
        startDate.timeInMillis = startTimestamp
        textViewStartDate.text = sdf.format(startDate.time)
        val endDate = Calendar.getInstance()
        endDate.timeInMillis = endTimestamp
        textViewEndDate.text = sdf.format(endDate.time)

        val startDateChangeListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val selected = Calendar.getInstance()
            // Start is set to 00:00:00 and end to 23:59:59 on the chosen days. So picking 5 March
            // for both covers the whole of that day.
            selected.set(year, month, day, 0, 0, 0)
            textViewStartDate.text = sdf.format(selected.time)
            startTimestamp = selected.timeInMillis
        }

        textViewStartDate.setOnClickListener {
            val dpd = DatePickerDialog(this, startDateChangeListener, startDate[Calendar.YEAR], startDate[Calendar.MONTH], startDate[Calendar.DAY_OF_MONTH])
            // The start cannot be picked later than the current end.
            dpd.datePicker.maxDate = endTimestamp
            dpd.show()
        }

        val endDateChangeListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val selected = Calendar.getInstance()
            selected.set(year, month, day, 23, 59, 59)
            textViewEndDate.text = sdf.format(selected.time)
            endTimestamp = selected.timeInMillis
        }

        textViewEndDate.setOnClickListener {
            val dpd = DatePickerDialog(this, endDateChangeListener, endDate[Calendar.YEAR], endDate[Calendar.MONTH], endDate[Calendar.DAY_OF_MONTH])
            // The end cannot be before the current start or after nowDate.
            dpd.datePicker.minDate = startTimestamp
            dpd.datePicker.maxDate = nowDate!!.timeInMillis
            dpd.show()
        }

        // The listener is null here because a handler that can keep the dialog open is attached in
        // onShow.
        dialog.setPositiveButton(R.string.dialog_button_filter, null)
        dialog.setNegativeButton(R.string.dialog_button_reset_filter, object : DialogInterface.OnClickListener {
            // Goes back to the full list and clears the filter flag. Both timestamps return to the
            // creation time, so the next dialog shows a single day again.
            override fun onClick(di: DialogInterface?, i: Int) {
                showAllToasts()
                mRvAdapter!!.mode = 0
                mFiltered = false
                endTimestamp = nowDate!!.timeInMillis
                startTimestamp = endTimestamp
            }
        })
        val alert = dialog.create()
        alert.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface?) {
                val alertDialog = di as AlertDialog
                val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                // Replaces the default handler so the dialog stays open on an invalid range
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        try {
                            // For example, a start of 5 March 00:00 and an end of 4 March 23:59:59
                            // fail this check. The error toast is shown and the dialog stays open.
                            if (startTimestamp <= endTimestamp) {
                                filterToastWithDate()
                                // The same mode value that searchToast sets for a non-empty query.
                                // mode = 0 in the reset handler restores the unfiltered mode.
                                mRvAdapter!!.mode = ToastsAdapter.NO_SEARCH_RESULT
                                mFiltered = true
                                di.dismiss()
                            } else {
                                Toast.makeText(this@ToastsActivity, R.string.dialog_error_wrong_date, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Any exception thrown while applying the filter is logged, and the
                            // dialog stays as it is.
                            Log.e(LOG_TAG, e.message)
                        }
                    }
                })
                val secondButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                // Reset is offered only after a date filter has been applied.
                if (!mFiltered) {
                    secondButton.isEnabled = false
                }
            }
        })
        alert.show()
    }

    /**
     * Filtering is delegated to the adapter's Filter. An empty query sets the adapter mode back to
     * 0, and any other query sets NO_SEARCH_RESULT.
     */
    fun searchToast(query: String) {
        val filter = mRvAdapter!!.filter
        filter.filter(query)
        if (query.isNotEmpty()) {
            mRvAdapter!!.mode = ToastsAdapter.NO_SEARCH_RESULT
        }
        else {
            mRvAdapter!!.mode = 0
        }
    }

    /**
     * Requires an active action mode, because mActionMode is dereferenced with !!. When the last
     * selected row is deselected, the mode finishes, and that runs onDestroyActionMode.
     */
    internal fun toggleSelection(position: Int) {
        mRvAdapter!!.toggleSelection(position)
        val count = mRvAdapter!!.selectedItemCount

        if (count == 0) {
            mActionMode!!.finish()
        } else {
            // The selected count is formatted into title_selected, for example 3 for three
            // selected rows.
            mActionMode!!.title = getString(R.string.title_selected, count)
            mActionMode!!.invalidate()
        }
    }

    companion object {

        /**
         * Used as the tag for the error log in the filter dialog.
         */
        internal val LOG_TAG = ToastsActivity::class.java.simpleName
    }

}
