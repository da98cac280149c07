/*
 * Converts a PCM input file into an AAC-LC track that MediaMuxer writes to an MP4 file. The input
 * is either a WAV file with a 44-byte header or a headerless raw file, and it is treated as 2
 * bytes per sample per channel. encodeWavFile or encodeRawFile stores the request in fields and
 * starts a worker thread, whose runnable calls _encode. That loop feeds file bytes into MediaCodec
 * input buffers, drains encoded output into the muxer and reports progress after each pass. The
 * result code reaches onFinished on the main looper, while onProgress runs on the worker thread;
 * cancel() sets a volatile flag that the loop polls.
 */
package jp.welmerex.sdk.karaoke.utility;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.welmerex.sdk.karaoke.SpMediaError;

/**
 * Encodes a WAV or raw PCM file to AAC in an MP4 container on a worker thread.
 * Requires API level 18 or above (see {@link #isUsable()}).
 */
public class AACEncoder {
    private static final String TAG = AACEncoder.class.getSimpleName();
    /**
     * The dequeue calls take microseconds, so each wait is at most 5 ms before returning
     * INFO_TRY_AGAIN_LATER.
     */
    private static final int CODEC_TIMEOUT_IN_MS = 5000;
    private static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";

    public static int DefaultSampleRate = 44100;
    public static int DefaultChannels = 2;
    public static int DefaultBitRate = 128000;
    /**
     * Evaluated once at class load from DefaultSampleRate, giving 88200 bytes; changing
     * DefaultSampleRate later does not update it. It sizes the read buffer handed to _encode.
     */
    public static int DefaultBufferSize = DefaultSampleRate * 2;

    private String mInPath;
    private String mOutPath;
    private int mBitRate;
    private int mSampleRate;
    private int mChannels;
    private boolean mIsWaveFile = false;
    /**
     * Volatile so that a cancel() from another thread is seen by the worker loop, which checks it
     * once per feed-and-drain pass.
     */
    private volatile boolean mCancel = false;
    private Thread thRun = null;
    private Listener mListener = null;

    public interface Listener{
        void onProgress (float progress);
        void onFinished (SpMediaError error);
    }


