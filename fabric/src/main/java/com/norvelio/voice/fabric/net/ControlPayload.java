/*
 * Wraps an opaque byte array as a network payload identified by glowpirevoice:control, returned as
 * TYPE by method_56479. Decoding takes every readable byte left in the buffer as the body, with no
 * length prefix, and encoding hands the array to method_52983.
 */
package com.norvelio.voice.fabric.net;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ControlPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<ControlPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("glowpirevoice", "control"));
    public static final class_9139<class_2540, ControlPayload> CODEC = new class_9139<>() {
        @Override
        public ControlPayload decode(class_2540 buf) {
            int length = buf.readableBytes();
            // 65,535 bytes are accepted; 65,536 throw before the array is allocated.
            if (length < 0 || length > 65_535) throw new IllegalArgumentException("Invalid NorvelioVoice payload length");
            byte[] bytes = new byte[length];
            buf.method_52979(bytes);
            return new ControlPayload(bytes);
        }
        @Override
        public void encode(class_2540 buf, ControlPayload payload) { buf.method_52983(payload.data()); }
    };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
