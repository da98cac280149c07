/*
 * Host stand-in: the device's karaoke audio engine (libKaraokeSDKWithOpenSL), which the
 * repository does not hold. A Robolectric shadow of SpMediaPlayer's natives that keeps the state
 * the Java side sets (tracks, volumes, vocal cancel, mic, reverb, key, speed, offsets, recording
 * and scoring standby) and plays as time passes: like a device's audio clock, the position follows
 * real time times the playback speed, the track stops at its real length read from its WAV file, and every
 * change is reported through the callback queue the player polls. Recording writes a real WAV
 * file (44-byte header) of the recorded length. The microphone hears silence: no pitch, no level.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;

import jp.welmerex.sdk.karaoke.SpMediaPlayer;

@Implements(SpMediaPlayer.class)
public class AudioEngineStandin {

    private static final int STOP = 0;
    private static final int PLAY = 1;
    private static final int PAUSE = 2;
    /** Callback kinds. */
    private static final int STATE_CHANGED = 0;
    private static final int RECORDING_FINISHED = 1;
    private static final int PREPARE_FINISHED = 2;

    private static final ArrayDeque<int[]> callbacks = new ArrayDeque<>();
    /** Callback ids handed out; those below firstLiveId belong to an earlier device (test). */
    private static int nextCallbackId = 1;
    private static int firstLiveId = 1;
    private static int sampleRate = 44100;
    private static int state = STOP;
    private static long position;
    private static long startedAt;
    private static String musicPath;
    private static String karaokePath;
    private static long length;
    private static float masterVolume = 1f, musicVolume = 1f, vocalMixLevel = 1f, micVolume = 1f, micVolumeWhileRecording = 1f;
    private static float micReverbLevel, musicReverbLevel, speed = 1f;
    private static boolean vocalCanceling, micOn, engineOn = true, mute, scoringStandby;
    /** Scoring this playback; it outlasts the track's natural end, until a stop or new standby. */
    private static boolean scoring;
    private static int reverbType, keyOffset, latencyOffset;
    private static long syncOffset;
    private static int recordTrackType;
    private static String recordPath;
    private static long recordFrom = -1;
    private static String writePath;
    private static long writeFrom;
    private static int writeRate, writeChannels;

    /**
     * With this empty body, Robolectric runs nothing in place of SpMediaPlayer's own static
     * initializer, which on a device runs when the class is first initialized.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized int createSDK(int version, String model, int rate, int sdkVersion) {
        sampleRate = rate > 0 ? rate : 44100;
        return 0;
    }

    @Implementation
    protected static synchronized void destroySDK() {
    }

    /** A new device (each start): state back to defaults, earlier players' listeners ended. */
    public static synchronized void reset() {
        firstLiveId = nextCallbackId;
        resetAllJNI();
        musicPath = karaokePath = null;
        length = 0;
        masterVolume = musicVolume = vocalMixLevel = micVolume = micVolumeWhileRecording = speed = 1f;
        micReverbLevel = musicReverbLevel = 0f;
        vocalCanceling = micOn = mute = false;
        engineOn = true;
        reverbType = keyOffset = latencyOffset = 0;
        writePath = null;
    }

    @Implementation
    protected static synchronized boolean resetAllJNI() {
        state = STOP;
        position = 0;
        callbacks.clear();
        recordTrackType = 0;
        recordFrom = -1;
        scoringStandby = false;
        scoring = false;
        return true;
    }

    /** Real time in ms: audio plays on while code runs, as on a device. */
    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** Moves playback on to now; at the end of the track it stops and reports a natural stop. */
    private static void advance() {
        if (state != PLAY) {
            return;
        }
        long now = now();
        position += (long) ((now - startedAt) * speed);
        startedAt = now;
        if (length > 0 && position >= length) {
            position = length;
            finishRecording();
            state = STOP;
            position = 0;
            callbacks.add(new int[] {STATE_CHANGED, STOP, 1, 0});
        }
    }

    @Implementation
    protected static synchronized int getStateJNI() {
        advance();
        return state;
    }

    @Implementation
    protected static synchronized boolean isPlayingJNI() {
        return getStateJNI() == PLAY;
    }

    @Implementation
    protected static synchronized long getCurrentTimeJNI() {
        advance();
        return position;
    }

    @Implementation
    protected static synchronized void prepareToPlayJNI() {
        callbacks.add(new int[] {PREPARE_FINISHED, 0, 0, musicPath == null || length <= 0 ? -1 : 0});
    }

    @Implementation
    protected static synchronized void cancelPrepareToPlayJNI() {
    }

    @Implementation
    protected static synchronized void playAllJNI() {
        advance();
        if (state == PLAY || musicPath == null) {
            return;
        }
        scoring = scoringStandby;
        // Every start prepares the output (and scoring) first, then reports it.
        callbacks.add(new int[] {PREPARE_FINISHED, 0, 0, 0});
        state = PLAY;
        startedAt = now();
        if (recordTrackType != 0 && recordPath != null && recordFrom < 0) {
            recordFrom = position;
        }
        callbacks.add(new int[] {STATE_CHANGED, PLAY, 0, 0});
    }

    @Implementation
    protected static synchronized void pauseAllJNI() {
        advance();
        if (state == PLAY) {
            state = PAUSE;
            callbacks.add(new int[] {STATE_CHANGED, PAUSE, 0, 0});
        }
    }

    @Implementation
    protected static synchronized void stopAllJNI() {
        advance();
        finishRecording();
        scoring = false;
        if (state != STOP) {
            state = STOP;
            callbacks.add(new int[] {STATE_CHANGED, STOP, 0, 0});
        }
        position = 0;
    }

    @Implementation
    protected static synchronized boolean seekAllJNI(long to) {
        advance();
        position = Math.max(0, Math.min(to, length));
        startedAt = now();
        return true;
    }

    @Implementation
    protected static synchronized boolean setMusicURIJNI(String uri, boolean check) {
        if (uri != null && check && !new File(uri).isFile()) {
            return false;
        }
        musicPath = uri;
        length = Math.max(lengthOf(musicPath), lengthOf(karaokePath));
        position = 0;
        state = STOP;
        return true;
    }

    @Implementation
    protected static synchronized boolean setKaraokeURIJNI(String uri, boolean check) {
        if (uri != null && check && !new File(uri).isFile()) {
            return false;
        }
        karaokePath = uri;
        length = Math.max(lengthOf(musicPath), lengthOf(karaokePath));
        return true;
    }

    @Implementation
    protected static synchronized boolean setNextMusicURIJNI(String uri, boolean check) {
        return uri == null || !check || new File(uri).isFile();
    }

    @Implementation
    protected static synchronized int getTrackCountJNI() {
        return (musicPath != null ? 1 : 0) + (karaokePath != null ? 1 : 0);
    }

    @Implementation
    protected static int getDecodeCountJNI() {
        return 0;
    }

    @Implementation
    protected static synchronized boolean isMusicTrackMonoJNI() {
        return channelsOf(musicPath) == 1;
    }

    /** Length in ms of a WAV file, from its header; 0 when it can't be read. */
    static long lengthOf(String path) {
        if (path == null) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] header = new byte[44];
            file.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = b.getInt(28);
            return byteRate > 0 ? (file.length() - 44) * 1000 / byteRate : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private static int channelsOf(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(22);
            return file.read() | file.read() << 8;
        } catch (IOException | NullPointerException e) {
            return 0;
        }
    }

    @Implementation
    protected static synchronized void standbyRecordingJNI(int trackType, String tempFilePath) {
        recordTrackType = trackType;
        recordPath = trackType == 0 ? null : tempFilePath;
        recordFrom = trackType != 0 && state == PLAY ? position : -1;
    }

    @Implementation
    protected static synchronized boolean getRecordingStateJNI() {
        advance();
        return recordFrom >= 0;
    }

    /** Writes the recorded stretch as 16-bit mono PCM at the engine's rate and reports it. */
    private static void finishRecording() {
        if (recordFrom < 0) {
            return;
        }
        long millis = Math.max(0, position - recordFrom);
        recordFrom = -1;
        int code = writeWav(recordPath, millis, sampleRate, 1) ? 0 : -1;
        callbacks.add(new int[] {RECORDING_FINISHED, 0, 0, code});
    }

    private static boolean writeWav(String path, long millis, int rate, int channels) {
        int data = (int) (millis * rate / 1000) * 2 * channels;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * 2 * channels)
                .putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(b.array());
            out.write(new byte[data]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized void startWriteToFileJNI(String filepath, int rate, int channel) {
        writePath = filepath;
        writeRate = rate;
        writeChannels = channel;
        writeFrom = getCurrentTimeJNI();
    }

    @Implementation
    protected static synchronized void stopWriteToFileJNI() {
        if (writePath != null) {
            writeWav(writePath, Math.max(0, getCurrentTimeJNI() - writeFrom), writeRate, writeChannels);
            writePath = null;
        }
    }

    /** Writes the track's samples as raw 16-bit PCM with the given channel count. */
    @Implementation
    protected static boolean decodeTrackToPcmJNI(String fileSrc, boolean useMicFormat, String pcmDst, int channelCount) {
        try {
            byte[] wav = Files.readAllBytes(new File(fileSrc).toPath());
            ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            int channels = in.getShort(22);
            int bits = in.getShort(34);
            int frames = (wav.length - 44) / (bits / 8) / channels;
            ByteBuffer out = ByteBuffer.allocate(frames * channelCount * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int f = 0; f < frames; f++) {
                int at = 44 + f * channels * (bits / 8);
                short sample = bits == 8 ? (short) (((wav[at] & 0xff) - 128) << 8) : in.getShort(at);
                for (int c = 0; c < channelCount; c++) {
                    out.putShort(sample);
                }
            }
            Files.write(new File(pcmDst).toPath(), out.array());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized void standbyScoringJNI(boolean standby) {
        scoringStandby = standby;
        scoring &= standby;
    }

    @Implementation
    protected static synchronized boolean getScoringStateJNI() {
        advance();
        return scoring;
    }

    @Implementation
    protected static float getScoreJNI() {
        return 0f;
    }

    /** Mic scale, cent offset, valid, hit, count of music scales: silence has no pitch. */
    @Implementation
    protected static synchronized boolean fillScoringDisplayInfoJNI(short[] info) {
        if (!getScoringStateJNI()) {
            return false;
        }
        info[0] = -1;
        info[1] = 0;
        info[2] = 0;
        info[3] = 0;
        info[4] = 0;
        return true;
    }

    @Implementation
    protected static float getUnscorableIntervalJNI() {
        return 0f;
    }

    @Implementation
    protected static float getMicIndicatorLevelJNI() {
        return 0f;
    }

    @Implementation
    protected static float getMicHoldIndicatorLevelJNI() {
        return 0f;
    }

    @Implementation
    protected static int getMicHoldIndicatorTimeJNI() {
        return 0;
    }

    /** The songs are a quiet tone: a sixteenth of full scale, times the volumes, while playing. */
    @Implementation
    protected static synchronized float getMusicIndicatorLevelLJNI() {
        return getStateJNI() == PLAY && !mute ? masterVolume * musicVolume / 16f : 0f;
    }

    @Implementation
    protected static float getMusicIndicatorLevelRJNI() {
        return getMusicIndicatorLevelLJNI();
    }

    @Implementation
    protected static synchronized int assignCBItemIdJNI() {
        return nextCallbackId++;
    }

    /** Items waiting; -1 for a listener of an earlier device, which ends its thread. */
    @Implementation
    protected static synchronized int getCBItemCountJNI(int id) {
        if (id < firstLiveId) {
            return -1;
        }
        advance();
        return callbacks.size();
    }

    @Implementation
    protected static synchronized boolean getCBItemJNI(int id, int[] info) {
        int[] item = id < firstLiveId ? null : callbacks.poll();
        if (item == null) {
            return false;
        }
        System.arraycopy(item, 0, info, 0, 4);
        return true;
    }

    @Implementation protected static synchronized int getSampleRateJNI() { return sampleRate; }
    @Implementation protected static synchronized boolean setSampleRateJNI(int rate) { sampleRate = rate; return true; }
    @Implementation protected static synchronized float getMasterVolumeJNI() { return masterVolume; }
    @Implementation protected static synchronized void setMasterVolumeJNI(float v) { masterVolume = v; }
    @Implementation protected static synchronized float getMusicVolumeJNI() { return musicVolume; }
    @Implementation protected static synchronized void setMusicVolumeJNI(float v) { musicVolume = v; }
    @Implementation protected static synchronized float getVocalMixLevelJNI() { return vocalMixLevel; }
    @Implementation protected static synchronized void setVocalMixLevelJNI(float v) { vocalMixLevel = v; }
    @Implementation protected static synchronized float getMicVolumeJNI() { return micVolume; }
    @Implementation protected static synchronized void setMicVolumeJNI(float v) { micVolume = v; }
    @Implementation protected static synchronized boolean getVocalCancelingJNI() { return vocalCanceling; }
    @Implementation protected static synchronized void setVocalCancelingJNI(boolean b) { vocalCanceling = b; }
    @Implementation protected static synchronized boolean getMicStateJNI() { return micOn; }
    @Implementation protected static synchronized boolean setMicStateJNI(boolean b) { micOn = b; return b; }
    @Implementation protected static synchronized int getReverbTypeJNI() { return reverbType; }
    @Implementation protected static synchronized void setReverbTypeJNI(int t) { reverbType = t; }
    @Implementation protected static synchronized float getMicReverbLevelJNI() { return micReverbLevel; }
    @Implementation protected static synchronized void setMicReverbLevelJNI(float v) { micReverbLevel = v; }
    @Implementation protected static synchronized float getMusicReverbLevelJNI() { return musicReverbLevel; }
    @Implementation protected static synchronized void setMusicReverbLevelJNI(float v) { musicReverbLevel = v; }
    @Implementation protected static synchronized int getKeyOffsetJNI() { return keyOffset; }
    @Implementation protected static synchronized void setKeyOffsetJNI(int cents) { keyOffset = cents; }
    @Implementation protected static synchronized float getPlaybackSpeedJNI() { return speed; }

    @Implementation
    protected static synchronized void setPlaybackSpeedJNI(float value) {
        advance();
        speed = value;
    }

    @Implementation protected static synchronized float getMicVolumeWhileRecordingJNI() { return micVolumeWhileRecording; }
    @Implementation protected static synchronized void setMicVolumeWhileRecordingJNI(float v) { micVolumeWhileRecording = v; }
    @Implementation protected static synchronized void setEngineStateJNI(boolean b) { engineOn = b; }
    @Implementation protected static synchronized boolean getEngineStateJNI() { return engineOn; }
    @Implementation protected static synchronized void setLatencyOffsetJNI(int msec) { latencyOffset = msec; }
    @Implementation protected static synchronized int getLatencyOffsetJNI() { return latencyOffset; }
    @Implementation protected static synchronized void setMuteJNI(boolean b) { mute = b; }
    @Implementation protected static synchronized void setSyncOffsetJNI(long msec) { syncOffset = msec; }
    @Implementation protected static void setSamplingRateSelfDetectJNI(boolean b) { }
    @Implementation protected static void setTimeoutTimeOfSongAccessJNI(int msec) { }
    @Implementation protected static void setTempFilePathJNI(String basePath, String nonce) { }
    @Implementation protected static boolean setOutBufferBlockSizeJNI(int frames) { return true; }
    @Implementation protected static boolean setMicSampleRateJNI(int rate) { return true; }
    @Implementation protected static boolean setMicChJNI(int ch) { return true; }
    @Implementation protected static void debugTestPDJNI(String rawPath, String logPath) { }
}