    /**
     * True on API 18 and above, where MediaMuxer exists; when this is false, _encode returns 31001
     * without opening any file.
     */
    public static boolean isUsable(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Only raises the flag: encoding stops at the end of the current pass, the partial output file
     * is deleted and onFinished receives an error built from -2.
     */
    public void cancel(){
        mCancel = true;
    }

    public void setListener(Listener listener){
        mListener = listener;
    }

    /**
     * Sample rate and channel count come from the WAV header; values stored by an earlier
     * encodeRawFile are passed in but replaced inside _encode.
     */
    public void encodeWavFile(String path, String output, int bitRate){
        mInPath = path;
        mOutPath = output;
        mBitRate = bitRate;
        mIsWaveFile = true;
        startEncoding();
    }

    /**
     * The whole file is treated as PCM data, so sampleRate and channels must describe it; they set
     * the codec format and drive the timestamps.
     */
    public void encodeRawFile(String path, String output, int bitRate, int sampleRate, int channels){
        mInPath = path;
        mOutPath = output;
        mBitRate = bitRate;
        mSampleRate = sampleRate;
        mChannels = channels;
        mIsWaveFile = false;
        startEncoding();
    }

    /**
     * Clears any earlier cancel before the new thread starts, and the thread reads the fields just
     * assigned by the caller.
     */
    private void startEncoding(){
        mCancel = false;
        thRun = new Thread(myRunner);
        thRun.start();
    }

    private Runnable myRunner = new Runnable() {
        @Override
        public void run() {
            final int result = _encode(mInPath, mIsWaveFile, mOutPath, mBitRate, mSampleRate
                    , mChannels, DefaultBufferSize);

            if(mListener != null){
                // onFinished is posted to the main looper so listener code runs on the UI thread;
                // result is final so the posted runnable can capture it.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SpMediaError error = null;
                        // Any nonzero code, including -1 and -2, becomes an SpMediaError, while
                        // success passes null.
                        if(result != 0){
                            error = new SpMediaError(result);
                        }
                        mListener.onFinished(error);
                    }
                });
            }
        }
    };

    /**
     * Returns 0 on success, 31000 on a short header or an I/O failure, 31001 below API 18, -1 on
     * an unknown codec status and -2 on cancel.
     */
    @SuppressLint("NewApi")
    private int _encode(String path, boolean isWaveFile, String output, int bitRate, int sampleRate
            , int channels, int bufferSize){
        int ret = 0;
        if(!isUsable())
            return 31001;

        FileInputStream fis = null;
        MediaMuxer mux = null;
        MediaCodec aacEncoder = null;
        try {
            final byte[] buffer = new byte[bufferSize];
            File inputFile = new File(path);
            fis = new FileInputStream(inputFile);
            long dataLength = 0;
            if(isWaveFile){
                // Progress counts PCM bytes only, so the 44 header bytes are left out of the
                // total.
                dataLength = inputFile.length() - 44; // Wave header 44 byte
                final byte[] fmtBuffer = new byte[44];
                // A file shorter than 44 bytes cannot hold the header; the stream is closed here
                // because this return bypasses the catch blocks.
                int fmtLength = fis.read(fmtBuffer, 0, 44);
                if(fmtLength != 44) {
                    fis.close();
                    return 31000;
                }

                // These are the little-endian fields of the canonical WAV header: sample rate at
                // offsets 24 to 27 and channel count at 22 to 23. For example, bytes 44 AC 00 00
                // give 0xAC44 = 44100.
                sampleRate = ((fmtBuffer[27] & 0xff) << 24) + ((fmtBuffer[26] & 0xff) << 16) +
                        ((fmtBuffer[25] & 0xff) << 8) + (fmtBuffer[24] & 0xff);
                channels = ((fmtBuffer[23] & 0xff) << 8) + (fmtBuffer[22] & 0xff);
            }else{
                dataLength = inputFile.length();
            }

            File outputFile = new File(output);
            if(outputFile.exists()){
                outputFile.delete();
            }

            mux = new MediaMuxer(outputFile.getAbsolutePath()
                    , MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat outputFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE
                    , sampleRate, channels);
            // Sets the AAC Low Complexity profile at the caller's bit rate; the codec's actual
            // output format arrives later through INFO_OUTPUT_FORMAT_CHANGED.
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            aacEncoder = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
            aacEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aacEncoder.start();

            // The arrays are indexed by the values that the dequeue calls return; the output array
            // is refetched when the codec reports that its buffers changed.
            ByteBuffer[] encoderInputBuffers = aacEncoder.getInputBuffers();
            ByteBuffer[] encoderOutputBuffers = aacEncoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean done = false;
            int inputBufIndex = 0;
            int encoderStatus = 0;
            double presentationTimeUs = 0;
            int audioTrackIdx = 0;
            int totalBytesRead = 0;
            // Each pass feeds input, then drains output; the loop ends when the last dequeued
            // BufferInfo has flags equal to END_OF_STREAM or cancel() was called.
            do {
                inputBufIndex = 0;

                // Fills input buffers until none is free within the timeout (dequeue returns -1,
                // INFO_TRY_AGAIN_LATER) or end of stream has been queued.
                while(inputBufIndex != -1 && !done){
                    inputBufIndex = aacEncoder.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);

                    if(inputBufIndex >= 0){
                        ByteBuffer dstBuf = encoderInputBuffers[inputBufIndex];
                        dstBuf.clear();
                        // Reads at most what this codec input buffer can hold, so one read never
                        // overflows dstBuf.
                        int bufferSize2 = dstBuf.limit();
                        // Read buffer from file input stream.
                        int bytesRead = fis.read(buffer, 0, bufferSize2);
                        // At end of file an empty buffer flagged END_OF_STREAM is queued; done
                        // stops further input while output keeps draining.
                        if(bytesRead == -1){
                            done = true;
                            aacEncoder.queueInputBuffer(inputBufIndex, 0, 0, (long)presentationTimeUs
                                    , MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }else{
                            totalBytesRead += bytesRead;
                            dstBuf.put(buffer, 0, bytesRead);
                            // The buffer is stamped with the time of its first frame, which was
                            // computed before this read was counted.
                            aacEncoder.queueInputBuffer(inputBufIndex, 0, bytesRead, (long)presentationTimeUs, 0);
                            // Elapsed frames divided by the sample rate, in microseconds, using
                            // integer division. For stereo at 44100 Hz, after 176400 bytes: 176400
                            // / 4 = 44100 frames, which gives 1000000 us.
                            presentationTimeUs = 1000000l * (totalBytesRead / (channels *2)) / sampleRate;
                        }
                    }
                }

                encoderStatus = 0;
                // Drains every ready output buffer until one dequeue times out.
                while(encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER){
                    encoderStatus = aacEncoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_IN_MS);

                    if(encoderStatus >= 0){
                        ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);

                        // Buffers flagged CODEC_CONFIG that carry data are released without being
                        // written; the muxer gets that setup from the format passed to addTrack.
                        boolean skipSampleData = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        if(skipSampleData && info.size != 0){
                            aacEncoder.releaseOutputBuffer(encoderStatus, false);
                        }else{
                            // writeSampleData needs a started muxer and a track index, and both
                            // come from the INFO_OUTPUT_FORMAT_CHANGED branch.
                            mux.writeSampleData(audioTrackIdx, encoderOutputBuffers[encoderStatus], info);
                            aacEncoder.releaseOutputBuffer(encoderStatus, false);
                        }
                    }else if(encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                        MediaFormat format = aacEncoder.getOutputFormat();
                        Log.v(TAG, "Output format changed - " + format);
                        // The track can be added only once the codec reports its real output
                        // format, and the muxer must start before any sample is written.
                        audioTrackIdx = mux.addTrack(format);
                        mux.start();
                    }else if(encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                        Log.e(TAG, "Output buffers changed during encode!");
                        encoderOutputBuffers = aacEncoder.getOutputBuffers();
                    }else if(encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER){
                        // NO-OP
                    }else{
                        Log.e(TAG, "Unknown return code from dequeueOutputBuffer - " + encoderStatus);
                        // Marks the result as failed and ends this drain pass; the outer loop
                        // condition still decides whether another pass runs.
                        ret = -1;
                        break;
                    }
                }

                // Called on the worker thread once per pass, as bytes queued over dataLength; for
                // example, 441000 of 882000 gives 0.5.
                if(mListener != null)
                    mListener.onProgress((float)totalBytesRead / (float)dataLength);

            }while(info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && !mCancel);

            // Normal shutdown closes the input, then stops and releases the muxer to finish the
            // MP4 file, then stops and releases the codec.
            fis.close();
            mux.stop();
            mux.release();
            aacEncoder.stop();
            aacEncoder.release();
            // A cancelled encode leaves a partial file, so that file is deleted and -2 is
            // returned.
            if(mCancel){
                if(outputFile.exists()){
                    outputFile.delete();
                }
                ret = -2;
            }
            Log.v(TAG, "Compression done ...");
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException; both paths release
            // whatever was created and return 31000.
            Log.e(TAG, "File not found!", e);
            closeAll(fis, mux, aacEncoder);
            ret = 31000;
        } catch (IOException e) {
            Log.e(TAG, "IO exception!", e);
            closeAll(fis, mux, aacEncoder);
            ret = 31000;
        }

        return ret;
    }

    /**
     * Releases in reverse order of creation, and only what was created; a failed close is logged
     * rather than rethrown, so cleanup always finishes.
     */
    @SuppressLint("NewApi")
    private static void closeAll(FileInputStream fis, MediaMuxer mux, MediaCodec codec){
        if(codec != null)
            codec.release();
        if(mux != null)
            mux.release();
        if(fis != null){
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Close failed", e);
            }
        }
    }

}
