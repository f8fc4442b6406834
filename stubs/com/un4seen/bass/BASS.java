/*
 * Stand-in for BASS, the audio engine that Sleep Fan plays through (its Java face and native
 * library are served by no registry). There is no device and no codec: a file stream holds the
 * asset's bytes, which stand in for decoded samples, so the app's streams and STREAMPROCs run for
 * real and no sound is heard. Only the members that the app calls.
 */
package com.un4seen.bass;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BASS {
    public static final int BASS_CONFIG_BUFFER = 0;
    public static final int BASS_MUSIC_LOOP = 4;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_STREAMPROC_END = 0x80000000;
    public static final int BASS_ACTIVE_PLAYING = 1;

    public static class Asset {
        final AssetManager manager;
        final String file;

        public Asset(AssetManager manager, String file) {
            this.manager = manager;
            this.file = file;
        }
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
    }

    public interface STREAMPROC {
        int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    private static class Channel {
        int freq, chans, flags;
        byte[] data;      // a file stream's bytes; null for a user stream
        int position;
        boolean ended;    // a decode stream that was stopped
        boolean playing;  // a played stream
        STREAMPROC proc;
        Object user;

        boolean decodeActive() {
            return !ended && ((flags & BASS_MUSIC_LOOP) != 0 || position < data.length);
        }
    }

    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static int lastHandle;
    private static int bufferMs = 500;

    /**
     * Any option other than the buffer length is refused here, while BASS accepts its other config
     * options.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        if (option != BASS_CONFIG_BUFFER) return false;
        bufferMs = value;
        return true;
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        channels.clear();
        return true;
    }

    public static boolean BASS_Free() {
        channels.clear();
        return true;
    }

    private static int add(Channel c) {
        channels.put(++lastHandle, c);
        return lastHandle;
    }

    /**
     * Where BASS decodes the file, this stub only searches the bytes for the Ogg identification
     * header to get rate and channels, and gives 0 for any file without one.
     */
    public static int BASS_StreamCreateFile(Asset asset, long offset, long length, int flags) {
        Channel c = new Channel();
        try (InputStream in = asset.manager.open(asset.file)) {
            byte[] all = in.readAllBytes();
            c.data = Arrays.copyOfRange(all, (int) offset, length == 0 ? all.length : (int) (offset + length));
        } catch (IOException e) {
            return 0;
        }
        // The Ogg Vorbis identification header: 1, "vorbis", version, channels, rate.
        byte[] id = {1, 'v', 'o', 'r', 'b', 'i', 's'};
        for (int i = 0; i + 16 <= c.data.length; i++) {
            if (Arrays.equals(c.data, i, i + 7, id, 0, 7)) {
                c.chans = c.data[i + 11] & 0xff;
                c.freq = ByteBuffer.wrap(c.data, i + 12, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
                c.flags = flags;
                return add(c);
            }
        }
        return 0;
    }

    public static int BASS_StreamCreate(int freq, int chans, int flags, STREAMPROC proc, Object user) {
        Channel c = new Channel();
        c.freq = freq;
        c.chans = chans;
        c.flags = flags;
        c.proc = proc;
        c.user = user;
        return add(c);
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = channels.get(handle);
        if (c == null) return false;
        info.freq = c.freq;
        info.chans = c.chans;
        return true;
    }

    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel c = channels.get(handle);
        if (c == null || (c.flags & BASS_STREAM_DECODE) == 0 || !c.decodeActive()) return -1;
        int n = 0;
        while (n < length && c.decodeActive() && c.data.length > 0) {
            if (c.position == c.data.length) c.position = 0; // looping
            int k = Math.min(length - n, c.data.length - c.position);
            buffer.put(n, c.data, c.position, k);
            c.position += k;
            n += k;
        }
        return n;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel c = channels.get(handle);
        if (c == null) return 0;
        boolean active = (c.flags & BASS_STREAM_DECODE) != 0 ? c.decodeActive() : c.playing;
        return active ? BASS_ACTIVE_PLAYING : 0;
    }

    /** A user stream's playback buffer is filled from its STREAMPROC before it plays. */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        // Unlike BASS, which keeps calling a user stream's STREAMPROC from its update thread for
        // as long as the channel plays, this stub calls it only here, for one buffer of bufferMs,
        // so later audio is never asked for.
        Channel c = channels.get(handle);
        if (c == null || (c.flags & BASS_STREAM_DECODE) != 0) return false;
        if (c.playing && !restart) return true;
        c.playing = true;
        if (c.proc != null) {
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) ((long) bufferMs * c.freq / 1000) * c.chans * 2);
            int filled = 0;
            while (c.playing && filled < buffer.capacity()) {
                int r = c.proc.STREAMPROC(handle, buffer.position(filled).slice(), buffer.capacity() - filled, c.user);
                filled += r & ~BASS_STREAMPROC_END;
                if ((r & BASS_STREAMPROC_END) != 0) c.playing = false;
                else if (r == 0) break;
            }
        }
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel c = channels.get(handle);
        if (c == null) return false;
        c.playing = false;
        c.ended = true;
        return true;
    }

    public static boolean BASS_ChannelSetPosition(int handle, long position, int mode) {
        Channel c = channels.get(handle);
        if (c == null || c.data == null) return false;
        c.position = (int) position;
        c.ended = false;
        return true;
    }
}
