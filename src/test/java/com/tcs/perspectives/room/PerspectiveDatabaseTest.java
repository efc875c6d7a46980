/*
 * Robolectric tests of the app's Room database and of the idle timer kept by MyApplication. One
 * test seeds the default screen rows and records a visit. The other counts the messages queued on
 * the main looper to show that restarting the timer does not pile up countdowns.
 */
package com.tcs.perspectives.room;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.tcs.perspectives.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

@RunWith(RobolectricTestRunner.class)
public class PerspectiveDatabaseTest {

    @Test
    public void seedingLeavesTheFourScreenRows() {
        NpsDataDao dao = PerspectiveDatabaseProvider.getInstance(RuntimeEnvironment.getApplication())
                .getDatabase().npsDataDao();
        // Seeding must leave four rows in the table.
        dao.insertDefaultScreens();
        assertEquals(4, dao.getRowCount());
        dao.markScreenVisited("Most Popular");
        assertEquals(1, dao.getVisitCount());
    }

    @Test
    public void theIdleTimerThatMarksTheNpsRowsCountsDownOnceWhenScreensRestartIt() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Runs everything that is due from start-up first, so that the size read next includes
        // only messages that are still waiting, such as the start-up countdown.
        shadowOf(getMainLooper()).idle();
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(getMainLooper().getQueue());
        int pending = queue.internalGetSize();
        // Two screens resume after the start's own countdown: one countdown stays queued
        app.startIdleTimer();
        app.startIdleTimer();
        shadowOf(getMainLooper()).idle();
        // idle() runs only messages that are due, so a delayed countdown stays queued. An
        // unchanged size means each restart replaced the countdown instead of adding another.
        assertEquals(pending, queue.internalGetSize());
    }
}
