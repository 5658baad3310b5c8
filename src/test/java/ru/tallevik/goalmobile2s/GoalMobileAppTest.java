/*
 * Checks the application object Robolectric creates. It must be the instance returned by
 * getInstance, hold its business logic and HTTP client from the start, and register twelve
 * notification channels, including the main one named by important_event_channel.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoalMobileAppTest {

    @Test
    public void applicationStartsWithBusinessLogicHttpClientAndChannels() {
        GoalMobileApp app = (GoalMobileApp) RuntimeEnvironment.getApplication();
        assertSame(app, GoalMobileApp.getInstance());
        assertNotNull(app.getBusinessLogic());
        assertNotNull(app.getHttpClient());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count is exact, so adding or removing a channel means changing it here.
        assertEquals(12, nm.getNotificationChannels().size());
        assertEquals(app.getString(R.string.important_event_channel),
                nm.getNotificationChannel("ru.tallevik.goalmobile2sv.channel").getName().toString());
    }
}
