/*
 * Wraps one process-wide native karaoke audio engine, loaded with System.loadLibrary, in a player
 * object. Every control is a static native call, so all instances drive the same engine, and a
 * static counter under the class lock records how many live instances created it; the last one to
 * be finalized destroys it. Engine events reach the app by polling: setListener starts a thread
 * that drains a native callback queue every 10 ms and dispatches playback-state,
 * recording-finished and prepare-finished events to the Listener. A recording is written to a
 * cache file, and when the engine reports it finished it is either renamed to the caller's path or
 * encoded to AAC, then handed to the media scanner. Audio-focus requests go through one helper
 * that reaches AudioManager only while focus handling is enabled.
 */
package jp.welmerex.sdk.karaoke;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import jp.welmerex.sdk.karaoke.utility.AACEncoder;

/**
 * Each instance counts as one holder of the shared engine; volumes, tracks and playback are
 * engine-wide, so two players change the same audio.
 */
public class SpMediaPlayer {
    private final String TAG = "SpMediaPlayer";

    /**
     * Playback-state, prepare and non-AAC recording callbacks run on the polling thread started by
     * setListener; the AAC recording result is reported from inside the encoder's listener.
     */
    public interface Listener {
        /**
         * byFocusChange is true when the queued item's flag is nonzero; error is null when the
         * engine code is 0.
         */
        void onPlayStateChanged(PlaybackState playbackState, boolean byFocusChange, SpMediaError error);
        void onRecordingFinished(SpMediaError error);
        void onStartFinalizationOfRecording();      // called from start of conversion wav to aac file.
        void onPrepareToPlayFinished(SpMediaError error);
    }

    /**
     * The order must match the engine's numbering, because getPlaybackState and the callback index
     * values() with the raw engine integer.
     */
    public enum PlaybackState {
        STOP,
        PLAY,
        PAUSE
    }
    /**
     * The ordinal is what setReverbType sends and getReverbType reads back, so reordering the
     * constants changes which reverb the engine applies.
     */
    public enum ReverbType {
        OFF,
        BATHROOM,
        ROOM,
        HALL
    }

    /**
     * Filled by fillScoringDisplayInfo; musicScaleIndexes has four slots and only the first
     * validMusicScaleCount of them are written.
     */
    public static class ScoringDisplayInfo {    // member variable is named as follows.
        public ScoringDisplayInfo() {           // short micScaleIndex;
            musicScaleIndexes = new short[4];   // short micCentOffset;
            for (int i = 0; i < 4; i++) {       // short isValid;
                musicScaleIndexes[i] = 0;       // short isHit;
            }                                   // short[] musicScaleIndexes
            micScaleIndex = 0;                  // short validMusicScaleCount;
            micCentOffset = 0;
            isValid = 0;
            isHit = 0;
            validMusicScaleCount = 0;
        }

        public short micScaleIndex;
        public short micCentOffset;
        public short isValid;
        public short isHit;
        public short[] musicScaleIndexes;
        public short validMusicScaleCount;
    }

    /**
     * The ordinal is passed to the engine by standbyRecording to choose which signal is recorded.
     */
    public enum RecTrackType {
        OFF,
        MIC,
        MUSIC,
        MIX
    }

    /**
     * Decides the finishing step in the recording callback: AAC encodes the temp WAV, and anything
     * else renames it into place.
     */
    public enum RecTrackFormat {
        WAVE,
        AAC
    }

    /**
     * These report fixed values whatever the engine's state: pause and both seeks always allowed,
     * session id 0, buffer percentage 0.
     */
    public boolean canPause() { return true; }
    public boolean canSeekBackward() { return true; }
    public boolean canSeekForward() { return true; }
    public int getAudioSessionId() {return 0;}
    public int getBufferPercentage() {return 0;}

    /**
     * The body is empty, so the messages built by pause, seekTo, start and stop are discarded.
     */
    private void logCall(String msg) {
    }

