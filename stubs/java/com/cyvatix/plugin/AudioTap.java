// Stand-in for the host program's plug-in API: only the member that the projectM plug-in uses.
package com.cyvatix.plugin;

import javax.sound.sampled.AudioFormat;

/** Receives the PCM audio that the host plays. */
public interface AudioTap {
    void onAudio(byte[] pcmData, int offset, int length, AudioFormat format);
}
