/*
 * Foreground service that counts down seconds on its own thread, then requests audio focus to halt
 * playback. Each second the thread refreshes an ongoing notification and broadcasts the remaining
 * count for MainActivity. Over the last ten seconds it lowers the music volume step by step. The
 * ACTION_STOP_TIMER receiver ends the countdown early by making leftSeconds negative and
 * interrupting the thread, and it announces the stop with -1.
 */
package com.selmetor.music.off.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class MusicOffService extends Service {

    public static final String ACTION_STOP_TIMER = "action.stop.timer";
    /**
     * EXTRA_LEFT_SECONDS carries the count: 0 when the countdown ends and -1 after a stop.
     */
    public static final String ACTION_LEFT_SECONDS_BROADCAST = "action.left.seconds.broadcast";
    public static final String EXTRA_LEFT_SECONDS = "extra.left.seconds";
    /**
     * Holds the starting count in seconds.
     */
    public static final String EXTRA_SECONDS = "extra.minutes";
    /**
     * Shared by startForeground and notify, so each update replaces the foreground notification.
     */
    public static final int NOTIFICATION_ID = 5412;
    /**
     * volatile because the receiver writes it on the main thread while the timer thread reads and
     * decrements it.
     */
    private volatile int leftSeconds = 0;
    Thread timerThread;
    AudioManager am;

    Notification notification;
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    PendingIntent pendingIntent;
    /**
     * Music volume taken at 10 seconds left; it is the base of the fade and of the restore on
     * interrupt.
     */
    int volumeLevel = 0;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Negative, so the loop condition fails on its next check.
            leftSeconds = -10;

            // Wakes the thread from its one-second sleep; it then ends without taking audio focus.
            timerThread.interrupt();
            timerThread = null;

            Intent stoppedIntent = new Intent(ACTION_LEFT_SECONDS_BROADCAST);
            // -1 lets MainActivity reset its display.
            stoppedIntent.putExtra(EXTRA_LEFT_SECONDS, -1);
            sendBroadcast(stoppedIntent);

            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Defaults to 60 seconds when the extra is absent, as on a sticky restart, which has no
        // intent.
        leftSeconds = intent == null ? 60 : intent.getIntExtra(EXTRA_SECONDS, 60);
        startTimer();

        registerReceiver(receiver, new IntentFilter(ACTION_STOP_TIMER));

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentTitle(getResources().getString(R.string.music_will_stoop_in) + "    " + "00:00");
        builder.setContentText(getResources().getString(R.string.app_name));
        builder.setWhen(0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        notification = builder.build();
        // Starts as 00:00; the thread's first pass writes the real time.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void startTimer() {

        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Checked before each pass, so a count of 0 or less goes straight to the final
                // broadcast and the audio-focus request.
                while (leftSeconds > 0) {

                    updateNotification();

                    Intent intent = new Intent(ACTION_LEFT_SECONDS_BROADCAST);
                    intent.putExtra(EXTRA_LEFT_SECONDS, leftSeconds);
                    sendBroadcast(intent);

                    try {
                        // Sleeping after broadcasting means the first broadcast shows the full
                        // count, e.g. 300 for 5 minutes, and the last one inside the loop shows 1.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Stopped by the receiver: put back the volume the fade lowered.
                        if(am != null) {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                        }
                        return;
                    }

                    leftSeconds--;

                    // Remember the volume 10 seconds before the end and fade it out from there
                    if(leftSeconds == 10) {
                        // Set here on reaching 10 seconds; until then am may still be null, and
                        // the interrupt path then leaves the volume alone.
                        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        volumeLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    if(leftSeconds < 10) {
                        if(am != null) {
                            // Integer scaling: at volume 15, 9 seconds left gives 13 (135/10), 5
                            // gives 7 and 0 gives 0.
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel*leftSeconds/10, 0);
                        }
                    }
                }

                // Normally 0, which MainActivity treats as finished.
                Intent intent = new Intent(ACTION_LEFT_SECONDS_BROADCAST);
                intent.putExtra(EXTRA_LEFT_SECONDS, leftSeconds);
                sendBroadcast(intent);

                // Taking audio focus makes the playing app pause its music
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                stopSelf();
            }
        });
        timerThread.start();
    }

    /**
     * Runs on the timer thread: formats leftSeconds as mm:ss into the shared builder, e.g. 61 as
     * 01:01, and reposts it under NOTIFICATION_ID.
     */
    void updateNotification() {

        int min = leftSeconds / 60;
        int sec = leftSeconds % 60;

        String minStr = min < 10 ? "0" + min : min + "";
        String secStr = sec < 10 ? "0" + sec : sec + "";

        String text = minStr + ":" + secStr;

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setOngoing(true);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentTitle(getResources().getString(R.string.music_will_stoop_in) + "    " + text);
        builder.setContentText(getResources().getString(R.string.app_name));
        builder.setWhen(0);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
