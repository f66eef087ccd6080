/*
 * Checks MainActivity under Robolectric as a user meets it after launch. Each test gets a fresh
 * activity, reads views by id or through the activity's package-visible fields, clicks them, and
 * reads back the intent that the click started from the application's shadow. The tests cover the
 * idle screen, the blinking arrows that swap the minute dial for the rate panel and back, and the
 * view intents sent by the rate and privacy buttons. The rate test also covers the fallback to a
 * web address when nothing resolves the market link.
 */
package com.selmetor.music.off.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen as the app starts it, its arrows, rate and privacy buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, which setup()
     * has taken through create, start, resume and visible.
     */
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the listener at once, and getNextStartedActivity takes the oldest recorded
     * start from the queue. If nothing was started it returns null, and the caller's getAction
     * then throws.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchShowsTheIdleScreen() {
        assertEquals("--:--", text(R.id.left_time_text_view));
        assertEquals(activity.getString(R.string.start_timer), text(R.id.timerButton));
        assertEquals("0", text(R.id.minute_text_view));
        // Idle means the dial still takes touches, and the rate panel is INVISIBLE rather than
        // GONE, so it keeps its place in the layout.
        assertTrue(activity.minuteView.getEnabled());
        assertEquals(View.VISIBLE, activity.minuteLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.barButtonLayout.getVisibility());
        assertNotNull(activity.findViewById(R.id.adView));
        assertNotNull(activity.findViewById(R.id.privacy_button));
    }

    @Test
    public void arrowsSwapTheDialAndTheRatePanel() {
        // The arrows' animations are already running after setup(). getAnimation gives null when
        // none is set, so a missing animation fails here with an exception.
        assertTrue(activity.leftArrowImageView.getAnimation().hasStarted());
        assertTrue(activity.rightArrowImageView.getAnimation().hasStarted());

        // The left arrow hides the dial and shows the rate panel, and the right arrow restores the
        // dial, so the two layouts are never visible together in these checks.
        activity.leftArrowImageView.performClick();
        assertEquals(View.INVISIBLE, activity.minuteLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.barButtonLayout.getVisibility());

        activity.rightArrowImageView.performClick();
        assertEquals(View.VISIBLE, activity.minuteLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.barButtonLayout.getVisibility());
    }

    @Test
    public void rateOpensTheMarketLink() {
        Intent intent = click(R.id.bar_button);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.selmetor.music.off.timer", intent.getDataString());
    }

    @Test
    public void rateFallsBackToTheWebStoreWhenNoAppTakesTheMarketLink() {
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.selmetor.music.off.timer"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // Only the web intent gets a resolving activity, a made-up browser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // that no activity resolves. The market link therefore fails, and the test expects the web
        // intent to be the one recorded.
        shadowOf(activity.getApplication()).checkActivities(true);

        Intent intent = click(R.id.bar_button);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The two intents are compared by data string, since the started intent is a different
        // object from the registered one.
        assertEquals(web.getDataString(), intent.getDataString());
    }

    @Test
    public void privacyOpensThePrivacyAddress() {
        Intent intent = click(R.id.privacy_button);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://privacy.example/", intent.getDataString());
    }
}
