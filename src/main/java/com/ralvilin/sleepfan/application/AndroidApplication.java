/*
 * Sets up app-wide state when the process starts: it publishes itself as a static singleton, binds
 * to the background sound service and starts the analytics agent. Binding is asynchronous, so
 * mServer stays null until the connection callback sets it and is cleared again on disconnect. The
 * off-timer expiry time and its running flag are kept in private shared preferences so they
 * survive restarts.
 */
package com.ralvilin.sleepfan.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.ralvilin.sleepfan.BackgroundSoundService;
import com.flurry.android.FlurryAgent;

public class AndroidApplication extends Application {
    // AndroidApplication instance
    private static AndroidApplication sInstance;
    public String flurryKey;
    /**
     * Static, so it is only as accurate as the activities that call activityResumed and
     * activityPaused.
     */
    private static boolean activityVisible;
    public boolean lite;
    public enum FanMode {
        FAN_MODE_OFF, FAN_MODE_LO, FAN_MODE_MED, FAN_MODE_HI
    }
    public FanMode fanMode = FanMode.FAN_MODE_OFF;

    public static AndroidApplication getInstance() {
        // Null until onCreate has run.
        return sInstance;
    }
    /**
     * Callers must check for null, since it is set only after onServiceConnected and reset on
     * disconnect.
     */
    public BackgroundSoundService mServer = null;
    boolean mBounded;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public void setExpireTime(long expireTime) {
        SharedPreferences        prefs       = getSharedPreferences("ralviLinPrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("expireTime", expireTime);

        // commit writes synchronously and returns only after the value is stored.
        prefsEditor.commit();
    }

    public long getExpireTime() {
        SharedPreferences prefs = getSharedPreferences("ralviLinPrefs", MODE_PRIVATE);
        // Returns 0 if no expiry time has ever been saved.
        return prefs.getLong("expireTime", 0);
    }
    public void setOffTimerState(boolean on) {
        SharedPreferences        prefs       = getSharedPreferences("ralviLinPrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("offTimerRunning", on);

        prefsEditor.commit();
    }
    public boolean getOffTimerState() {
        SharedPreferences prefs = getSharedPreferences("ralviLinPrefs", MODE_PRIVATE);
        return prefs.getBoolean("offTimerRunning", false);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;
        // sInstance is assigned first, so code reached from initializeInstance can already use
        // getInstance.
        sInstance.initializeInstance();
    }
    protected void initializeInstance() {
        Intent mIntent = new Intent(this, BackgroundSoundService.class);
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(mIntent, mConnection, BIND_AUTO_CREATE);

        flurryKey = "YOUR_FLURRY_API_KEY";
        FlurryAgent.init(this, flurryKey);
        FlurryAgent.setCaptureUncaughtExceptions(true);
    }
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            // The cast holds only if the service's binder is a LocalBinder.
            BackgroundSoundService.LocalBinder mLocalBinder = (BackgroundSoundService.LocalBinder)service;
            mServer = mLocalBinder.getServerInstance();
        }
    };
}
