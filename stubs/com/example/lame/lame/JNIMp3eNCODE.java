/*
 * Stand-in for the LAME JNI wrapper com.example.lame.lame.JNIMp3eNCODE (libmp3lame through a
 * native library that is not served). It keeps the wrapper's calls and encodes for real through
 * jump3r, the served Java port of LAME: 4000 Hz mono 16-bit PCM in, an MP3 written to the file
 * named in initMp3 as it is encoded, finished by closeMp3.
 * jump3r's LameEncoder takes its input format as javax.sound.sampled.AudioFormat, which the JVM
 * has (Robolectric runs there) but Android does not.
 */
package com.example.lame.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;
import de.sciss.jump3r.mp3.Version;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class JNIMp3eNCODE {
    private static final int SAMPLE_RATE = 4000;
    private static final int BITRATE_KBPS = 16;

    private static JNIMp3eNCODE lamp;

    private LameEncoder encoder;
    private OutputStream out;
    private byte[] mp3Buffer;

    /** The shared encoder. */
    public static synchronized JNIMp3eNCODE getLamp() {
        if (lamp == null) {
            lamp = new JNIMp3eNCODE();
        }
        return lamp;
    }

    public String getVersion() {
        return new Version().getLameVersion();
    }

    /** Starts a new MP3 file; one still open is finished first. */
    public synchronized void initMp3(String mp3File) {
        closeMp3();
        try {
            out = new FileOutputStream(mp3File);
            encoder = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 1, true, false), BITRATE_KBPS,
                    LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
            mp3Buffer = new byte[encoder.getMP3BufferSize()];
        } catch (IOException e) {
            e.printStackTrace();
            out = null;
        }
    }

    /** Encodes the first samples of pcm; nothing happens without an open file. */
    public synchronized void encode(short[] pcm, int samples) {
        if (encoder == null || out == null) {
            return;
        }
        byte[] bytes = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        int chunk = encoder.getPCMBufferSize();
        try {
            for (int off = 0; off < bytes.length; off += chunk) {
                int n = encoder.encodeBuffer(bytes, off, Math.min(chunk, bytes.length - off), mp3Buffer);
                out.write(mp3Buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Flushes the encoder and closes the file. */
    public synchronized void closeMp3() {
        if (encoder == null) {
            return;
        }
        try {
            if (out != null) {
                out.write(mp3Buffer, 0, encoder.encodeFinish(mp3Buffer));
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            encoder.close();
            encoder = null;
            out = null;
        }
    }
}
