package com.kk.modmodo.teacher.personal.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.kk.modmodo.teacher.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone into an MP3 file (16 kHz mono, 32 kbit/s, encoded as it records by the
 * pure-Java LAME port jump3r). start begins a recording on a background thread; stop ends it and
 * returns once the file is complete, so its duration can be read right away. A failure (no
 * microphone, permission denied, write error) ends the recording and is reported through the
 * listener, on the recording thread.
 */
public class MP3Recorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32;
    /** LAME quality, 0 best .. 9 fastest. */
    private static final int QUALITY = 5;
    /** Samples read per step: 100 ms. */
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 10;
    /** How long stop waits for the file to be finished. */
    private static final long STOP_TIMEOUT_MS = 3000;

    private volatile boolean mIsRecording;
    private Thread mRecordThread;

    public interface MyExceptionListener {
        void onException();
    }

    /**
     * Starts recording into outFile; a recording still running is stopped first.
     */
    public synchronized void start(final File outFile, final MyExceptionListener listener) {
        stop();
        mIsRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(outFile, listener);
            }
        }, "MP3Recorder");
        mRecordThread.start();
    }

    /**
     * Ends the recording and waits until the MP3 file is written out.
     */
    public synchronized void stop() {
        mIsRecording = false;
        Thread thread = mRecordThread;
        mRecordThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(STOP_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record(File outFile, MyExceptionListener listener) {
        AudioRecord audioRecord = null;
        LameMp3Encoder encoder = null;
        OutputStream out = null;
        boolean failed = false;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0) {
                throw new IllegalStateException("AudioRecord.getMinBufferSize " + minBufferSize);
            }
            // One second of buffer, so a slow encoding step does not lose sound.
            int bufferSize = Math.max(minBufferSize, SAMPLE_RATE * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            encoder = new LameMp3Encoder(SAMPLE_RATE, BIT_RATE, QUALITY);
            out = new BufferedOutputStream(new FileOutputStream(outFile));

            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                // Another app holds the microphone, or the permission is missing.
                throw new IllegalStateException("AudioRecord not recording");
            }

            short[] pcm = new short[FRAME_SAMPLES];
            byte[] mp3 = new byte[(int) (1.25 * FRAME_SAMPLES) + 7200];
            while (mIsRecording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    throw new IOException("AudioRecord.read " + read);
                }
                if (read == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int encoded = encoder.encode(pcm, read, mp3);
                if (encoded > 0) {
                    out.write(mp3, 0, encoded);
                }
            }
            int flushed = encoder.flush(mp3);
            if (flushed > 0) {
                out.write(mp3, 0, flushed);
            }
            out.flush();
        } catch (Exception e) {
            failed = true;
            Logger.e("MP3Recorder record Exception:" + e.getMessage());
        } finally {
            mIsRecording = false;
            if (audioRecord != null) {
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (Exception ignored) {
                }
                audioRecord.release();
            }
            if (encoder != null) {
                encoder.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    failed = true;
                }
            }
        }
        if (failed && listener != null) {
            listener.onException();
        }
    }

    /**
     * 16-bit mono PCM to MP3 through jump3r's LAME core. The modules are wired by hand, as its
     * high-level encoder needs javax.sound, which Android lacks.
     */
    private static class LameMp3Encoder {
        private final Lame mLame = new Lame();
        private final LameGlobalFlags mFlags;
        private int[] mSamples = new int[0];

        LameMp3Encoder(int sampleRate, int bitRate, int quality) {
            GainAnalysis gainAnalysis = new GainAnalysis();
            BitStream bitStream = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePVT = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3Tag = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpgLib = new MPGLib();
            Interface mpgInterface = new Interface();
            Common common = new Common();

            mLame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version,
                    id3Tag, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3Tag.setModules(bitStream, version);
            presets.setModules(mLame);
            quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
            quantizePVT.setModules(takehiro, reservoir, mLame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePVT);
            vbrTag.setModules(mLame, bitStream, version);
            mpgLib.setModules(mpgInterface, common);
            mpgInterface.setModules(vbrTag, common);

            mFlags = mLame.lame_init();
            mFlags.num_channels = 1;
            mFlags.in_samplerate = sampleRate;
            mFlags.out_samplerate = sampleRate;
            mFlags.mode = MPEGMode.MONO;
            mFlags.VBR = VbrMode.vbr_off;
            mFlags.brate = bitRate;
            mFlags.quality = quality;
            // Plain frames only: no ID3 tag and no (never filled in) Xing/Info frame.
            id3Tag.id3tag_init(mFlags);
            mFlags.write_id3tag_automatic = false;
            mFlags.bWriteVbrTag = false;
            mFlags.findReplayGain = false;
            if (mLame.lame_init_params(mFlags) < 0) {
                throw new IllegalStateException("lame_init_params failed");
            }
        }

        /**
         * Encodes count samples into mp3; returns the number of bytes written there.
         */
        int encode(short[] pcm, int count, byte[] mp3) {
            if (mSamples.length < count) {
                mSamples = new int[count];
            }
            // LAME takes 32-bit samples.
            for (int i = 0; i < count; i++) {
                mSamples[i] = pcm[i] << 16;
            }
            int result = mLame.lame_encode_buffer_int(mFlags, mSamples, mSamples, count, mp3, 0, mp3.length);
            if (result < 0) {
                throw new IllegalStateException("lame_encode_buffer_int " + result);
            }
            return result;
        }

        /**
         * Encodes what is still buffered; returns the number of bytes written to mp3.
         */
        int flush(byte[] mp3) {
            return mLame.lame_encode_flush(mFlags, mp3, 0, mp3.length);
        }

        void close() {
            mLame.lame_close(mFlags);
        }
    }
}
