/*
 * Drives the timer end to end under Robolectric. Touches on MinuteView pick the minutes, and the
 * start button sends an intent for MusicOffService. The tests then play Android's part by building
 * the service from that intent, and the service counts down on its own timerThread. The service
 * reports back through broadcasts, which reach the activity only when the main looper is idled,
 * and through its notification and the audio manager, both read through shadows. endTimer stops
 * any timer thread left running, so no thread outlives its test.
 */
package com.selmetor.music.off.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The dial, and the timer from MainActivity through MusicOffService. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MusicOffService service;
    Thread timerThread;

    @After
    public void endTimer() throws InterruptedException {
        if (timerThread != null && timerThread.isAlive()) {
            // The receiver is called directly instead of sending a broadcast, so the stop takes
            // effect without idling the looper. join then waits until the thread has really ended.
            service.receiver.onReceive(service, new Intent(MusicOffService.ACTION_STOP_TIMER));
            timerThread.join();
        }
    }

    /** Touches the dial at this offset from its centre. */
    private void touch(float dx, float dy) {
        MinuteView dial = activity.minuteView;
        // The coordinates are relative to the view, so touch(50, 0) lands 50 px right of the
        // dial's centre. Down time, event time and meta state are all 0.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                dial.getWidth() / 2 + dx, dial.getHeight() / 2 + dy, 0));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps start and returns the intent that the activity started the service with. */
    private Intent tapStart() {
        activity.timerButton.performClick();
        // The activity's startService is only recorded here and no service is created. This is why
        // startService below builds the service itself.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** Plays Android's part: creates and starts the service from that intent. */
    private void startService(Intent intent) {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1. timerThread is read
        // afterwards because that call is what sets it.
        service = Robolectric.buildService(MusicOffService.class, intent).create().startCommand(0, 1).get();
        timerThread = service.timerThread;
    }

    /** Delivers the service's broadcasts to the screen until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds. Each pass sleeps 20 ms so the timer thread can advance, then
        // idles the main looper to deliver any broadcasts that are pending.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertIdleScreen() {
        assertEquals("--:--", text(R.id.left_time_text_view));
        assertEquals(activity.getString(R.string.start_timer), text(R.id.timerButton));
        assertTrue(activity.minuteView.getEnabled());
    }

    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(MusicOffService.NOTIFICATION_ID);
        // Returns null when no notification with that id is posted, so callers can poll until one
        // appears.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void draggingTheDialPicksMinutesAndDrawsTheirTicks() {
        // Minutes are measured clockwise from the top. A touch to the right is a quarter turn, 15,
        // and a touch straight down is 30.
        touch(50, 0);
        assertEquals(15, activity.minuteView.getMinutesValue());
        touch(0, 50);
        assertEquals(30, activity.minuteView.getMinutesValue());
        assertEquals("30", text(R.id.minute_text_view));

        // Ticks at minute 15 (right) and 45 (left), midway along their length.
        MinuteView dial = activity.minuteView;
        Bitmap bitmap = Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(bitmap));
        // mid is half the width minus 37.5 dp in pixels. With a 300 px dial at density 1, mid =
        // (int) 112.5 = 112, and the samples are taken at x = 262 (minute 15, inside the chosen
        // 30) and x = 38 (minute 45, outside it). Selected ticks must be strongly red and the
        // others not.
        int mid = (int) (dial.getWidth() / 2 - 37.5f * dial.getResources().getDisplayMetrics().density);
        int active = bitmap.getPixel(dial.getWidth() / 2 + mid, dial.getHeight() / 2);
        int passive = bitmap.getPixel(dial.getWidth() / 2 - mid, dial.getHeight() / 2);
        assertTrue(Color.alpha(active) > 0 && Color.red(active) > 200);
        assertTrue(Color.alpha(passive) > 0 && Color.red(passive) < 100);

        // Starting the timer disables the dial, so the touch toward 45 must leave 30 in place.
        activity.timerButton.performClick();
        touch(-50, 0);
        assertEquals(30, activity.minuteView.getMinutesValue());
        assertEquals("30", text(R.id.minute_text_view));
    }

    @Test
    public void dialMapsAnglesClockwiseFromTheTopAndClampsAcrossIt() {
        // The value reaches 45 by going through the bottom and then the left, so the next touches
        // approach the top from the left.
        touch(0, 50);
        touch(-50, 0);
        assertEquals(45, activity.minuteView.getMinutesValue());
        touch(-1, -50);
        assertEquals(59, activity.minuteView.getMinutesValue());
        touch(1, -50);
        // Moving from 59 to just right of the top clamps at 60 instead of wrapping round to 0.
        assertEquals(60, activity.minuteView.getMinutesValue());
        assertEquals("60", text(R.id.minute_text_view));

        touch(0, 50);
        // From 30, with no crossing of the top, just right of the top reads 0. Moving back to just
        // left of the top then stays at 0 instead of jumping to 59.
        touch(1, -50);
        assertEquals(0, activity.minuteView.getMinutesValue());
        touch(-1, -50);
        assertEquals(0, activity.minuteView.getMinutesValue());
        assertEquals("0", text(R.id.minute_text_view));
    }

    @Test
    public void startSendsTheMinutesAsSecondsToTheService() {
        touch(50, 0);
        Intent intent = tapStart();

        assertEquals(activity.getString(R.string.stop_timer), text(R.id.timerButton));
        assertFalse(activity.minuteView.getEnabled());
        assertEquals(MusicOffService.class.getName(), intent.getComponent().getClassName());
        // The dial's 15 minutes become 15 × 60 = 900 seconds. The default of -1 makes a missing
        // extra fail the check.
        assertEquals(900, intent.getIntExtra(MusicOffService.EXTRA_SECONDS, -1));
    }

    @Test
    public void countdownShowsTheSecondsLeftInTheNotificationAndOnScreen() throws Exception {
        // These four touches set the dial to 60 as in the clamping test: 30, then 45, then 59,
        // then 60.
        touch(0, 50);
        touch(-50, 0);
        touch(-1, -50);
        touch(1, -50);
        startService(tapStart());

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(MusicOffService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // The service runs in the foreground with an ongoing notification under the fixed id.
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The title is the string resource plus four spaces, then mm:ss. For 3600 seconds it reads
        // "60:00" first and then "59:59".
        String title = activity.getString(R.string.music_will_stoop_in) + "    ";
        waitFor(() -> "60:00".equals(text(R.id.left_time_text_view)));
        assertEquals(title + "60:00", notificationTitle());
        assertNotNull(activity.leftTimeTextView.getAnimation());

        waitFor(() -> "59:59".equals(text(R.id.left_time_text_view)));
        waitFor(() -> (title + "59:59").equals(notificationTitle()));
    }

    @Test
    public void theEndFadesTheMusicThenTakesAudioFocusAndStops() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        Intent intent = tapStart();
        // putExtra changes the intent the activity sent and returns it, so the service starts with
        // 11 seconds instead of the dial's 0.
        startService(intent.putExtra(MusicOffService.EXTRA_SECONDS, 11));

        // Polling every 20 ms, the loop records each change of volume until the timer thread ends.
        // A step that is skipped, or a volume that rises, changes the list and fails the check
        // below.
        List<Integer> volumes = new ArrayList<>(Arrays.asList(10));
        waitFor(() -> {
            int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume != volumes.get(volumes.size() - 1)) volumes.add(volume);
            return !timerThread.isAlive();
        });
        // A last idle delivers the final broadcast, so the screen can be checked as idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0), volumes);
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        // Only after the fade does the service request permanent focus on the music stream and
        // stop itself.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertIdleScreen();
    }

    @Test
    public void aDialOfZeroEndsAtOnce() throws Exception {
        // The dial is never touched, so 0 seconds go to the service and the thread ends by itself.
        // An unbounded join is enough here.
        startService(tapStart());
        timerThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertIdleScreen();
    }

    @Test
    public void stopEndsTheTimerAndTheServiceEchoesMinusOne() throws Exception {
        touch(50, 0);
        startService(tapStart());
        waitFor(() -> "15:00".equals(text(R.id.left_time_text_view)));

        // A second tap on the button stops the timer. The idle runs the stop on the main looper,
        // and join is bounded at 2 s so a thread that does not stop fails the isAlive check
        // instead of hanging.
        activity.timerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        timerThread.join(2000);

        assertFalse(timerThread.isAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service must echo -1 and nothing lower. Intents without the extra read the default
        // 0, so they match neither check.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> i.getIntExtra(MusicOffService.EXTRA_LEFT_SECONDS, 0) == -1));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().noneMatch(
                i -> i.getIntExtra(MusicOffService.EXTRA_LEFT_SECONDS, 0) < -1));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Unlike the natural end, a manual stop never requests audio focus.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        assertIdleScreen();
    }

    @Test
    public void tappingTheNotificationBringsTheScreenBack() throws Exception {
        startService(tapStart());
        // Sending the notification's pending intent records an activity start.
        // FLAG_ACTIVITY_SINGLE_TOP makes Android reuse the screen if it is already on top, instead
        // of opening a second one.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();

        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
