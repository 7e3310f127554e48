/*
 * Callback that receives each raw PCM audio frame decoded from UDP.
 */
package com.norvelio.voice.client.net;

import com.norvelio.voice.api.protocol.UdpAudioFrame;

@FunctionalInterface
public interface AudioFrameListener {
    void onAudioFrame(UdpAudioFrame frame);
}
