/*
 * Callback that receives each Opus-encoded audio frame as it arrives over UDP.
 */
package com.norvelio.voice.client.net;

import com.norvelio.voice.api.protocol.UdpOpusFrame;

@FunctionalInterface
public interface OpusFrameListener {
    void onOpusFrame(UdpOpusFrame frame);
}
