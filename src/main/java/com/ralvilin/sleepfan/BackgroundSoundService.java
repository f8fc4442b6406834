/*
 * Plays looping fan sounds from a bound Android service, using the BASS audio library, and keeps
 * the service in the foreground while a fan runs. onCreate builds, for each speed, a playable
 * output stream that a callback feeds from two decode-only sources: a start-up clip, then a loop
 * clip. startFan and stopFan pick which output plays, play a trail-off clip when stopping, and
 * enter or leave foreground state. Clients reach these methods through LocalBinder after binding.
 * destroy frees BASS, which releases every stream handle created here.
 */
package com.ralvilin.sleepfan;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

public class BackgroundSoundService extends Service {
    /**
     * Each speed has three handles: start* and the bare stream are decode-only file sources, and
     * main* is the playable stream whose callback pulls from those two in order.
     */
    int lostream;
    int medstream;
    int histream;
    int starthistream;
    int startlostream;
    int startmedstream;
    int mainhistream;
    int mainlostream;
    int mainmedstream;
    /**
     * The click and trail-off clips are ordinary playable file streams, played directly rather
     * than through a callback.
     */
    int clickstream;
    int offstream;
    private int hiStreamID;
    private int loStreamID;
    private int medStreamID;

    public enum FanMode {
        FAN_MODE_OFF,
        FAN_MODE_LO,
        FAN_MODE_MED,
        FAN_MODE_HI
    }

    private Notification notification;
    private PendingIntent pendIntent;

    /**
     * Clients bound in the same process get the service object itself, so they call startFan,
     * stopFan and playclick directly.
     */
    public class LocalBinder extends Binder {
        public BackgroundSoundService getServerInstance() {
            return BackgroundSoundService.this;
        }
    }

