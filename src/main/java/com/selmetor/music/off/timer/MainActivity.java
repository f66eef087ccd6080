/*
 * Lets the user pick minutes on a dial, starts MusicOffService with that many seconds and shows
 * the remaining time it reports. The start/stop button either starts the service or broadcasts its
 * stop action. Per-second broadcasts land in secondsReceiver, which stores leftSeconds and posts a
 * message. The handler then redraws the time, the button label and the dial lock on the main
 * thread. The arrows swap the dial for a store-rating panel, and ads are loaded on creation.
 */
package com.selmetor.music.off.timer;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    TextView leftTimeTextView;
    AdView mAdView;
    Button timerButton;
    /**
     * Remaining seconds, shared by the receiver, the click handler and the handler; zero or below
     * means no timer is running.
     */
    int leftSeconds;
    TextView minuteTextView;
    MinuteView minuteView;
    public static final int HANDLER_REFRESH_LEFT_TIME = 1;

    BroadcastReceiver secondsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra counts as 0, the same as a finished timer.
            leftSeconds = intent.getIntExtra(MusicOffService.EXTRA_LEFT_SECONDS, 0);
            handler.sendEmptyMessage(HANDLER_REFRESH_LEFT_TIME);

            Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scal_animation);
            // Started only when no animation is attached, so the tick each second does not restart
            // it; the idle branch clears it again.
            if(leftTimeTextView.getAnimation() == null)
                leftTimeTextView.startAnimation(a);
        }
    };

    /**
     * Handler(Callback) binds to the looper of the thread that creates the activity, the main
     * thread, so the callback may change views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg.what == HANDLER_REFRESH_LEFT_TIME) {

                // 0 arrives when the countdown ends and -1 after a stop; both return the screen to
                // idle.
                if(leftSeconds <= 0) {
                    leftTimeTextView.setText("--:--");
                    leftTimeTextView.setAnimation(null);
                    minuteView.setEnabled(true);

                    ((Button)findViewById(R.id.timerButton)).setText(getResources().getString(R.string.start_timer));
                } else {
                    // Example: 125 seconds gives 2 and 5, shown as 02:05; the dial's 60-minute
                    // maximum shows 60:00.
                    int min = leftSeconds / 60;
                    int sec = leftSeconds % 60;

                    String minStr = min < 10 ? "0"+min : min+"";
                    String secStr = sec < 10 ? "0"+sec : sec+"";
                    // Set on every tick, so a screen opened mid-countdown still locks the dial and
                    // shows the stop label.
                    minuteView.setEnabled(false);

                    ((Button)findViewById(R.id.timerButton)).setText(getResources().getString(R.string.stop_timer));

                    leftTimeTextView.setText(minStr + ":" + secStr);
                }
            }
            return true;
        }
    });

    ImageView leftArrowImageView;
    ImageView rightArrowImageView;
    RelativeLayout minuteLayout;

    RelativeLayout barButtonLayout;
    Button barButton;

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // Loaded now so it may be ready when a timer starts; onClick shows it only if loading has
        // finished by then.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest2 = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest2);


        // Broadcasts are delivered on the main thread, so none reaches the receiver before this
        // method has set the views it uses.
        registerReceiver(secondsReceiver, new IntentFilter(MusicOffService.ACTION_LEFT_SECONDS_BROADCAST));

        minuteTextView = findViewById(R.id.minute_text_view);
        minuteView = findViewById(R.id.minute_view);
        // The dial stores a dragged value only while a listener is set, so this registration is
        // also what makes dragging change the selection.
        minuteView.setOnMinuteValueChangeListener(new OnMinuteViewValueChangeListener() {
            @Override
            public void onMinuteViewValueChanged(int _minuteValue) {
                minuteTextView.setText(_minuteValue + "");
            }
        });

        timerButton = findViewById(R.id.timerButton);
        timerButton.setOnClickListener(this);

        leftTimeTextView = findViewById(R.id.left_time_text_view);

        leftArrowImageView = findViewById(R.id.left_arrow_image_view);
        leftArrowImageView.setOnClickListener(this);

        rightArrowImageView = findViewById(R.id.right_arrow_image_view);
        rightArrowImageView.setOnClickListener(this);

        minuteLayout = findViewById(R.id.minute_layout);

        barButtonLayout = findViewById(R.id.bar_button_layout);

        barButton = findViewById(R.id.bar_button);
        barButton.setOnClickListener(this);

        findViewById(R.id.privacy_button).setOnClickListener(this);

        // Fades from opaque to transparent and back over 1.5 seconds each way, forever; one
        // instance drives both arrows.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setDuration(1500);

        leftArrowImageView.startAnimation(alphaAnimation);
        rightArrowImageView.startAnimation(alphaAnimation);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(secondsReceiver);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Both arrows do the same thing: they swap which of the dial and the rating panel is
            // visible.
            case R.id.left_arrow_image_view:
                if(minuteLayout.getVisibility() == View.VISIBLE) {
                    minuteLayout.setVisibility(View.INVISIBLE);
                    barButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    minuteLayout.setVisibility(View.VISIBLE);
                    barButtonLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.right_arrow_image_view:
                if(minuteLayout.getVisibility() == View.VISIBLE) {
                    minuteLayout.setVisibility(View.INVISIBLE);
                    barButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    minuteLayout.setVisibility(View.VISIBLE);
                    barButtonLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.bar_button:

                // When no app handles the market scheme, the catch opens the store's web page
                // instead.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.privacy_button:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://privacy.example/")));
                break;
            case R.id.timerButton:
                // The dial's enabled flag doubles as the timer state: enabled means idle, so this
                // branch starts a countdown.
                if(minuteView.getEnabled()) {
                    minuteView.setEnabled(false);
                    ((Button)v).setText(getResources().getString(R.string.stop_timer));
                    // E.g. 25 minutes gives 1500 seconds; 0 minutes makes the service skip the
                    // countdown and take audio focus at once.
                    leftSeconds = minuteView.getMinutesValue()*60;
                    startTimer();

                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }

                } else {
                    // -1 puts the screen into its idle state right away, without waiting for the
                    // service's own -1 broadcast.
                    leftSeconds = -1;
                    handler.sendEmptyMessage(HANDLER_REFRESH_LEFT_TIME);

                    minuteView.setEnabled(true);
                    ((Button)v).setText(getResources().getString(R.string.start_timer));

                    // The service's receiver for this action interrupts its timer thread and stops
                    // the service.
                    Intent intent = new Intent(MusicOffService.ACTION_STOP_TIMER);
                    sendBroadcast(intent);
                }
                break;
        }
    }

    public void startTimer() {

        Intent intent = new Intent(this, MusicOffService.class);
        // The count is sent in seconds.
        intent.putExtra(MusicOffService.EXTRA_SECONDS, leftSeconds);
        startService(intent);
    }
}
