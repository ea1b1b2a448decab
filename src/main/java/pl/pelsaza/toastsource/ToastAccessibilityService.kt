/*
 * Watches accessibility events for toasts from other apps, finds each sending app's display label,
 * and can store the toast in a database and repost it as a notification. onAccessibilityEvent
 * filters the events and reads the preferences, then hands work to saveToastToDatabase, which runs
 * in the background, and to showNotification. showNotification groups notifications per package
 * through the groupKeys map, which onServiceConnected clears. Companion helpers check the secure
 * settings to see whether this service is enabled, warn with a notification when the service is
 * destroyed while still enabled, and turn app icons into bitmaps.
 */
package pl.pelsaza.toastsource

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.pelsaza.toastsource.data.SettingsKeys
import pl.pelsaza.toastsource.data.ToastEntry
import pl.pelsaza.toastsource.data.ToastsDatabase

class ToastAccessibilityService : AccessibilityService() {
    /**
     * Maps each package name to the notification id of that package's group summary. The first
     * toast from a package only records the id, and later toasts post or replace the summary under
     * it.
     */
    private val groupKeys = HashMap<String, Int>()

    override fun onServiceConnected() {
        // Clearing the map on connect means that, after a reconnect, the first toast from each
        // package again gets no summary.
        groupKeys.clear()
        super.onServiceConnected()
    }

    override fun onInterrupt() {}
    override fun onDestroy() {
        // The warning is posted only if the secure settings still list this service as enabled
        // when it is destroyed.
        if (isMyServiceEnabled(this)) {
            showServiceKilledNoti(this)
        }
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Handles only notification-state events whose source class name contains "Toast". All
        // other events are logged and dropped.
        if (event.eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED &&
            event.className.toString().contains("Toast")) {
            // Falls back to a placeholder string resource when the event carries no text.
            // Otherwise only the first text entry is used.
            var message = getString(R.string.empty_tast)
            if (event.text.size > 0) {
                message = event.text[0].toString()
            }
            val packageName = event.packageName.toString()
            // Skips toasts that this app raises itself.
            if ("pl.pelsaza.toastsource" == packageName) {
                Log.d(LOG_TAG, "Own toast, ignore.")
                return
            }
            Log.d(LOG_TAG, "Captured message [$message] from [$packageName]")
            var label: String
            // Uses the installed app's label. If the package can't be resolved, the raw package
            // name serves as the label.
            try {
                val packageManager = applicationContext.packageManager
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                label = applicationInfo.loadLabel(packageManager).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                label = packageName
            } catch (e: NullPointerException) {
                label = packageName
            }
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            val saveToDb = sharedPrefs.getBoolean(SettingsKeys.SAVE_TO_DB, false)
            if (saveToDb) {
                // The keep period is stored as a string preference and parsed to an int. The
                // default "0" means nothing is pruned, and a non-numeric value would throw
                // NumberFormatException here.
                val keepPeriod = sharedPrefs.getString(SettingsKeys.DB_KEEP_PERIOD, "0")!!.toInt()
                saveToastToDatabase(packageName, message, label, keepPeriod)
            }
            val showNotification = sharedPrefs.getBoolean(SettingsKeys.SHOW_NOTIFICATION, true)
            if (showNotification) {
                showNotification(packageName, label, message)
            }
        } else {
            Log.d(LOG_TAG, "Not a toast, ignore")
        }
    }

    private fun showNotification(packageName: String, label: String, message: String) {
        // The package name is both the channel id and the group key, so each source app gets its
        // own channel and notification group.
        val builder = NotificationCompat.Builder(applicationContext, packageName)
                .setSmallIcon(R.drawable.ic_stat_announcement)
                .setContentTitle(label)
                .setContentText(message)
                .setShowWhen(true)
                .setGroup(packageName)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        var icon: Drawable? = null

        // Add app icon to notification
        try {
            // A missing icon is tolerated. The notification is then simply built without a large
            // icon.
            icon = applicationContext.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NullPointerException) {
        }
        if (icon != null) {
            builder.setLargeIcon(drawableToBitmap(icon))
        }

        // Channels for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every toast. Creating a channel with an existing id
            // doesn't add a second one, and its name follows the current label.
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(packageName, label, NotificationManager.IMPORTANCE_LOW)
            channel.description = "Toasts from $label app"
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId(packageName)
        }

