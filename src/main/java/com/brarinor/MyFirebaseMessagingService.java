/*
 * Turns each incoming FCM message's data payload into a high-priority notification whose tap opens
 * MainActivity with the message's url extra. A missing title falls back to "New chat message" and
 * a missing body to an empty string. The notification channel is created before every notify call
 * on Android O and later.
 */
package com.brarinor;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  private static final String TAG = "FCM";
  public static final String PUSH_CHANNEL_ID = "livechat-push-v1";
  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "FCM token refreshed");
  }
  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Only the data map is read; title, body and url may each be null.
    final Map<String, String> data = message.getData();
    final String title = data.get("title");
    final String body = data.get("body");
    final String url = data.get("url");
    // CLEAR_TOP and SINGLE_TOP reuse a running MainActivity, which then receives the url through
    // onNewIntent; a null url is ignored by its handleIntent.
    Intent intent = new Intent(this, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        .putExtra("url", url);
    // A time-based request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
    // overwrite the url extra of earlier notifications.
    PendingIntent pi = PendingIntent.getActivity(
        this,
        (int) System.currentTimeMillis(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    createChannelIfNeeded();
    NotificationCompat.Builder nb = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_livechat)
        .setContentTitle(title != null ? title : "New chat message")
        .setContentText(body != null ? body : "")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi);
    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
    // Masking keeps the id non-negative, and a new id per message stacks notifications instead of
    // replacing them.
    int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
    nm.notify(id, nb.build());
  }
  private void createChannelIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // An existing channel is left untouched; its sound and importance cannot be changed once
      // created, so changing them needs a new channel ID.
      if (nm.getNotificationChannel(PUSH_CHANNEL_ID) == null) {
        Uri soundUri = Uri.parse("content://settings/system/notification_sound");
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        NotificationChannel ch = new NotificationChannel(
            PUSH_CHANNEL_ID,
            "Livechat Push",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.enableVibration(true);
        ch.setSound(soundUri, attrs);
        nm.createNotificationChannel(ch);
      }
    }
  }
  private boolean isAppInForeground() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (am == null) return false;
    List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
    if (list == null) return false;
    String pkg = getPackageName();
    for (ActivityManager.RunningAppProcessInfo info : list) {
      if (pkg.equals(info.processName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }
}
