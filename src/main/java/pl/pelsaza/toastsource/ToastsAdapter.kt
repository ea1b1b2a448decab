/*
 * Shows captured toast messages in a RecyclerView as cards, with a text filter, a multi-selection
 * used in action mode, and a single placeholder row when nothing matches. Data enters through
 * swapData, which stores the full list and a shown copy. The Filter narrows the full list into the
 * shown list, and every position the adapter uses indexes that shown list. Selections are kept as
 * positions into the shown list together with the entry ids. Each card row reads actionModeEnabled
 * and the selection when it is tapped or bound, while the placeholder row reads mode to pick its
 * message.
 */
package pl.pelsaza.toastsource

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import pl.pelsaza.toastsource.data.ToastEntry

/**
 * mContext is used for the package manager, starting activities, the clipboard and the locale date
 * formats. mClickListener receives row positions for long clicks, and for taps while action mode
 * is on.
 */
class ToastsAdapter(private val mContext: Context, private val mClickListener: ClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private val LOG_TAG = ToastsAdapter::class.java.simpleName

    /**
     * This view type must differ from the default 0 that super.getItemViewType returns for card
     * rows, so the two kinds of holder never mix.
     */
    private val EMPTY_VIEW = 10

    /**
     * Only the placeholder row reads this. NO_SEARCH_RESULT selects the no-results text and any
     * other value selects the no-items text, so it must be set before the adapter is notified.
     */
    var mode: Int = 0

    /**
     * When true, a tap on a card goes to mClickListener instead of opening or closing the card's
     * button row.
     */
    var actionModeEnabled = false

    /**
     * This holds the full unfiltered list and is null until the first swapData; the filter treats
     * null as an empty list.
     */
    private var mToastsList: MutableList<ToastEntry>? = null
    /**
     * Rows show this list, so every adapter position and selection key indexes into it rather than
     * into mToastsList.
     */
    private var mFilteredList : MutableList<ToastEntry> = mutableListOf()
    /**
     * The key is a position in mFilteredList and the value is that entry's id. A missing key means
     * the row is not selected.
     */
    private val mSelectedItems: SparseIntArray = SparseIntArray()

    val selectedItemCount: Int
        get() = mSelectedItems.size()

    val selectedItems: List<ToastEntry>
        get() {
            val items: MutableList<ToastEntry> = ArrayList()
            for (i in 0 until mSelectedItems.size()) {
                // SparseIntArray keeps its keys sorted, so the result is in ascending position
                // order. Selected positions {4, 1} give the entries at 1 and then 4.
                items.add(mFilteredList[mSelectedItems.keyAt(i)])
            }
            return items
        }

    interface ClickListener {
        fun onItemClicked(position: Int)
        fun onItemLongClicked(position: Int): Boolean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == EMPTY_VIEW) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_row, parent, false)
            return EmptyViewHolder(view)
        }

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_toast, parent, false)
        return ToastViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ToastViewHolder) {
            // time is force-unwrapped, so an entry whose time is null throws here; the text fields
            // fall back to empty strings instead.
            val toastEntry = mFilteredList[position]
            val toastText : String = toastEntry.toastText ?: ""
            val appPackage : String = toastEntry.appPackage ?: ""
            val appName : String = toastEntry.appName ?: ""
            val time : Long = toastEntry.time!!

            holder.bind(toastText, appPackage, appName, time)
        }
        else if (holder is EmptyViewHolder) {
            holder.bind(mode)
        }
    }

    override fun getItemCount(): Int {
        // An empty list still reports one item so that the placeholder row shows: 0 entries give 1
        // and 3 entries give 3.
        return if (mFilteredList.isNotEmpty()) {
            mFilteredList.size
        } else {
            1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (mFilteredList.isEmpty()) {
            EMPTY_VIEW
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * Both lists get the new entries, so the whole new list shows even if a query was active
     * before. The lists are separate objects, so later filtering never changes the full list.
     */
    fun swapData(newToastsList: List<ToastEntry>) {
        mToastsList = newToastsList.toMutableList()
        mFilteredList.clear()
        mFilteredList.addAll(newToastsList)
        notifyDataSetChanged()
    }

    fun isSelected(position: Int): Boolean {
        // The -1 default marks a missing key, and any stored id of 0 or more counts as selected.
        return mSelectedItems[position, -1] >= 0
    }

    fun toggleSelection(position: Int) {
        if (mSelectedItems[position, -1] >= 0) {
            mSelectedItems.delete(position)
        } else {
            // The entry id is stored beside the position so that a selected slot is not left
            // empty.
            mSelectedItems.put(position, mFilteredList[position].id)
        }
        notifyItemChanged(position)
    }

    fun clearSelection() {
        // This notifies the key at each index below both the shown size and the selection count.
        // The rebinds run after clear(), so each affected row unhighlights.
        for (i in mFilteredList.indices) {
            if (i > -1 && i < mSelectedItems.size()) {
                notifyItemChanged(mSelectedItems.keyAt(i))
            }
        }
        mSelectedItems.clear()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this method on a worker thread. Matching is a case-insensitive substring
             * test on the text, app name and package: "MAIL" becomes "mail" and matches an app
             * name such as "Mail App".
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString().toLowerCase()
                val filteredList = ArrayList<ToastEntry>()

                val mToastsListFilter = mToastsList ?: emptyList<ToastEntry>()

                // An empty query copies the full list back, which undoes any earlier filter.
                if (charString.isEmpty()) {
                    filteredList.addAll(mToastsListFilter)
                } else {
                    for(entry in mToastsListFilter) {
                        val inMessage = entry.toastText?.toLowerCase()?.contains(charString) ?: false
                        val inAppName = entry.appName?.toLowerCase()?.contains(charString) ?: false
                        val inAppPackage = entry.appPackage?.toLowerCase()?.contains(charString) ?: false

                        if (inMessage || inAppName || inAppPackage) {
                            filteredList.add(entry)
                        }
                    }
                }

                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // This runs on the main thread and replaces the list object instead of editing it.
                // The cast holds because performFiltering always returns an ArrayList.
                mFilteredList = filterResults.values as ArrayList<ToastEntry>
                notifyDataSetChanged()
            }
        }
    }

    inner class ToastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text: TextView
        private val appNameLabel: TextView
        private val timeLabel: TextView
        private val appIcon: ImageView
        private val infoButton: Button
        private val launchButton: Button
        private val copyButton: Button
        private val buttonsLine: LinearLayout
        private var buttonsVisible: Boolean
        private val cardView: CardView
        private val linearLayout: LinearLayout

        init {
            this.text = itemView.findViewById(R.id.toast_text)
            this.appNameLabel = itemView.findViewById(R.id.appNameLabel)
            this.timeLabel = itemView.findViewById(R.id.timeTextView)
            this.appIcon = itemView.findViewById(R.id.app_icon)
            this.infoButton = itemView.findViewById(R.id.info_button)
            this.launchButton = itemView.findViewById(R.id.launch_button)
            this.copyButton = itemView.findViewById(R.id.copy_button)
            this.buttonsLine = itemView.findViewById(R.id.buttons_line)
            this.buttonsVisible = false
            this.cardView = itemView.findViewById(R.id.toast_card)
            this.linearLayout = itemView.findViewById(R.id.layout)
        }

        internal fun bind(toastText: String, appPackage: String, appName: String, time: Long) {
            text.text = toastText
            appNameLabel.text = appName

            try {
                val packageManager = mContext.packageManager
                // This throws NameNotFoundException when the package is no longer installed. It is
                // logged and appIcon is cleared, so a recycled row shows no other app's icon.
                val appIconDrawable = packageManager.getApplicationInfo(appPackage, 0).loadIcon(packageManager)
                appIcon.setImageDrawable(appIconDrawable)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(LOG_TAG, "bind error: " + e.message)
                appIcon.setImageDrawable(null)
            }

            // Listeners are set again on every bind because holders are recycled and each listener
            // captures this row's package and text. For the same reason the button row starts closed
            // and the launch button shown.
            buttonsVisible = false
            buttonsLine.visibility = View.GONE
            launchButton.visibility = View.VISIBLE
            infoButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // This opens the system app-details screen for the row's package, identified
                    // by a "package:" URI.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:$appPackage")
                    mContext.startActivity(intent)
                }
            })

            launchButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        // This returns null when the package has no launcher activity.
                        // startActivity then throws NPE, which is caught and makes the button
                        // disappear until the holder is bound again.
                        val launchIntent = mContext.packageManager
                                .getLaunchIntentForPackage(appPackage)
                        mContext.startActivity(launchIntent)
                    }
                    catch (e : NullPointerException){
                        Log.d(LOG_TAG, "NPE when creating launchIntent for package: " + appPackage)
                        launchButton.visibility = View.GONE
                    }
                }
            })

            copyButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Only the toast text captured at this bind is copied. The label is not shown
                    // to the user by this code.
                    val clip = ClipData.newPlainText("someLabel", toastText)
                    clipboard.setPrimaryClip(clip)

                    Toast.makeText(mContext, R.string.toast_code_copied, Toast.LENGTH_SHORT).show()
                }
            })

            // time is taken as epoch milliseconds and shown as the user's locale date format, a
            // space, then the locale time format.
            val date = Date(time)
            val dateFormat = DateFormat.getDateFormat(mContext)
            val timeFormat = DateFormat.getTimeFormat(mContext)
            val toastTime = String.format("%s %s", dateFormat.format(date), timeFormat.format(date))
            timeLabel.text = toastTime

            cardView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Log.d(LOG_TAG, "onClick")
                    // Outside action mode a tap only opens or closes this card's buttons. Inside
                    // action mode the adapter position is handed to the listener, which selects
                    // rows.
                    if (!actionModeEnabled) {
                        showButtons()
                    } else {
                        mClickListener.onItemClicked(layoutPosition)
                    }
                }
            })

            cardView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    // The listener's return value decides whether the long click is consumed.
                    return mClickListener.onItemLongClicked(layoutPosition)
                }
            })

            // This highlights the row only if its position is in mSelectedItems. Because holders
            // are recycled, both branches are needed, or an old highlight would stay on a reused
            // row.
            if (isSelected(layoutPosition)) {
                highlightItem()
            } else {
                unhighlightItem()
            }
        }

        internal fun showButtons() {
            Log.d(LOG_TAG, "showButtons: $buttonsVisible")
            // The flag is reset to false on every bind, so the first tap after a bind always opens
            // the row.
            buttonsVisible = !buttonsVisible
            buttonsLine.visibility = if (buttonsVisible) View.VISIBLE else View.GONE
        }

        internal fun highlightItem() {
            linearLayout.setBackgroundResource(R.color.selected)
        }

        internal fun unhighlightItem() {
            // A transparent background removes the selection tint.
            linearLayout.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val errorMessage: TextView

        init {
            errorMessage = itemView.findViewById(R.id.empty_message)
        }

        internal fun bind(mode: Int) {
            // mode is read at bind time, so a change to mode shows only after the adapter notifies
            // again.
            if (mode == NO_SEARCH_RESULT) {
                errorMessage.setText(R.string.no_results)
            } else {
                errorMessage.setText(R.string.no_items_yet)
            }
        }
    }

    companion object {
        /**
         * This value is negative so it cannot clash with the default mode of 0, which shows the
         * no-items message.
         */
        const val NO_SEARCH_RESULT = -10
    }
}