    IBinder mBinder = new LocalBinder(); // Binder given to clients

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void onCreate() {
        super.onCreate();

        // setup BASS - default device at 44100hz
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, 1000); //set buffer length to 1 second.
        // When initialisation fails, no stream is created and every handle field keeps its default
        // 0, but the notification below is still built.
        if (BASS.BASS_Init(-1, 44100, 0)) {
            // click stream
            clickstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/newclick.ogg"), 0, 0, 0);

            // Setup low mode stream
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            // Decode-only streams produce data only when pulled with BASS_ChannelGetData, which
            // lets the callback chain start-up and loop audio into one output.
            startlostream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_start_low.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
            lostream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_low.ogg"), 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_MUSIC_LOOP);
            // The output stream takes its frequency and channel count from the loop clip; the
            // start clip's bytes are copied unconverted, so it needs the same format to play
            // correctly.
            BASS.BASS_ChannelGetInfo(lostream, info);

            // BASS calls this whenever the low output stream needs more data; it returns the
            // number of bytes written into buf, optionally OR'd with BASS_STREAMPROC_END.
            BASS.STREAMPROC streamproc = new BASS.STREAMPROC() {
                @Override
                public int STREAMPROC(int handle, ByteBuffer buf, int len, Object user) {
                    int r;
                    // check if our startup stream is active
                    if (BASS.BASS_ChannelIsActive(startlostream) > 0) {
                        // Once the start clip is used up, it stops reporting active, so later
                        // calls fall through to the loop clip with no gap logic needed here.
                        r = BASS.BASS_ChannelGetData(startlostream, buf, len);
                    } else {
                        // if it's ended, check if our loop stream is active
                        if (BASS.BASS_ChannelIsActive(lostream) > 0) {
                            r = BASS.BASS_ChannelGetData(lostream, buf, len);
                            // If this read drains the loop clip, the END flag goes out with these
                            // final bytes instead of waiting for a later call that would return
                            // nothing.
                            if (BASS.BASS_ChannelIsActive(lostream) <= 0)
                                r |= BASS.BASS_STREAMPROC_END; // detect ending
                        } else {
                            // both streams have ended, so we're done!
                            r = BASS.BASS_STREAMPROC_END;
                        }
                    }
                    return r;
                }
            };

            // create the output stream, using the loop stream's format
            mainlostream = BASS.BASS_StreamCreate(info.freq, info.chans, 0, streamproc, 0);

            // Setup medium mode stream
            BASS.BASS_CHANNELINFO medinfo = new BASS.BASS_CHANNELINFO();
            // The medium and high blocks repeat the low setup exactly, each with its own clips and
            // callback.
            startmedstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_start_med.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
            medstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_medium.ogg"), 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_MUSIC_LOOP);
            BASS.BASS_ChannelGetInfo(medstream, medinfo);

            BASS.STREAMPROC medstreamproc = new BASS.STREAMPROC() {
                @Override
                public int STREAMPROC(int handle, ByteBuffer buf, int len, Object user) {
                    int r;
                    // check if our startup stream is active
                    if (BASS.BASS_ChannelIsActive(startmedstream) > 0) {
                        r = BASS.BASS_ChannelGetData(startmedstream, buf, len);
                    } else {
                        // if it's ended, check if our loop stream is active
                        if (BASS.BASS_ChannelIsActive(medstream) > 0) {
                            r = BASS.BASS_ChannelGetData(medstream, buf, len);
                            if (BASS.BASS_ChannelIsActive(medstream) <= 0)
                                r |= BASS.BASS_STREAMPROC_END; // detect ending
                        } else {
                            // both streams have ended, so we're done!
                            r = BASS.BASS_STREAMPROC_END;
                        }
                    }
                    return r;
                }
            };

            // create the output stream, using the loop stream's format
            mainmedstream = BASS.BASS_StreamCreate(medinfo.freq, medinfo.chans, 0, medstreamproc, 0);

            // Setup high mode stream
            BASS.BASS_CHANNELINFO hiinfo = new BASS.BASS_CHANNELINFO();
            starthistream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_start_high.ogg"), 0, 0, BASS.BASS_STREAM_DECODE);
            histream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/fan_high.ogg"), 0, 0, BASS.BASS_STREAM_DECODE | BASS.BASS_MUSIC_LOOP);
            BASS.BASS_ChannelGetInfo(histream, hiinfo);

            BASS.STREAMPROC histreamproc = new BASS.STREAMPROC() {
                @Override
                public int STREAMPROC(int handle, ByteBuffer buf, int len, Object user) {
                    int r;
                    // check if our startup stream is active
                    if (BASS.BASS_ChannelIsActive(starthistream) > 0) {
                        r = BASS.BASS_ChannelGetData(starthistream, buf, len);
                    } else {
                        // if it's ended, check if our loop stream is active
                        if (BASS.BASS_ChannelIsActive(histream) > 0) {
                            r = BASS.BASS_ChannelGetData(histream, buf, len);
                            if (BASS.BASS_ChannelIsActive(histream) <= 0)
                                r |= BASS.BASS_STREAMPROC_END; // detect ending
                        } else {
                            // both streams have ended, so we're done!
                            r = BASS.BASS_STREAMPROC_END;
                        }
                    }
                    return r;
                }
            };

            // create the output stream, using the loop stream's format
            mainhistream = BASS.BASS_StreamCreate(hiinfo.freq, hiinfo.chans, 0, histreamproc, 0);

            // The trail-off clip plays once when the fan is switched off.
            offstream = BASS.BASS_StreamCreateFile(new BASS.Asset(getAssets(), "sounds/trailoff.ogg"),
                    0, 0, 0);
        }

        // Create notification to run as a foreground service
        notification = new Notification(R.drawable.ic_launcher, "Sleep Fan", System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the foreground notification opens MainActivity.
        pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    }

