/*
 * Maps one saved toast to a Room row in the table named by ToastsDatabase.TABLE_NAME, and all four
 * data fields accept null.
 */
package pl.pelsaza.toastsource.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved toast. The column names are the ones MIGRATION_3_4 builds: name holds the message,
 * name_ascii the package, name_dest the app's label and date the time in milliseconds.
 */
@Entity(tableName = ToastsDatabase.TABLE_NAME)
class ToastEntry(
        @ColumnInfo(name = "name") var toastText: String?,
        @ColumnInfo(name = "name_ascii") var appPackage: String?,
        @ColumnInfo(name = "name_dest") var appName: String?,
        @ColumnInfo(name = "date") var time: Long?) {

    /**
     * The id is kept out of the constructor and left at 0, which autoGenerate reads as unset, so
     * every insert through the DAO gets a new key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int = 0
}
