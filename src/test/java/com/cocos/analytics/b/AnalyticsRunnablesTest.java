/*
 * Checks that each of two runnables, when run directly, logs under a.TAG a line naming the owner
 * it was built with.
 */
package com.cocos.analytics.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsRunnablesTest {

    @Test
    public void bothRunnablesReachTheirOwner() {
        a first = new a();
        a second = new a();
        new AnalyticsRunnableOne(first).run();
        new AnalyticsRunnableTwo(second).run();
        // ShadowLog keeps this test's logs in order, so indexes 0 and 1 match the two runs.
        assertEquals("task ran for " + first, ShadowLog.getLogsForTag(a.TAG).get(0).msg);
        assertEquals("task ran for " + second, ShadowLog.getLogsForTag(a.TAG).get(1).msg);
    }
}
