/*
 * Carries the rest of the buffer as a byte array under glowpirevoice:hud: decode sizes the array
 * to every readable byte with no length prefix, and encode passes it to method_52983. Being a
 * record over an array, equals compares the array reference, not its bytes.
 */
package com.norvelio.voice.fabric.net;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record HudStatusPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<HudStatusPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("glowpirevoice", "hud"));
    public static final class_9139<class_2540, HudStatusPayload> CODEC = new class_9139<>() {
        @Override
        public HudStatusPayload decode(class_2540 buf) {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.method_52979(bytes);
            return new HudStatusPayload(bytes);
        }

        @Override
        public void encode(class_2540 buf, HudStatusPayload payload) {
            buf.method_52983(payload.data());
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
