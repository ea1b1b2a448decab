/*
 * Gives the UI access to toast entries and runs deletions off the main thread. Reads return Room
 * LiveData straight from the DAO. Each delete goes through an AsyncTask whose doInBackground calls
 * the DAO and whose onPostExecute passes the deleted-row count to the caller's TaskCallback on the
 * main thread.
 */
package pl.pelsaza.toastsource.data

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class ToastsViewModel(application: Application) : AndroidViewModel(application) {
    private val toastsDatabase: ToastsDatabase = ToastsDatabase.getDatabase(getApplication())

    /**
     * The getter asks the DAO again on each access, so two reads return two distinct LiveData
     * objects.
     */
    val toastsList: LiveData<List<ToastEntry>>
        get() {
            return toastsDatabase.toastsDao().getAllToasts()
        }

    fun getToastsFilteredByDate(startTimestamp: Long, endTimestamp: Long): LiveData<List<ToastEntry>> {
        return toastsDatabase.toastsDao().getToastsWithDate(startTimestamp, endTimestamp)
    }

    /**
     * Wraps the single entry in an array so it uses the same batch delete path as deleteItems.
     */
    fun deleteItem(toast: ToastEntry, callback: TaskCallback) {
        val toasts = ArrayList<ToastEntry>()

        toasts.add(toast)

        val task = DeleteToastsTask(callback, toastsDatabase)
        task.execute(toasts.toTypedArray())
    }

    fun deleteItems(toasts: List<ToastEntry>, callback: TaskCallback) {
        val task = DeleteToastsTask(callback, toastsDatabase)
        task.execute(toasts.toTypedArray())
    }

    fun deleteAll(callback: TaskCallback) {
        val task = DeleteAllToastsTask(callback, toastsDatabase)
        task.execute()
    }

    private class DeleteToastsTask internal constructor(private val callback: TaskCallback?, private val db: ToastsDatabase) : AsyncTask<Array<ToastEntry>, Void, Int>() {

        /**
         * Only the first vararg element is read; every caller here executes this task with exactly
         * one array.
         */
        override fun doInBackground(vararg toasts: Array<ToastEntry>): Int? {

            return db.toastsDao().deleteToast(toasts[0])

        }

        override fun onPostExecute(count: Int?) {
            // When the callback is null, the count is dropped without notice.
            callback?.onTaskFinished(count)
        }
    }

    private class DeleteAllToastsTask internal constructor(private val callback: TaskCallback?, private val db: ToastsDatabase) : AsyncTask<Void, Void, Int>() {

        override fun doInBackground(vararg params: Void): Int? {

            return db.toastsDao().deleteAll()

        }

        override fun onPostExecute(count: Int?) {
            callback?.onTaskFinished(count)
        }
    }

    interface TaskCallback {
        fun onTaskFinished(count: Int?)
    }
}
