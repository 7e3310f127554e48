package com.norvelio.voice.fabric.hud;

import com.norvelio.voice.api.model.InputMode;
import com.norvelio.voice.api.model.VoiceMode;
import com.norvelio.voice.api.protocol.KingdomVoiceRoute;
import com.norvelio.voice.client.audio.JitterMixPlaybackLoop;
import com.norvelio.voice.client.audio.MicrophoneTelemetry;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;

public final class VoiceHud {
    private VoiceHud() {}

    /**
     * Each call adds another listener; the suppliers are read inside the lambda, not here, so
     * changes show on the next frame.
     */
    public static void register(BooleanSupplier visible, BooleanSupplier connected,
                                BooleanSupplier muted, BooleanSupplier pttPressed, Supplier<InputMode> inputMode,
                                Supplier<MicrophoneTelemetry> telemetry, Supplier<VoiceMode> voiceMode,
                                IntSupplier voiceRange,
                                Supplier<List<JitterMixPlaybackLoop.SpeakerActivity>> speakers,
                                Supplier<Float> packetLoss,
                                Function<UUID, String> identityLabel,
                                Supplier<KingdomVoiceRoute> activeRoute,
                                BooleanSupplier relayConnected,
                                Supplier<String> lifeState) {
        HudRenderCallback.EVENT.register((graphics, deltaTracker) -> {
            class_310 mc = class_310.method_1551();
            // Nothing is drawn while visible is false, field_1724 is null or field_1690.field_1842
            // is set.
            if (!visible.getAsBoolean() || mc.field_1724 == null || mc.field_1690.field_1842) return;

            boolean link = connected.getAsBoolean();
            boolean isMuted = muted.getAsBoolean();
            MicrophoneTelemetry t = telemetry.get();
            VoiceMode mode = voiceMode.get() == null ? VoiceMode.NORMAL : voiceMode.get();
            // A negative range shows as 0m; loss is kept in 0..1, so 1.3 would show as 100%.
            int range = Math.max(0, voiceRange.getAsInt());
            float loss = Math.max(0f, Math.min(1f, packetLoss.get()));
            // Open mic follows the telemetry gate; any other input mode follows the push-to-talk
            // supplier.
            boolean speaking = !isMuted && link &&
                    (inputMode.get() == InputMode.OPEN_MIC ? t.gateOpen() : pttPressed.getAsBoolean());

            String headline;
            int headlineColor;
            // Order sets precedence, so a muted player holding the talk key still reads MUTED
            // rather than SPEAKING.
            if (!link) {
                headline = "GV • DISCONNECTED"; headlineColor = 0xFFFF5555;
            } else if (isMuted) {
                headline = "GV • MUTED"; headlineColor = 0xFFFFAA00;
            } else if (speaking) {
                headline = "GV • SPEAKING"; headlineColor = 0xFF55FF55;
            } else {
                headline = "GV • CONNECTED"; headlineColor = 0xFF55FFFF;
            }
            graphics.method_51433(mc.field_1772, headline, 8, 8, headlineColor, true);

            KingdomVoiceRoute route = activeRoute.get() == null ? KingdomVoiceRoute.PROXIMITY : activeRoute.get();
            // Proximity, also used for a null route, adds no suffix; other routes show their name
            // with underscores as spaces, so A_B reads A B.
            String routeText = route == KingdomVoiceRoute.PROXIMITY ? ""
                    : " • " + route.name().replace('_', ' ');
            String modeLine = mode.displayName().toUpperCase() + " • " + range + "m • "
                    + (inputMode.get() == InputMode.OPEN_MIC ? "OPEN MIC" : "PTT") + routeText;
            graphics.method_51433(mc.field_1772, modeLine, 8, 20, 0xFFD0D0D0, true);
            // Each line below takes the next free row, 12 pixels apart.
            int row = 32;
            // Shown only while linked on a non-proximity route.
            if (link && route != KingdomVoiceRoute.PROXIMITY && relayConnected.getAsBoolean()) {
                graphics.method_51433(mc.field_1772, "RELAY CONNECTED", 8, row, 0xFFAA66FF, true);
                row += 12;
            }
            String life = lifeState.get() == null ? "LIVING" : lifeState.get();
            // Matched ignoring case; null or any other state adds no line and leaves row
            // unchanged.
            if ("GAGGED".equalsIgnoreCase(life)) {
                graphics.method_51433(mc.field_1772, "GAGGED • MUFFLED", 8, row, 0xFFFFAA55, true);
                row += 12;
            } else if ("UNCONSCIOUS".equalsIgnoreCase(life)) {
                graphics.method_51433(mc.field_1772, "UNCONSCIOUS • VOICE BLOCKED", 8, row, 0xFFFF5555, true);
                row += 12;
            }

            if (link && !isMuted) {
                // A meter value of 0.34 rounds to 3 bars, giving MIC [|||.......]; Math.max keeps
                // the repeat counts non-negative, since repeat throws on a negative count.
                int bars = Math.round(t.normalizedMeter() * 10f);
                String meter = "MIC [" + "|".repeat(Math.max(0, bars)) + ".".repeat(Math.max(0, 10 - bars)) + "] ";
                // Otherwise the applied gain is shown, rounded and signed by formatSigned.
                meter += inputMode.get() == InputMode.OPEN_MIC
                        ? (t.gateOpen() ? "VAD ACTIVE" : "VAD CLOSED")
                        : "GAIN " + formatSigned(t.appliedGainDb()) + "dB";
                graphics.method_51433(mc.field_1772, meter, 8, row, 0xFFBBBBBB, true);
                row += 12;
            }

            // Loss at 8% or more shows a warning.
            if (link && loss >= 0.08f) {
                // A loss of 0.125 becomes 12.5 and rounds to 13%.
                graphics.method_51433(mc.field_1772, "! VOICE DEGRADED • LOSS " + Math.round(loss * 100) + "%",
                        8, row, 0xFFFFAA00, true);
                row += 12;
            }

            List<JitterMixPlaybackLoop.SpeakerActivity> active = speakers.get();
            // The speaker list starts below the last line drawn, each name 11 pixels lower than
            // the last.
            int y = row + 2;
            // Speakers are listed even while disconnected; pan below -0.25 shows <, above 0.25
            // shows >, and anything between, including exactly ±0.25, shows ^.
            for (JitterMixPlaybackLoop.SpeakerActivity speaker : active) {
                String direction = speaker.pan() < -0.25f ? "<" : speaker.pan() > 0.25f ? ">" : "^";
                String line = direction + " " + identityLabel.apply(speaker.sessionId());
                graphics.method_51433(mc.field_1772, line, 8, y, 0xFFE6E6E6, true);
                y += 11;
            }
        });
    }

    /**
     * 3.6 gives +4, -2.4 gives -2, and both 0.4 and -0.4 give 0 with no sign.
     */
    private static String formatSigned(float value) {
        int rounded = Math.round(value);
        return rounded > 0 ? "+" + rounded : Integer.toString(rounded);
    }
}
