/*
 * Carries the remaining buffer bytes as an array under glowpirevoice:identity; decode fills an
 * array sized to all readable bytes without reading a length prefix, and encode passes the array
 * to method_52983. Record equality compares the array reference rather than its contents, so two
 * payloads with equal bytes are not equal.
 */
package com.norvelio.voice.fabric.net;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record VoiceIdentityPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<VoiceIdentityPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("glowpirevoice", "identity"));
    public static final class_9139<class_2540, VoiceIdentityPayload> CODEC = new class_9139<>() {
        @Override public VoiceIdentityPayload decode(class_2540 buf) {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52979(bytes);
            return new VoiceIdentityPayload(bytes);
        }
        @Override public void encode(class_2540 buf, VoiceIdentityPayload payload) {
            buf.method_52983(payload.data());
        }
    };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