    /**
     * Picks a speed. From silence it replays the start-up clip and goes foreground; while another
     * speed plays it switches straight to the new speed's loop without an intro.
     */
    public void startFan(FanMode mode) {
        // True if any of the three output streams is playing, which decides between a fresh start
        // and a speed switch.
        boolean lastActive = false;
        // Check whether any fan stream is already playing
        if ((BASS.BASS_ChannelIsActive(mainlostream) == BASS.BASS_ACTIVE_PLAYING) ||
                (BASS.BASS_ChannelIsActive(mainmedstream) == BASS.BASS_ACTIVE_PLAYING) ||
                (BASS.BASS_ChannelIsActive(mainhistream) == BASS.BASS_ACTIVE_PLAYING)) {
            lastActive = true;
        }

        if (mode == FanMode.FAN_MODE_OFF) {
            BASS.BASS_ChannelStop(mainhistream);
            BASS.BASS_ChannelStop(mainmedstream);
            BASS.BASS_ChannelStop(mainlostream);
            // Restart true makes the trail-off clip play from its beginning even when it is still
            // sounding from an earlier stop.
            BASS.BASS_ChannelPlay(offstream, true);
            stopForeground(true);
        } else if (mode == FanMode.FAN_MODE_LO) {
            if (!lastActive) {
                // Rewinding the start clip plays the intro again. The loop clip is not rewound, so
                // it resumes where it last stopped; restart true clears the output stream's old
                // buffered audio.
                BASS.BASS_ChannelSetPosition(startlostream, 0, 0);
                BASS.BASS_ChannelPlay(mainlostream, true);
                notification.setLatestEventInfo(this, "Sleep Fan", "Sleep Fan", pendIntent);
                // A service must be given a notification before it can run in the foreground; 101
                // is the id stopForeground later removes.
                startForeground(101, notification);
            } else {
                // Stopping the start clip makes the callback skip straight to the loop clip.
                // Restart false leaves the output running undisturbed if this speed is already the
                // one playing.
                BASS.BASS_ChannelStop(startlostream);
                BASS.BASS_ChannelPlay(mainlostream, false);
                // Only one speed may sound at a time, so the other two outputs are stopped after
                // the new one begins.
                BASS.BASS_ChannelStop(mainmedstream);
                BASS.BASS_ChannelStop(mainhistream);
            }
        } else if (mode == FanMode.FAN_MODE_MED) {
            // Medium follows the same fresh-start or switch rule as low.
            if (!lastActive) {
                BASS.BASS_ChannelSetPosition(startmedstream, 0, 0);
                BASS.BASS_ChannelPlay(mainmedstream, true);
                notification.setLatestEventInfo(this, "Sleep Fan", "Sleep Fan", pendIntent);
                startForeground(101, notification);
            } else {
                BASS.BASS_ChannelStop(startmedstream);
                BASS.BASS_ChannelPlay(mainmedstream, false);
                BASS.BASS_ChannelStop(mainlostream);
                BASS.BASS_ChannelStop(mainhistream);
            }
        } else if (mode == FanMode.FAN_MODE_HI) {
            // High follows the same fresh-start or switch rule as low.
            if (!lastActive) {
                BASS.BASS_ChannelSetPosition(starthistream, 0, 0);
                BASS.BASS_ChannelPlay(mainhistream, true);
                notification.setLatestEventInfo(this, "Sleep Fan", "Sleep Fan", pendIntent);
                startForeground(101, notification);
            } else {
                BASS.BASS_ChannelStop(starthistream);
                BASS.BASS_ChannelPlay(mainhistream, false);
                BASS.BASS_ChannelStop(mainlostream);
                BASS.BASS_ChannelStop(mainmedstream);
            }
        }
    }

    /**
     * Does the same as startFan with FAN_MODE_OFF, including playing the trail-off clip even when
     * no fan was running.
     */
    public void stopFan() {
        BASS.BASS_ChannelStop(mainhistream);
        BASS.BASS_ChannelStop(mainmedstream);
        BASS.BASS_ChannelStop(mainlostream);
        BASS.BASS_ChannelPlay(offstream, true);
        stopForeground(true);
    }

    /**
     * Restart false means a click that is still sounding is not cut off and started again.
     */
    public void playclick() {
        BASS.BASS_ChannelPlay(clickstream, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    /**
     * Calling destroy directly also runs the base Service onDestroy; once BASS is freed, every
     * stream handle held in these fields is no longer valid.
     */
    public void destroy() {
        BASS.BASS_Free();
        super.onDestroy();
    }
}