        // Add copy action
        val copyIntent = Intent(this, NotificationBroadcastReceiver::class.java)
        copyIntent.action = NotificationBroadcastReceiver.COPY_ACTION
        copyIntent.putExtra(Intent.EXTRA_TEXT, message)
        // The request code is the time of day as HHmmssSSS. For example, 14:05:09.123 gives
        // 140509123, and the largest possible value, 235959999, still fits in an Int. A distinct
        // request code keeps this PendingIntent separate, so the copy action carries this toast's
        // message and not an older one.
        val copyIntentId = SimpleDateFormat(ID_FORMAT, Locale.US).format(Date()).toInt()
        val copyPendingIntent = PendingIntent.getBroadcast(applicationContext, copyIntentId, copyIntent, 0)
        builder.addAction(R.drawable.ic_copy, applicationContext.resources.getString(R.string.label_copy),
                copyPendingIntent)

        // Add app info and launch app actions
        val appInfoIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package:" URI makes the settings screen open this particular app's details page.
        appInfoIntent.data = Uri.parse("package:$packageName")
        val appInfoIntentId = SimpleDateFormat(ID_FORMAT, Locale.US).format(Date()).toInt()
        val appInfoPendingIntent = PendingIntent.getActivity(applicationContext, appInfoIntentId, appInfoIntent, 0)
        builder.addAction(R.drawable.ic_info,
                applicationContext.resources.getString(R.string.label_app_info),
                appInfoPendingIntent)
        var launchAppPendingIntent: PendingIntent? = null
        try {
            // This can return null for a package with no launcher activity. A NullPointerException
            // raised while building the PendingIntent is caught, which leaves
            // launchAppPendingIntent null and omits the launch action here and in the summary.
            val launchAppIntent = applicationContext.packageManager.getLaunchIntentForPackage(packageName)
            val launchAppIntentId = SimpleDateFormat(ID_FORMAT, Locale.US).format(Date()).toInt()
            launchAppPendingIntent = PendingIntent.getActivity(applicationContext, launchAppIntentId, launchAppIntent, 0)
            builder.addAction(R.drawable.ic_open,
                    applicationContext.resources.getString(R.string.label_launch_app),
                    launchAppPendingIntent)
        } catch (e: NullPointerException) {
            Log.e(ToastAccessibilityService::class.java.simpleName, "NPE on creating launchAppIntent. PackageName: $packageName")
        }
        // Derived from the time of day like the request codes, so each toast posts a new
        // notification instead of replacing the previous one.
        val notificationId = SimpleDateFormat(ID_FORMAT, Locale.US).format(Date()).toInt()
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // From the second toast of a package onward, an InboxStyle summary is posted under the
        // stored id, replacing the earlier summary for that package.
        if (groupKeys.containsKey(packageName)) {
            val summaryId = groupKeys[packageName]!!
            // Add group summary notification
            val summaryContent = applicationContext.resources.getString(R.string.more_toasts)
            val summaryBuilder = NotificationCompat.Builder(applicationContext, packageName)
                    .setSmallIcon(R.drawable.ic_stat_announcement)
                    .setContentTitle(label)
                    .setContentText(summaryContent)
                    .setShowWhen(true)
                    .setGroup(packageName)
                    .setGroupSummary(true)
                    .setStyle(NotificationCompat.InboxStyle().addLine(message).addLine(summaryContent))
            summaryBuilder.addAction(R.drawable.ic_info,
                    applicationContext.resources.getString(R.string.label_app_info),
                    appInfoPendingIntent)
            if (icon != null) {
                summaryBuilder.setLargeIcon(drawableToBitmap(icon))
            }
            if (launchAppPendingIntent != null) {
                summaryBuilder.addAction(R.drawable.ic_open,
                        applicationContext.resources.getString(R.string.label_launch_app),
                        launchAppPendingIntent)
            }
            notificationManager.notify(summaryId, summaryBuilder.build())
        } else {
            // The id is the map size before insertion. The first package gets 0, the second gets
            // 1, and so on.
            groupKeys[packageName] = groupKeys.size
        }

