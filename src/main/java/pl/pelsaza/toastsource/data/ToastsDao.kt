/*
 * Room data-access interface for the Toasts table: reads return observable LiveData, and writes
 * return a new row id or the number of rows affected.
 */
package pl.pelsaza.toastsource.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ToastsDao {

    @Query("SELECT * FROM Toasts ORDER BY date DESC")
    fun getAllToasts(): LiveData<List<ToastEntry>>

    /**
     * Both bounds are inclusive, and unlike getAllToasts the rows come back in no set order.
     */
    @Query("SELECT * FROM Toasts WHERE date >= :startTimestamp AND date <= :endTimestamp")
    fun getToastsWithDate(startTimestamp: Long, endTimestamp: Long): LiveData<List<ToastEntry>>

    /**
     * With REPLACE, an entry whose primary key already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addToast(toastEntry: ToastEntry): Long

    @Delete
    fun deleteToast(toasts: Array<ToastEntry>): Int

    @Delete
    fun deleteToast(toastEntry: ToastEntry): Int

    @Query("DELETE FROM Toasts")
    fun deleteAll(): Int

    @Query("DELETE FROM Toasts WHERE date < :date")
    fun deleteOldToasts(date: Long): Int
}
