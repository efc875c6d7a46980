/*
 * Process-wide holder that builds the Room database file perspectives_db once and gives the same
 * PerspectiveAppDatabase to every caller.
 */
package com.tcs.perspectives.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public class PerspectiveDatabaseProvider {

    private static PerspectiveDatabaseProvider instance;
    private PerspectiveAppDatabase database;

    private PerspectiveDatabaseProvider(Context context) {
        RoomDatabase.Builder<PerspectiveAppDatabase> builder = Room.databaseBuilder(context,
                        PerspectiveAppDatabase.class, "perspectives_db");
        // Lets DAO calls run on the main thread. fallbackToDestructiveMigration drops and
        // recreates all tables, losing their data, when no migration fits the stored version.
        builder.allowMainThreadQueries();
        builder.fallbackToDestructiveMigration();
        database = builder.build();
    }

    /**
     * Only the first call's context is used; the contexts of later calls are ignored.
     */
    public static synchronized PerspectiveDatabaseProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PerspectiveDatabaseProvider(context);
        }
        return instance;
    }

    public PerspectiveAppDatabase getDatabase() {
        return database;
    }
}