        // Fire notification!
        notificationManager.notify(notificationId, builder.build())
    }

    private fun saveToastToDatabase(packageName: String, message: String, label: String, keepPeriod: Int) {
        // Database writes run on an AsyncTask background thread. The event handler returns without
        // waiting for them.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                var rowId = ToastsDatabase.getDatabase(application)
                        .toastsDao()
                        .addToast(ToastEntry(message,
                                packageName,
                                label,
                                System.currentTimeMillis()))
                Log.d(LOG_TAG, "item added to db: $rowId")

                // After each insert, a non-zero keep period is looked up in
                // SettingsKeys.period_map, and rows older than the current time minus that
                // duration are deleted. A key missing from the map makes the !! throw.
                if (keepPeriod != 0) {
                    val toastTimestampScope = SettingsKeys.period_map[keepPeriod]
                    val minTimestamp = System.currentTimeMillis() - toastTimestampScope!!
                    // rowId is reused here to hold the number of deleted rows.
                    rowId = ToastsDatabase.getDatabase(application)
                            .toastsDao()
                            .deleteOldToasts(minTimestamp).toLong()
                    Log.d(LOG_TAG, "deleted $rowId old toasts")
                }
                return null
            }
        }.execute()
    }

    companion object {
        private const val LOG_TAG = "ToastAccService"
        const val NOTI_NOT_RUNNING_ID = 123
        const val ID_FORMAT = "HHmmssSSS"
        const val NOTI_SERVICE_CHANNEL = "serviceChannel"

        /**
         * If the global accessibility setting can't be found, the flag stays 0 and the method
         * returns false.
         */
        fun isMyServiceEnabled(context: Context): Boolean {
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                        context.applicationContext.contentResolver,
                        Settings.Secure.ACCESSIBILITY_ENABLED)
                Log.d(LOG_TAG, "isEnabled = $accessibilityEnabled")
            } catch (e: Settings.SettingNotFoundException) {
                Log.e(LOG_TAG, "General accessibility setting not found: " + e.message)
            }
            if (accessibilityEnabled == 1) {
                val settingValue = Settings.Secure.getString(
                        context.applicationContext.contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                if (settingValue != null) {
                    val serviceString = "pl.pelsaza.toastsource/pl.pelsaza.toastsource.ToastAccessibilityService"
                    // ENABLED_ACCESSIBILITY_SERVICES holds colon-separated component names, and
                    // trailing empty pieces are dropped. Each name is compared case-insensitively
                    // with this service's full component name.
                    val splitter = settingValue.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (splitterString in splitter) {
                        Log.d(LOG_TAG, "Checking service : $splitterString")
                        if (splitterString.equals(serviceString, ignoreCase = true)) {
                            Log.d(LOG_TAG, "My service is enabled!")
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Returns true as soon as a running service's class name equals this class's fully
         * qualified name.
         */
        fun isMyServiceRunning(context: Context): Boolean {
            val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                Log.d(LOG_TAG, "Checking service : " + service.service)
                if (ToastAccessibilityService::class.java.name == service.service.className) {
                    Log.d(LOG_TAG, "My service is running!")
                    return true
                }
            }
            return false
        }

        fun showServiceKilledNoti(context: Context) {
            // The fixed id NOTI_NOT_RUNNING_ID means repeated kills replace one warning instead of
            // stacking new ones.
            val builder = NotificationCompat.Builder(context, NOTI_SERVICE_CHANNEL)
            builder.setSmallIcon(R.drawable.ic_stat_announcement)
                    .setContentTitle(context.getString(R.string.service_killed_title))
                    .setContentText(context.getString(R.string.service_killed_content))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // On API 26+ the warning uses its own low-importance channel, separate from the
                // per-package toast channels.
                val channel = NotificationChannel(NOTI_SERVICE_CHANNEL, context.getString(R.string.noti_channel_service), NotificationManager.IMPORTANCE_LOW)
                channel.setShowBadge(false)
                notificationManager.createNotificationChannel(channel)
                builder.setChannelId(NOTI_SERVICE_CHANNEL)
            }
            // Tapping the warning opens the system accessibility settings, where the user can turn
            // the service back on.
            val resultIntent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            builder.setContentIntent(PendingIntent.getActivity(context,
                    SimpleDateFormat(ID_FORMAT, Locale.US).format(Date()).toInt(),
                    resultIntent,
                    0))

            // Fire notification!
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(NOTI_NOT_RUNNING_ID, builder.build())
        }

        /**
         * Returns the drawable's own bitmap when it has one. Otherwise it renders the drawable
         * into a new ARGB_8888 bitmap.
         */
        fun drawableToBitmap(drawable: Drawable): Bitmap? {
            val bitmap: Bitmap
            // Drawables with no intrinsic size, such as a plain colour, report -1 here. They are
            // rendered into a 1x1 bitmap.
            if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
            } else {
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            }
            // A BitmapDrawable's existing bitmap is returned directly, without drawing.
            if (drawable is BitmapDrawable) {
                if (drawable.bitmap != null) {
                    return drawable.bitmap
                }
            }
            val canvas = Canvas(bitmap)
            // Setting the bounds to the canvas size makes the drawable fill the whole bitmap when
            // drawn.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
