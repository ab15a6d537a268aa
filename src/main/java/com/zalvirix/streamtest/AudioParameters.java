/*
 * Shared audio capture settings: 44.1 kHz stereo 16-bit PCM from the microphone, with record and
 * play buffer sizes both taken from the platform minimum for that format.
 */
package com.zalvirix.streamtest;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioParameters {

    public static final int FREQUENCY = 44100;
    public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_IN_STEREO;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Both sizes use the same call and arguments, so they always hold the same value.
     */
    public static final int RECORD_BUFFER_SIZE = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONFIGURATION, AUDIO_ENCODING);
    public static final int PLAY_BUFFER_SIZE = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONFIGURATION, AUDIO_ENCODING);

    public static final int SOURCE = MediaRecorder.AudioSource.MIC;
}
