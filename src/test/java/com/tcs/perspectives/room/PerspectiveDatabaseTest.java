package com.tcs.perspectives.room;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