    /**
     * Java-side copies of the tracks given to the engine; start and getDuration read these fields
     * rather than asking the engine.
     */
    private SpMediaTrack musicMediaTrack;
    private SpMediaTrack karaokeMediaTrack;
    /**
     * Number of live instances whose createSDK call succeeded, shared by all instances and changed
     * only under the SpMediaPlayer.class lock.
     */
    private static int sdkUsers = 0;
    /**
     * True only after this instance was counted in sdkUsers, so finalize decrements once, and only
     * for instances whose creation succeeded.
     */
    private boolean sdkHeld = false;
    /**
     * -1 asks for the native output sample rate; the engine version argument is also passed as -1.
     */
    public SpMediaPlayer(Context context) throws SpMediaError {
        this(context, -1, -1);
    }
    public SpMediaPlayer(Context context, int nSampleRate) throws SpMediaError {
        this(context, nSampleRate, -1);
    }
    public SpMediaPlayer(Context context, int nSampleRate, int version) throws SpMediaError {
        super();

        this.context = context;
        // The device's native output rate for the music stream is the base for the -1 and -2
        // sample-rate codes.
        int nsr = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        Log.d(TAG, String.format("create SDK as version %d, native sampling rate = %d", Build.VERSION.SDK_INT, nsr));

        // -1: native sampling rate, -2: half of native sampling rate
        if (nSampleRate == -1) {
            // With a native rate of 48000 Hz, -1 gives 48000 and -2 gives 24000; any other value
            // reaches createSDK unchanged.
            nSampleRate = nsr;
        } else if (nSampleRate == -2) {
            nSampleRate = nsr / 2;
        }

        int ret;
        // Creation and counting happen under one class lock so that another instance's finalize
        // cannot see the count reach zero and destroy the engine between the two steps.
        synchronized (SpMediaPlayer.class) {
            ret = createSDK(Build.VERSION.SDK_INT, Build.MODEL, nSampleRate, version);
            if (ret == 0) {
                sdkUsers++;
                sdkHeld = true;
            }
        }
        // On a nonzero code the counter is untouched and sdkHeld stays false, so this half-built
        // object never releases the engine in finalize.
        if (ret != 0) {
            SpMediaError exc = new SpMediaError(ret);
            Log.d(TAG, exc.getMessage());
            throw exc;
        }

        // Sends null track URIs to the engine and clears both Java fields so both sides start with
        // no tracks before the engine is reset.
        setMusicTrack(null);
        setKaraokeTrack(null);

        resetAllJNI();
    }

    // get playback state.
    public PlaybackState getPlaybackState() { return PlaybackState.values()[getStateJNI()]; }

    // get/set sampling rate of audio in engine.
    public int getSamplingRate() { return getSampleRateJNI(); }
    /**
     * Returns the engine's success flag; the rate actually in use can be read back with
     * getSamplingRate.
     */
    public boolean setSamplingRate(int nSampleRate) { return setSampleRateJNI(nSampleRate); }

    /// get/set master output level.
    public float getMasterVolume() { return getMasterVolumeJNI(); }
    public void setMasterVolume(float nLevel) { setMasterVolumeJNI(nLevel); }

    // get/set music level at output.
    public float getMusicVolume() { return getMusicVolumeJNI(); }
    public void setMusicVolume(float nLevel) { setMusicVolumeJNI(nLevel); }
    // get/set music level when mixing music and karaoke music.
    public float getVocalMixLevel() { return getVocalMixLevelJNI(); }
    public void setVocalMixLevel(float nLevel) { setVocalMixLevelJNI(nLevel); }

    // get/set mic level.
    public float getMicVolume() { return getMicVolumeJNI(); }
    public void setMicVolume(float nLevel) { setMicVolumeJNI(nLevel); }

    // get/set state of vocal canceling.
    public boolean isVocalCanceling() { return getVocalCancelingJNI(); }
    public void setVocalCanceling(boolean bCanceling) { setVocalCancelingJNI(bCanceling); }

