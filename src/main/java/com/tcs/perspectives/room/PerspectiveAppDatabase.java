/*
 * Room database root with one DAO accessor per table. PerspectiveAppDatabase_Impl supplies the
 * schema and the DAO instances.
 */
package com.tcs.perspectives.room;

import androidx.room.RoomDatabase;

public abstract class PerspectiveAppDatabase extends RoomDatabase {
    public abstract NpsDataDao npsDataDao();

    public abstract AemDetailsDao aemDetailsDao();

    public abstract ArticleAnalyticsDao articleAnalyticsDao();

    public abstract AppActionDao appActionDao();

}
