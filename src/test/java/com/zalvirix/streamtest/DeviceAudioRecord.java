package com.zalvirix.streamtest;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only shadow: a device-like microphone. Robolectric's own answers a minimum buffer size that is not whole
 * 4-byte frames, which no device does (see README). Every read fills the buffer with the ramp 0, 1, 2, ... 255, 0, ...
 */
@Implements(AudioRecord.class)
public class DeviceAudioRecord {

    static final int MIN_BUFFER_SIZE = 4096;

    @Implementation
    protected static int native_get_min_buff_size(int rate, int channels, int format) {
        return MIN_BUFFER_SIZE;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int off, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
            data[off + i] = (byte) i;
        }
        return size;
    }

    static boolean isMicrophone(byte[] chunk) {
        for (int i = 0; i < chunk.length; i++) {
            if (chunk[i] != (byte) i) {
                return false;
            }
        }
        return true;
    }
}
