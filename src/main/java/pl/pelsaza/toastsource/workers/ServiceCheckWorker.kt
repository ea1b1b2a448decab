/*
 * Calls ToastAccessibilityService.showServiceKilledNoti only when isMyServiceEnabled returns true
 * and isMyServiceRunning returns false. The work returns success in every case, so WorkManager
 * never retries it.
 */
package pl.pelsaza.toastsource.workers

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import pl.pelsaza.toastsource.ToastAccessibilityService

class ServiceCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val mContext: Context = context

    override fun doWork(): ListenableWorker.Result {
        if (ToastAccessibilityService.isMyServiceEnabled(mContext) && !ToastAccessibilityService.isMyServiceRunning(mContext)) {
            ToastAccessibilityService.showServiceKilledNoti(mContext)
        }

        return ListenableWorker.Result.success()
    }
}
