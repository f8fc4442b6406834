package com.ralvilin.sleepfan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvilin.sleepfan.application.AndroidApplication;
import com.un4seen.bass.BASS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that a test can recreate the activity it drives.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BackgroundSoundService service;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Read after setup; the first test asserts that it is not null by then.
        service = AndroidApplication.getInstance().mServer;
    }

    @Test
    public void startsWithTheServiceBoundAndTheFanOff() {
        assertNotNull(service);
        assertNotEquals(0, service.mainlostream);
        assertTrue(activity.imageButtonOff.isSelected());
        assertFalse(activity.imageButtonLo.isSelected() || activity.imageButtonMed.isSelected() || activity.imageButtonHi.isSelected());
        assertEquals("Sleep Fan", title());
        assertEquals("Set Timer", menuTitle());
    }

    @Test
    public void eachSpeedStartsFromOffWithItsStartUpClipAndASecondTapChangesNothing() throws IOException {
        ImageButton[] buttons = {activity.imageButtonLo, activity.imageButtonMed, activity.imageButtonHi};
        int[] outputs = {service.mainlostream, service.mainmedstream, service.mainhistream};
        int[] starts = {service.startlostream, service.startmedstream, service.starthistream};
        int[] loops = {service.lostream, service.medstream, service.histream};
        String[][] clips = {{"fan_start_low", "fan_low"}, {"fan_start_med", "fan_medium"}, {"fan_start_high", "fan_high"}};
        int[] spins = {R.anim.fan_rotate, R.anim.fan_rotate_med, R.anim.fan_rotate_hi};
        List<String> ads = watchInterstitial();
        // Each pass taps one speed from off, checks sound, notification, spin and ads, taps the
        // same speed again to see nothing change, then taps off so the next pass also starts from
        // off.
        for (int i = 0; i < 3; i++) {
            // Stopping the click first means the check below sees a click started by this tap, not
            // one left from the previous pass.
            BASS.BASS_ChannelStop(service.clickstream);
            ads.clear();
            buttons[i].performClick();
            assertTrue(playing(service.clickstream));
            assertTrue(playing(outputs[i]));
            assertFalse(playing(starts[i]));
            // The start-up clip's full length is passed because the output's first buffer read all
            // of it before turning to the loop.
            assertLoopReadAfter(loops[i], clips[i][1], asset(clips[i][0]).length);
            // A running fan keeps the service in the foreground with a notification.
            assertFalse(shadowOf(service).isForegroundStopped());
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            Animation spin = activity.blades.getAnimation();
            // Compared by duration with a fresh load of the speed's animation resource, since each
            // load gives a new object.
            assertEquals(AnimationUtils.loadAnimation(activity, spins[i]).getDuration(), spin.getDuration());
            assertEquals(Animation.INFINITE, spin.getRepeatCount());
            // A tap from off shows the interstitial and then loads another; both the order and the
            // count are asserted.
            assertEquals(Arrays.asList("show", "load"), ads);

            ads.clear();
            buttons[i].performClick();
            // The same animation object means the second tap did not restart the spin.
            assertSame(spin, activity.blades.getAnimation());
            assertTrue(playing(outputs[i]));
            assertTrue(ads.isEmpty());
            activity.imageButtonOff.performClick();
        }
    }

    @Test
    public void switchingSpeedSkipsTheStartUpClipAndStopsTheOldSpeed() throws IOException {
        activity.imageButtonLo.performClick();
        activity.imageButtonMed.performClick();
        assertFalse(playing(service.mainlostream));
        assertTrue(playing(service.mainmedstream));
        // Zero start bytes: the first buffer came wholly from the medium loop, so no start-up clip
        // played on a switch.
        assertLoopReadAfter(service.medstream, "fan_medium", 0);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(activity.imageButtonMed.isSelected());
        assertFalse(activity.imageButtonLo.isSelected());
    }

    @Test
    public void offStopsTheFanAndClearsTheTimer() {
        activity.imageButtonHi.performClick();
        // A timer is set first so that the off tap can be seen to clear it.
        setTimer(1, 0, 0);
        activity.imageButtonOff.performClick();
        assertFalse(playing(service.mainhistream));
        assertTrue(playing(service.offstream));
        assertTrue(shadowOf(service).isForegroundStopped());
        Animation stop = activity.blades.getAnimation();
        // A one-shot 1500 ms animation that keeps its last frame, so the blades stay where they
        // stop.
        assertEquals(0, stop.getRepeatCount());
        assertEquals(1500, stop.getDuration());
        assertTrue(stop.getFillAfter());
        assertEquals("Sleep Fan", title());
        assertEquals("Set Timer", menuTitle());
        assertEquals(0, AndroidApplication.getInstance().getExpireTime());

        // With the fan already off, a second off tap plays only the click; both channels are
        // stopped first so the checks see just this tap.
        BASS.BASS_ChannelStop(service.offstream);
        BASS.BASS_ChannelStop(service.clickstream);
        activity.imageButtonOff.performClick();
        assertTrue(playing(service.clickstream));
        assertFalse(playing(service.offstream));
    }

    @Test
    public void offTimerCountsDownInWholeHoursAndTurnsTheFanOff() {
        shadowOf(activity).clickMenuItem(R.id.action_settimer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog.findViewById(R.id.secondsPicker));
        // Cancelling the dialog leaves the timer unset, so title and menu stay as they were.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sleep Fan", title());
        assertEquals("Set Timer", menuTitle());

        setTimer(1, 30, 15);
        // The seconds may read 14 as well as 15, since the countdown may tick once before the
        // title is read; the title is the failure message.
        assertTrue(title(), title().matches("01:30:1[45]"));
        assertEquals("Clear Timer", menuTitle());
        // While a timer runs, the same menu item clears it.
        shadowOf(activity).clickMenuItem(R.id.action_settimer);
        assertEquals("Sleep Fan", title());
        assertEquals("Set Timer", menuTitle());

        setTimer(24, 30, 0);
        // Twenty-four hours shows as 24, not wrapped to 00.
        assertTrue(title(), title().matches("24:(30:00|29:59)"));
        // Clears that timer so the next setTimer opens the dialog instead of clearing.
        shadowOf(activity).clickMenuItem(R.id.action_settimer);

        activity.imageButtonLo.performClick();
        // A zero timer expires once the looper idles and turns the fan off, as a tap on off would.
        setTimer(0, 0, 0);
        assertFalse(playing(service.mainlostream));
        assertTrue(activity.imageButtonOff.isSelected());
        assertEquals("Sleep Fan", title());
        assertFalse(AndroidApplication.getInstance().getOffTimerState());
    }

    @Test
    public void aRecreatedActivityTakesBackTheFanModeAndTheTimer() {
        activity.imageButtonMed.performClick();
        setTimer(2, 0, 0);
        // The expiry recorded before recreation must come back unchanged in the new activity's
        // expireTime.
        long expiry = AndroidApplication.getInstance().getExpireTime();
        activity = controller.recreate().get();
        assertTrue(activity.imageButtonMed.isSelected());
        assertFalse(activity.imageButtonOff.isSelected());
        assertEquals(AnimationUtils.loadAnimation(activity, R.anim.fan_rotate_med).getDuration(),
                activity.blades.getAnimation().getDuration());
        assertTrue(activity.offTimerRunning);
        assertEquals(expiry, activity.expireTime.getTimeInMillis());
    }

    @Test
    @Config(instrumentedPackages = "im.delight.apprater") // so that the rater's clock is the test's
    public void theRatePromptComesOnTheLaunchThatMeetsBothThresholds() {
        // The @Before setup was launch one, so this loop makes launches two to five; with no time
        // passed, none of them brings the dialog.
        for (int launch = 2; launch <= 5; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // Moving the clock two days forward lets the sixth launch meet the day threshold as well.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Opens the timer dialog through the menu item, sets the three pickers and confirms. No timer
     * may be running, since then the menu click clears it instead of opening a dialog.
     */
    private void setTimer(int hours, int minutes, int seconds) {
        shadowOf(activity).clickMenuItem(R.id.action_settimer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.hoursPicker)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.minutesPicker)).setValue(minutes);
        ((NumberPicker) dialog.findViewById(R.id.secondsPicker)).setValue(seconds);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the confirmation posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the interstitial's show and load calls while passing them on to it. */
    private List<String> watchInterstitial() {
        // Keeps the activity's own ad so each call can be passed on to it.
        final InterstitialAd ad = activity.mInterstitialAd;
        final List<String> calls = new ArrayList<>();
        // Replacing the field routes the activity's later calls through this wrapper, so it must
        // happen before the tap under test.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                return ad.isLoaded();
            }

            @Override
            public void show() {
                calls.add("show");
                ad.show();
            }

            @Override
            public void loadAd(AdRequest request) {
                calls.add("load");
                ad.loadAd(request);
            }
        };
        return calls;
    }

    /**
     * The output channel's first one-second buffer took startBytes of the start-up clip and the
     * rest from the loop, so the loop goes on from there.
     */
    private void assertLoopReadAfter(int loop, String clip, int startBytes) throws IOException {
        byte[] bytes = asset(clip);
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(loop, info);
        // Offset into the loop where the output stopped: for a 44100 Hz stereo loop one second is
        // 44100 × 2 × 2 = 176400 bytes; with a 100000-byte start-up clip, 76400 came from the
        // loop, and for a 30000-byte loop that wraps to 76400 % 30000 = 16400.
        int at = (info.freq * info.chans * 2 - startBytes) % bytes.length;
        ByteBuffer next = ByteBuffer.allocate(16);
        BASS.BASS_ChannelGetData(loop, next, 16);
        assertArrayEquals(Arrays.copyOfRange(bytes, at, at + 16), next.array());
    }

    private byte[] asset(String clip) throws IOException {
        try (InputStream in = activity.getAssets().open("sounds/" + clip + ".ogg")) {
            return in.readAllBytes();
        }
    }

    private static boolean playing(int handle) {
        return BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_PLAYING;
    }

    private String title() {
        // String.valueOf turns a null title into the text null rather than throwing.
        return String.valueOf(activity.getActionBar().getTitle());
    }

    private String menuTitle() {
        // The activity keeps its menu in a private field, read here by reflection.
        Menu menu = ReflectionHelpers.getField(activity, "menu");
        return menu.findItem(R.id.action_settimer).getTitle().toString();
    }
}
