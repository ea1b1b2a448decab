package pl.pelsaza.toastsource.data

object SettingsKeys {
    val APP_VERSION = "2.4.1 (24)"

    val SHOW_NOTIFICATION = "enable_notifications"
    val SAVE_TO_DB = "enable_internal_list"
    val IS_FIRST_START = "first_start"
    val DB_KEEP_PERIOD = "keep_items_in_db_period"

    /**
     * Keys 1 to 5 select a retention period in milliseconds; any other key has no entry.
     */
    var period_map: MutableMap<Int, Long> = HashMap()

    init {
        period_map[1] = 86400000 //1 days in millis
        period_map[2] = 172800000 // 2 days in millis
        period_map[3] = 604800000 // 1 week in millis
        period_map[4] = 1209600000 // 2 weeks in millis
        // A twelfth of a 365.2425-day year: 2629746000 ms is 30.436875 days.
        period_map[5] = 2629746000 // 1 month in millis
    }
}
