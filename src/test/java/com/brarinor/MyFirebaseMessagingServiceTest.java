/*
 * Checks that the manifest routes the messaging event intent to MyFirebaseMessagingService. A data
 * message must post a notification on PUSH_CHANNEL_ID, and tapping it opens MainActivity with the
 * message's url as an extra. A second message with no data falls back to the title New chat
 * message and an empty text.
 */
package com.brarinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void dataMessagesPostNotificationsOnPushChannelThatOpenMainActivityWithUrl() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves services for the MESSAGING_EVENT action within this package; the first match
        // must be this service.
        List<ResolveInfo> receivers = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), receivers.get(0).serviceInfo.name);

        // setupService creates the service, so onMessageReceived runs on a service with a live
        // context.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm")
                .addData("title", "Anna").addData("body", "Hello").addData("url", "https://localhost/admin/chats/5")
                .build());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(MyFirebaseMessagingService.PUSH_CHANNEL_ID));
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(MyFirebaseMessagingService.PUSH_CHANNEL_ID, first.getChannelId());
        assertEquals("Anna", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", first.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://localhost/admin/chats/5", tap.getStringExtra("url"));

        // Moves the clock on one second before the second message; the test then expects both
        // notifications to stay posted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm").build());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // The test does not rely on the order from getAllNotifications; it picks whichever
        // notification is not the first.
        Notification second = posted.get(posted.get(0) == first ? 1 : 0);
        assertEquals("New chat message", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", second.extras.getString(Notification.EXTRA_TEXT));
    }
}
