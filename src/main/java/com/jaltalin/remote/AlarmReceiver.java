/*
 * AlarmReceiver handles a broadcast by posting a high-priority notification with sound and
 * vibration, titled as a cooking reminder and saying that timed cooking has finished. If the
 * screen is off when the broadcast arrives, it first takes a screen wake lock and a CPU wake lock.
 * Both locks are released once the notification is posted. On Android 8 and later it also
 * registers the notification channel that carries the alarm sound and vibration.
 */
package com.jaltalin.remote;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    private CharSequence channelName = "gml_channel";
    private static final String CHANNEL_ID = "com.jaltalin.remote";
    private static final int NOTIFICATION = 3456;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "onAlarmFinish");
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The screen state is read once, so the acquire and the release below are both skipped or
        // both run.
        boolean isScreenOn = pm.isInteractive();
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "remote:MyLock");

        PowerManager.WakeLock cpuwl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "remote:MyCpuLock");

        if (!isScreenOn) {
            // The 10000 ms timeout makes each lock release itself after ten seconds even if the
            // release below is never reached.
            wl.acquire(10000);
            cpuwl.acquire(10000);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Creating a channel with an existing id
        // leaves that channel's sound and vibration as they already are.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, channelName, importance);

            mChannel.enableVibration(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            mChannel.setSound(alarmSound, audioAttributes);
            // The pattern is a 0 ms delay, 1000 ms of vibration, a 500 ms pause, 1000 ms of
            // vibration, then a 500 ms pause.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500});
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The sound, vibration and priority set here apply below API 26; from API 26 on, the
        // channel's settings govern.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.status)
                        .setContentTitle("烹饪提醒")
                        .setContentText("定时烹饪已完成")
                        .setSound(alarmSound)
                        .setVibrate(new long[]{0, 1000, 500, 1000, 500})
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        // The fixed id 3456 makes a later alarm replace the earlier notification rather than stack
        // beside it.
        mNotificationManager.notify(NOTIFICATION, mBuilder.build());

        if (!isScreenOn) {
            // ON_AFTER_RELEASE keeps the screen lit a little longer after this release.
            wl.release();
            cpuwl.release();
        }
    }
}
