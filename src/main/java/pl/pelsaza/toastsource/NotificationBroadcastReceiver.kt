/*
 * Handles the broadcast from a notification's copy action. When the intent's action matches
 * COPY_ACTION, it puts the EXTRA_TEXT string on the primary clip and confirms with a short toast.
 * Any other action is ignored.
 */
package pl.pelsaza.toastsource

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Receives the copy action of the notifications that ToastAccessibilityService posts and puts the
 * toast's text, sent as EXTRA_TEXT, on the clipboard, as the list's copy button does.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The constant is on the left, so an intent with a null action compares false and nothing
        // is copied.
        if (COPY_ACTION == intent.action) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("someLabel", intent.getStringExtra(Intent.EXTRA_TEXT))
            clipboard.setPrimaryClip(clip)

            Toast.makeText(context, R.string.toast_code_copied, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * This action string has to match the intent the notification's copy action sends, or
         * onReceive skips it.
         */
        const val COPY_ACTION = "pl.pelsaza.toastsource.COPY_ACTION"
    }
}
