/*
 * Plays mono 16-bit PCM through an AudioTrack in streaming mode; prepareAudioTrack must run before
 * any write, and releaseAudioTrack ends playback.
 */
package com.taltavel.luckbaby.wifi;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 16位PCM音频播放
 * 
 */

public class MyAudioTrack16Bit {
    public AudioTrack mAudioTrack = null;
    
   
    // 准备AudioTrack
    public void prepareAudioTrack() {
    	// Passed as the sample rate, 4000 Hz, so a 200-sample packet lasts 50 ms.
    	int sampleSizeInBits = 4000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int streamType = AudioManager.STREAM_MUSIC;
        int mode = AudioTrack.MODE_STREAM;
        float buffNum = (float) 3.0;
        int minBuffSize = AudioTrack.getMinBufferSize(sampleSizeInBits, channelConfig, audioFormat);
        // Three times the platform minimum buffer for these settings, giving room for gaps between
        // packets.
        int bufferSizeInBytes = (int) (minBuffSize * buffNum);
        mAudioTrack = new AudioTrack(streamType, sampleSizeInBits, channelConfig, audioFormat, bufferSizeInBytes, mode);

        mAudioTrack.play();
    }

    /**
     * 给AudioTrack播放
     * 
     * @param buf
     * @param start
     * @param len
     */
    public void writeAudioTrack(short[] buf, int start, int len) {
        // In streaming mode this write blocks until the samples are queued, pacing the caller to
        // playback.
        mAudioTrack.write(buf, start, len);
    }

    public void releaseAudioTrack() {
        // After release, writing requires prepareAudioTrack to run first; a second release does
        // nothing.
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

}
