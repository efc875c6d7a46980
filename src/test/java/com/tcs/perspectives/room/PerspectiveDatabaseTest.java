package com.tcs.perspectives.room;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // MyApplication is not in the compile set yet
public class PerspectiveDatabaseTest {

    @Test
    public void seedingLeavesTheFourScreenRows() {
        NpsDataDao dao = PerspectiveDatabaseProvider.getInstance(RuntimeEnvironment.getApplication())
                .getDatabase().npsDataDao();
        dao.clearNpsData();
        assertEquals(4, dao.getNotNowCount());
        dao.setVisitScreenName("Most Popular");
        assertEquals(1, dao.getVisitCount());
    }
}