    // get/set state of whether sound from mic is captured into engine or not.
    public boolean isMicOn() { return getMicStateJNI(); }
    /**
     * While this is false, _setAudioFocus only stores the requested state in m_bAFRequested and
     * reports success without calling AudioManager.
     */
    private boolean m_bAFHandled = false;
    /**
     * True while focus is held or, with handling disabled, the last state asked for; it keeps
     * repeated requests from reaching AudioManager twice.
     */
    private boolean m_bAFRequested = false;
    private Handler handler = new Handler();
    /**
     * Polling loop run on thRun: it drains the engine's queue for mcbid, dispatches each item,
     * sleeps 10 ms and repeats until the listener is cleared or the queue is gone.
     */
    private Runnable callbackChecker = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "listener thread start()");
            // Queue item layout: [0] event kind, [1] state or count, [2] flag, [3] engine result
            // code.
            int[] cbinfo = new int[4];

            // A negative item count for this id ends the loop; setListener(null) also ends it at
            // the next pass.
            while (listener != null && getCBItemCountJNI(mcbid) >= 0) {
                // The volatile field is read once per pass so a whole batch goes to one listener
                // even if setListener swaps it meanwhile.
                final Listener cb = listener;
                if (cb == null) break;
                // All queued items are drained before sleeping, so a burst of events is delivered
                // in one pass, in queue order.
                while (getCBItemJNI(mcbid, cbinfo)) {
                    int nFunKind = cbinfo[0];
                    int state = cbinfo[1];
                    int flg = cbinfo[2];
                    int ccode = cbinfo[3];

                    switch (nFunKind) {
                        case 0: {   // playback state changed
                            SpMediaError error = (ccode != 0) ? new SpMediaError(ccode) : null;
                            // State 0 is STOP; with playback stopped and the mic off, nothing
                            // needs output, so focus is released before the app hears of the stop.
                            if (state == 0 && !getMicStateJNI()) {
                                _setAudioFocus(false);
                            }
                            cb.onPlayStateChanged(PlaybackState.values()[state], flg != 0, error);
                            break;
                        }
                        case 1: {   // recording finished
                            // The engine wrote into the same cache path that standbyRecording
                            // handed it, because recordingCachePath always builds the same name.
                            String path = recordingCachePath();
                            final File file = new File(path);
                            // Codes 0 and -2 keep the recorded audio and go on to finalization,
                            // with -2 still reported as an error afterwards; any other code
                            // discards the temp file.
                            if (ccode == 0 || ccode == -2) {
                                if (recTrackFormat == RecTrackFormat.AAC) {
                                    // Fired only on the AAC path, before encoding starts, so the
                                    // app can show that finishing is in progress.
                                    cb.onStartFinalizationOfRecording();    // Wav to AAC conversion will start.
                                    AACEncoder encoder = new AACEncoder();
                                    // The engine code is copied to a final local so the encoder's
                                    // anonymous listener can report it later.
                                    final int rc = ccode;
                                    encoder.setListener(new AACEncoder.Listener() {
                                        @Override
                                        public void onFinished(SpMediaError error) {
                                            // The temp WAV is deleted once encoding finishes, and
                                            // the scanner is then asked to index the output path.
                                            file.delete();
                                            String[] files = new String[1];
                                            files[0] = recordingFilePath;
                                            MediaScannerConnection.scanFile(context, files, null, null);
                                            // An engine code of -2 is reported in place of the
                                            // encoder's result; with code 0 the encoder's own
                                            // error is passed through.
                                            if (rc != 0) {
                                                cb.onRecordingFinished(new SpMediaError(rc));
                                            }
                                            else {
                                                cb.onRecordingFinished(error);
                                            }
                                        }

                                        @Override
                                        public void onProgress(float v) {}
                                    });
                                    // Reads the temp WAV and writes the caller's path at the
                                    // encoder's default bit rate; all finishing work happens in
                                    // the listener above.
                                    encoder.encodeWavFile(path, recordingFilePath, AACEncoder.DefaultBitRate);
                                } else {
                                    // WAVE path: the temp file is moved into place, and an engine
                                    // code of -2 is still reported as an error.
                                    SpMediaError error = (ccode != 0) ? new SpMediaError(ccode) : null;
                                    // A move that fails (another volume, a missing folder) leaves
                                    // the audio in the temp file and is reported as a write error.
                                    if (!file.renameTo(new File(recordingFilePath)) && error == null) {
                                        error = new SpMediaError(SpMediaError.RECORDER_WRITE_FAILED);
                                    }
                                    // The scanner is asked to index the target path whether or not
                                    // the rename succeeded.
                                    String[] files = new String[1];
                                    files[0] = recordingFilePath;
                                    MediaScannerConnection.scanFile(context, files, null, null);
                                    cb.onRecordingFinished(error);
                                }
                            } else {
                                // Failed recordings leave no file behind: the temp file is deleted
                                // and nothing is passed to the scanner.
                                SpMediaError error = new SpMediaError(ccode);
                                file.delete();

                                cb.onRecordingFinished(error);
                            }
                            break;
                        }
                        case 2: {   // prepare to play finished
                            SpMediaError error = (ccode != 0) ? new SpMediaError(ccode) : null;
                            cb.onPrepareToPlayFinished(error);
                            break;
                        }
                        case 3: {   // track count
                            // Kind 3 carries a track count in the state slot and is only logged.
                            Log.d(TAG, "TrackCount=" + state);
                            break;
                        }
                        default: {
                            // Any other kind is logged as a decode count; no listener method is
                            // called.
                            Log.d(TAG, "DecodeCount=" + state);
                            break;
                        }
                    }
                }

                try {
                    // The 10 ms sleep sets the polling rate and bounds how long setListener(null)
                    // waits after the current batch.
                    Thread.sleep(10);
                } catch(Exception e) {}
            }

            // Clearing the field here also covers exits caused by the engine, so a later
            // setListener call with the same listener is not ignored as a duplicate.
            listener = null;    // Listening process ends in engine for any reason.
            Log.d(TAG, "listener thread exit()");
        }
    };

    /**
     * Only permanent loss (AUDIOFOCUS_LOSS) is handled; transient losses leave playback and the
     * mic running.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Focus is marked released first; stop and setMicOn(false) then end the audio,
                    // and setMicOn repeats the release.
                    _setAudioFocus(false);
                    stop();    // Audio focus is lost so stop audio.
                    setMicOn(false);
                }
            }
        };

    /**
     * Returns whether audio may proceed. Disabled handling: record bAF and return true. Enabling:
     * request focus only if not already held, and return whether it is held. Releasing: abandon
     * focus unconditionally and return true.
     */
    private boolean _setAudioFocus(boolean bAF) {
        if (!m_bAFHandled) {
            m_bAFRequested = bAF;
            return true;
        } else if (bAF) {
            if (!m_bAFRequested) {
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                int ret = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // A denied request leaves m_bAFRequested false, so start does nothing and setMicOn
                // returns false.
                if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    m_bAFRequested = true;
                } else {
                    Log.d(TAG, "Couldn't request AudioFocus.");
                }
            }

            return m_bAFRequested;
        } else {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(afChangeListener);
            m_bAFRequested = false;

            return true;
        }
    }

    /**
     * Turning the mic on first needs focus; then the engine's answer becomes both outerMicState
     * and the return value. Turning it off always succeeds and releases focus.
     */
    public boolean setMicOn(boolean bMic) {
        if (bMic) {
            if (_setAudioFocus(true)) {
                outerMicState = setMicStateJNI(true);

                return outerMicState;
            }
        } else {
            // The caller's wish is recorded before the engine mic is muted and focus is released.
            outerMicState = false;
            setMicStateJNI(false);
            _setAudioFocus(false);

            return true;
        }

        // Reached only when focus was refused; outerMicState keeps its previous value.
        return false;
    }
    /**
     * The mic state last asked for through setMicOn, restored by setActive(true); setActive(false)
     * mutes the engine without changing it.
     */
    private boolean outerMicState = false;

    // get/set reverb type.
    public ReverbType getReverbType() { return ReverbType.values()[getReverbTypeJNI()]; }
    /**
     * Sends the enum ordinal, which must match the engine's reverb numbering.
     */
    public void setReverbType(ReverbType type) { setReverbTypeJNI(type.ordinal()); }

    // get/set reverb level.
    public float getMicReverbLevel() {return getMicReverbLevelJNI();}
    public void setMicReverbLevel(float nLevel) { setMicReverbLevelJNI(nLevel); }
    public float getMusicReverbLevel() { return getMusicReverbLevelJNI(); }
    public void setMusicReverbLevel(float nLevel) { setMusicReverbLevelJNI(nLevel); }

    // get/set key offset of music.
    public int getKeyOffset() { return getKeyOffsetJNI(); }
    public void setKeyOffset(int nOffset) { setKeyOffsetJNI(nOffset); }

    // get/set playback speed.
    public int getPlaybackSpeed() { return (int)(getPlaybackSpeedJNI() * 100.0f); }
    /**
     * Percent to ratio: 120 becomes 1.2 and 50 becomes 0.5.
     */
    public void setPlaybackSpeed(int nSpeed) { setPlaybackSpeedJNI((float)nSpeed / 100.0f); }

    // get if recording starts or not.
    public boolean isRecording() { return getRecordingStateJNI(); }

    // get path of recording file.
    public String getRecordingFilePath() { return recordingFilePath; }

    // get track type of recorded track.
    public RecTrackType getRecTrackType() {
        return recTrackType;
    }

    // get if scoring starts or not.
    public boolean isScoring() { return getScoringStateJNI(); }

    // get score value at now.
    public float getScore() { return getScoreJNI(); }

    // get scoring information at now.
    public void fillScoringDisplayInfo(ScoringDisplayInfo info) {
        // Buffer layout: [0] mic scale index, [1] cent offset, [2] valid, [3] hit, [4] count of
        // valid music scales, then the scale indexes from [5].
        short[] workBuf = new short[10];
        // When the engine returns false, info keeps its previous values.
        if (fillScoringDisplayInfoJNI(workBuf)) {
            info.micScaleIndex = workBuf[0];
            info.micCentOffset = workBuf[1];
            info.isValid = workBuf[2];
            info.isHit = workBuf[3];
            info.validMusicScaleCount = workBuf[4];

            for (int i = 0; i < info.validMusicScaleCount; i++) {
                info.musicScaleIndexes[i] = workBuf[i + 5];
            }
        }
    }

    // get max time of unscorable interval for scoring at now.
    public float getUnscorableInterval() { return getUnscorableIntervalJNI(); }

    // set music track.
    public void setMusicTrack(SpMediaTrack track) {
        // The field is updated before the engine call, and the engine's success flag is ignored;
        // null sends a null URI with checking off.
        musicMediaTrack = track;
        if (track == null)  setMusicURIJNI(null, false);
        else                setMusicURIJNI(track.getPath(), true);
    }

    public SpMediaTrack getMusicTrack() {
        return musicMediaTrack;
    }

    // set karaoke track.
    public void setKaraokeTrack(SpMediaTrack track) {
        // Same pattern as setMusicTrack; start does not need a karaoke track.
        karaokeMediaTrack = track;
        if (track == null)  setKaraokeURIJNI(null, false);
        else                setKaraokeURIJNI(track.getPath(), true);
    }

    public SpMediaTrack getKaraokeTrack() {
        return karaokeMediaTrack;
    }

    // get current playback position.
    public int getCurrentPosition() {
        // The engine's long time is narrowed to int.
        return (int)getCurrentTimeJNI();
    }

    // get duration
    public int getDuration() {
        // Duration is the longer of the two tracks, with a missing track counting as 0: music
        // 180000 and karaoke 182500 give 182500, in the tracks' own units.
        long music   = (musicMediaTrack != null) ? musicMediaTrack.getDuration() : 0;
        long karaoke = (karaokeMediaTrack != null) ? karaokeMediaTrack.getDuration() : 0;

        return (int)((music > karaoke) ? music : karaoke);
    }

    /**
     * The polling thread; it is replaced only when no live thread exists.
     */
    private Thread thRun = null;
    /**
     * Queue id from assignCBItemIdJNI, assigned before the thread starts so the loop reads the
     * current id.
     */
    private int mcbid;

    /**
     * Destination read by the polling thread when recording finishes, so calling standbyRecording
     * again before then redirects the finished take.
     */
    private String recordingFilePath = "";
    private RecTrackType recTrackType = RecTrackType.OFF;
    /**
     * Null until standbyRecording is called; a null format takes the rename path in the callback.
     */
    private RecTrackFormat recTrackFormat;

    /**
     * Passing the current listener does nothing. Null waits for the polling thread to exit. A new
     * listener either starts a fresh thread and queue id, or, if a thread is alive, is picked up
     * on its next pass.
     */
    public void setListener(Listener listen) {
        if (listen == listener) {
            return;
        }
        listener = listen;
        if (listener == null) {
            try {
                thRun.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (thRun == null || !thRun.isAlive()) {
            thRun = new Thread(callbackChecker);
            mcbid = assignCBItemIdJNI();
            thRun.start();
        }
    }

    /**
     * Volatile because the polling thread reads it while setListener writes it from another
     * thread.
     */
    private volatile Listener listener = null;
    private Context context = null;

    // get peak level of mic.
    public float getMicIndicatorLevel() { return getMicIndicatorLevelJNI(); }
    // get hold peak level of mic.
    public float getMicHoldIndicatorLevel() { return getMicHoldIndicatorLevelJNI(); }
    // get hold time of hold peak level in milli seconds.
    public int getMicHoldIndicatorTime() { return getMicHoldIndicatorTimeJNI(); }

    // get peak level of left speaker.
    public float getMusicIndicatorLevelL() { return getMusicIndicatorLevelLJNI(); }
    // get peak level of right speaker.
    public float getMusicIndicatorLevelR() { return getMusicIndicatorLevelRJNI(); }

    public boolean isPlaying(){
        return isPlayingJNI();
    }

    public void pause() {
        logCall("pause()");
        pauseAllJNI();
    }

    public void seekTo(int msec) {
        logCall("seekTo(" + msec + ")");
        seekAllJNI(msec);
    }

    /**
     * Playback needs a music track and granted focus; otherwise the call returns without telling
     * the engine.
     */
    public void start() {
        logCall("start()");
        if (musicMediaTrack == null) {
            return;
        } else if (!_setAudioFocus(true)) {
            return;
        }

        playAllJNI();
    }

    /**
     * Focus is not released here; that happens when the STOP callback arrives with the mic off.
     */
    public void stop() {
        logCall("stop()");
        stopAllJNI();
    }

    /**
     * Stores the destination and format for the callback, deletes any temp file left by an earlier
     * take, then arms the engine to record into the temp path.
     */
    public void standbyRecording(RecTrackType type, String path, RecTrackFormat format) {
        recTrackType = type;
        recordingFilePath = path;
        recTrackFormat = format;

        String tempOutputPath = recordingCachePath();
        new File(tempOutputPath).delete();
        standbyRecordingJNI(type.ordinal(), tempOutputPath);

    }

    public void standbyScoring(boolean bScoring) {
        standbyScoringJNI(bScoring);
    }

    public void prepareToPlay() {
        prepareToPlayJNI();
    }

    public void cancelPrepareToPlay() {
        cancelPrepareToPlayJNI();
    }

    public boolean isMusicTrackMono() { return isMusicTrackMonoJNI(); }

    public float getMicVolumeWhileRecording() { return getMicVolumeWhileRecordingJNI(); }
    public void setMicVolumeWhileRecording(float nLevel) { setMicVolumeWhileRecordingJNI(nLevel); }

    /**
     * Inactive: mute the engine mic without changing outerMicState, release focus, stop playback
     * and switch the engine off. Active: restore the mic from outerMicState, which may ask for
     * focus again, then switch the engine on.
     */
    public void setActive(boolean bActive) {
        if (bActive) {
            setMicOn(outerMicState);
            setEngineStateJNI(true);
        } else {
            setMicStateJNI(false);
            _setAudioFocus(false);
            stop();
            setEngineStateJNI(false);
        }
    }

    // set offset of reported position from real position in msec.
    public void setLatencyOffset(int msec) { setLatencyOffsetJNI(msec); }
    // get offset of reported position from real position in msec.
    public int getLatencyOffset() { return getLatencyOffsetJNI(); }

    /**
     * destroySDK tears down the process-wide engine when the last player is collected. The listener is
     * cleared first so the callback thread ends.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // Clearing the listener first waits for the polling thread to exit before the engine
            // can be destroyed.
            setListener(null);
            musicMediaTrack = null;
            karaokeMediaTrack = null;

            synchronized (SpMediaPlayer.class) {
                // Only an instance counted at construction decrements; the last holder destroys
                // the engine, and clearing sdkHeld keeps a repeated call from decrementing again.
                if (sdkHeld && --sdkUsers == 0) {
                    destroySDK();
                }
                sdkHeld = false;
            }
        }
    }

    public void setSamplingRateSelfDetect(boolean b) { setSamplingRateSelfDetectJNI(b); }

    public void setTimeoutTimeOfSongAccess(int msec){ setTimeoutTimeOfSongAccessJNI(msec); }

    /**
     * The temp name is fixed, so every player in the app records through the same cache file.
     */
    private String recordingCachePath() {
        return tempFilePath( "recordedaudio");
    }

    /**
     * Joins with exactly one separator when only one side has it: "/cache" with "recordedaudio"
     * gives "/cache/recordedaudio", and "/cache/" with it gives "/cache/recordedaudio".
     */
    private String tempFilePath(String baseName) {
        String root = context.getExternalCacheDir().getPath();
        boolean b = root.length() > 0 && (root.charAt(root.length() - 1) == File.separatorChar);
        if (!b)
            b = (baseName.length() > 0 && baseName.charAt(0) == File.separatorChar);
        return (b) ? (root + baseName) : (root + File.separatorChar + baseName);
    }

    /**
     * Same joining rule as tempFilePath, rooted in the app's external music directory.
     */
    private String externalFilePath(String baseName) {
        String root = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
        boolean b = root.length() > 0 && (root.charAt(root.length() - 1) == File.separatorChar);
        if (!b)
            b = (baseName.length() > 0 && baseName.charAt(0) == File.separatorChar);
        return (b) ? (root + baseName) : (root + File.separatorChar + baseName);
    }

    //****************************************************************
    //* only for debugging.
    //****************************************************************
    public void debugSetEngineState(boolean b) { setEngineStateJNI(b); }

    public boolean debugGetEngineState() {
        return getEngineStateJNI();
    }

    private boolean bSRFix(String tgt) {
        boolean bRet = true;
        return bRet;
    }
    private SpMediaTrack nextMusicMediaTrack;
    /**
     * Same pattern as setMusicTrack, for the track queued after the current one.
     */
    public void debugSetNextMusicTrack(SpMediaTrack track) {
        nextMusicMediaTrack = track;
        if (track == null)
            setNextMusicURIJNI(null, false);
        else
            setNextMusicURIJNI(track.getPath(), true);
    }
    public SpMediaTrack debugGetNextMusicTrack() {
        return nextMusicMediaTrack;
    }

    public boolean debugSetOutBufferBlockSize(int nFrames){
        return setOutBufferBlockSizeJNI(nFrames);
    }

    public boolean debugSetMicSampleRate(int nSampleRate){
        return setMicSampleRateJNI(nSampleRate);
    }
    public boolean debugSetMicCh(int ch){
        return setMicChJNI(ch);
    }

    public void debugSetSyncOffset(long offset){
        setSyncOffsetJNI(offset);
    }

    public boolean debugDecodeTrackToPcm(String fileSrc, String pcmDst, int channelCount){
        // Decodes with the mic format turned off, so the output uses the given channel count.
        return decodeTrackToPcmJNI(fileSrc, false, pcmDst, channelCount);
    }

    public void debugStartWriteToFile(String filePath, int sampleRate, int channel){
        startWriteToFileJNI(filePath, sampleRate, channel);
    }

    public void debugStopWriteToFile(){
        stopWriteToFileJNI();
    }

    public void debugTestPD(){
        debugTestPDJNI("/storage/emulated/0/pd.raw", "/storage/emulated/0/pd.log");
    }

    static {
        // Runs once when the class loads; if the library cannot load, the class fails to
        // initialize and no instance can be built.
        System.loadLibrary("KaraokeSDKWithOpenSL");
    }

    /**
     * Returns 0 on success; any other value becomes the SpMediaError thrown by the constructor.
     */
    private static native int createSDK(int version, String model, int sampleRate, int nSdkVersion);
    private static native void destroySDK();

    /**
     * Indexes PlaybackState.values() directly in getPlaybackState.
     */
    private static native int getStateJNI();

    private static native int getSampleRateJNI();
    private static native boolean setSampleRateJNI(int rate);

    private static native float getMasterVolumeJNI();
    private static native void setMasterVolumeJNI(float volume);

    private static native float getMusicVolumeJNI();
    private static native void setMusicVolumeJNI(float volume);

    private static native float getVocalMixLevelJNI();
    private static native void setVocalMixLevelJNI(float level);

    private static native float getMicVolumeJNI();
    private static native void setMicVolumeJNI(float volume);

    private static native boolean getVocalCancelingJNI();
    private static native void setVocalCancelingJNI(boolean cancel);

    private static native boolean getMicStateJNI();
    private static native boolean setMicStateJNI(boolean mic);

    private static native int getReverbTypeJNI();
    private static native void setReverbTypeJNI(int type);

    private static native float getMicReverbLevelJNI();
    private static native void setMicReverbLevelJNI(float level);

    private static native float getMusicReverbLevelJNI();
    private static native void setMusicReverbLevelJNI(float level);

    private static native int getKeyOffsetJNI();
    private static native void setKeyOffsetJNI(int offset);

    private static native float getPlaybackSpeedJNI();
    private static native void setPlaybackSpeedJNI(float speed);

    private static native boolean getRecordingStateJNI();
    private static native boolean getScoringStateJNI();

    private static native float getScoreJNI();
    /**
     * Fills a 10-short buffer in the layout that fillScoringDisplayInfo unpacks, and returns false
     * when there is nothing to report.
     */
    private static native boolean fillScoringDisplayInfoJNI(short[] info);
    private static native float getUnscorableIntervalJNI();

    private static native long getCurrentTimeJNI();

    private static native float getMicIndicatorLevelJNI();
    private static native float getMicHoldIndicatorLevelJNI();
    private static native int getMicHoldIndicatorTimeJNI();
    private static native float getMusicIndicatorLevelLJNI();
    private static native float getMusicIndicatorLevelRJNI();

    private static native boolean isPlayingJNI();

    private static native void pauseAllJNI();
    private static native void playAllJNI();
    /**
     * The boolean result is ignored by seekTo.
     */
    private static native boolean seekAllJNI(long position);

    private static native void stopAllJNI();

    /**
     * nTrackType is a RecTrackType ordinal; the engine writes to the given temp path, which is
     * later moved or encoded.
     */
    private static native void standbyRecordingJNI(int nTrackType, String tempFilePathForWriting);
    private static native void standbyScoringJNI(boolean bStandby);
    private static native void prepareToPlayJNI();
    private static native void cancelPrepareToPlayJNI();

    /**
     * bCheck is true for a real path and false when clearing the track with null.
     */
    private static native boolean setMusicURIJNI(String uri, boolean bCheck);
    private static native boolean setKaraokeURIJNI(String uri, boolean bCheck);

    private static native boolean isMusicTrackMonoJNI();

    private static native float getMicVolumeWhileRecordingJNI();
    private static native void setMicVolumeWhileRecordingJNI(float fVolume);

    private static native void setEngineStateJNI(boolean bState);

    private static native void setLatencyOffsetJNI(int msec);
    private static native int getLatencyOffsetJNI();

    private static native void setMuteJNI(boolean b);

    private static native void setSamplingRateSelfDetectJNI(boolean b);

    private static native void setTimeoutTimeOfSongAccessJNI(int msec);

    private static native void setTempFilePathJNI(String basePath, String nonce);

    //****************************************************************
    //* only for debugging.
    //****************************************************************
    private static native boolean setNextMusicURIJNI(String uri, boolean bCheck);
    private static native boolean getEngineStateJNI();
    private static native boolean setOutBufferBlockSizeJNI(int nFrames);
    private static native boolean setMicSampleRateJNI(int nSampleRate);
    private static native boolean setMicChJNI(int ch);
    private static native void setSyncOffsetJNI(long offsetMsec);

    private static native boolean decodeTrackToPcmJNI(String fileSrc, boolean useMicFormat, String pcmDst, int channelCount);

    private static native void startWriteToFileJNI(String filepath, int sampleRate, int channel);
    private static native void stopWriteToFileJNI();

    private static native void debugTestPDJNI(String rawPath, String logPath);

    private static native boolean resetAllJNI();
    /**
     * Each call yields a new queue id; setListener requests one whenever it starts a polling
     * thread.
     */
    private static native int assignCBItemIdJNI();
    /**
     * A negative count tells the polling loop to stop.
     */
    private static native int getCBItemCountJNI(int mcbid);
    /**
     * Copies the next queued item into info in the four-int layout and returns false when the
     * queue is empty.
     */
    private static native boolean getCBItemJNI(int mcbid, int[] info);
    private static native int getTrackCountJNI();
    private static native int getDecodeCountJNI();
}
