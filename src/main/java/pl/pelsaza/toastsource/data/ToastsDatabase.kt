/*
 * Builds one process-wide Room database for toast entries and moves older files up to schema
 * version 4. getDatabase creates the instance lazily under a lock and returns that same object on
 * every later call. The registered migrations let Room step a version 2 or version 3 file forward
 * in order.
 */
package pl.pelsaza.toastsource.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ToastEntry::class], version = 4)
abstract class ToastsDatabase : RoomDatabase() {

    abstract fun toastsDao(): ToastsDao

    companion object {
        private var INSTANCE: ToastsDatabase? = null

        const val TABLE_NAME = "Toasts"

        // No schema changes between versions 2 and 3
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }

        /**
         * Rebuilds the table by copying rows into a temporary table, dropping the old table and
         * renaming the copy. Because id is left out of the SELECT, copied rows get fresh
         * autoincremented ids.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "Tmp" + "`"
                            + " (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                            + " `name` TEXT, `name_ascii` TEXT, `name_dest` TEXT, `date` INTEGER)"
                )
                database.execSQL(
                    "INSERT INTO " + TABLE_NAME + "Tmp" + " (name, name_ascii, name_dest, date) "
                            + "SELECT name, name_ascii, name_dest, date "
                            + "FROM Toasts")

                database.execSQL("DROP TABLE Toasts")

                database.execSQL("ALTER TABLE " + TABLE_NAME + "Tmp" + " RENAME TO Toasts")
            }
        }

        /**
         * The method is synchronized so two first callers cannot each build a separate instance.
         * Passing the application context keeps the singleton from holding on to an activity.
         */
        @Synchronized
        fun getDatabase(context: Context): ToastsDatabase {
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder<ToastsDatabase>(
                        context.applicationContext,
                        ToastsDatabase::class.java,
                        "toasts.db")
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .build()

            }

            return INSTANCE as ToastsDatabase
        }
    }
}
