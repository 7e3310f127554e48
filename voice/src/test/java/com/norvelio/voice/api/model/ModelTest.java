/*
 * Checks the name parsing of the input and voice modes, the bit-mask helpers of KingdomVoiceRoute,
 * and the values PlayerStateSnapshot derives from its fields.
 */
package com.norvelio.voice.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvelio.voice.api.protocol.KingdomVoiceRoute;
import com.norvelio.voice.api.protocol.PlayerStateSnapshot;
import com.norvelio.voice.api.protocol.VoiceFilter;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ModelTest {
    @Test
    void inputModeParsing() {
        // Parsing trims spaces, ignores case and accepts aliases, yet rejects "open_mic", so the
        // accepted spellings form a fixed list rather than the enum names.
        assertEquals(InputMode.PTT, InputMode.parse(" Push-To-Talk "));
        assertEquals(InputMode.OPEN_MIC, InputMode.parse("voice-activation"));
        assertEquals(InputMode.OPEN_MIC, InputMode.parse("OPEN"));
        assertThrows(IllegalArgumentException.class, () -> InputMode.parse("open_mic"));
        assertThrows(IllegalArgumentException.class, () -> InputMode.parse(null));
    }

    @Test
    void voiceModeParsing() {
        assertEquals(VoiceMode.SHOUT, VoiceMode.parse(" shout "));
        assertEquals(48.0D, VoiceMode.SHOUT.defaultRange());
        assertThrows(IllegalArgumentException.class, () -> VoiceMode.parse("yell"));
        assertThrows(IllegalArgumentException.class, () -> VoiceMode.parse(null));
    }

    @Test
    void routeMasks() {
        // Routes come back in bit order, with PROXIMITY at bit 0 and KINGDOM at bit 1.
        assertEquals(List.of(KingdomVoiceRoute.PROXIMITY, KingdomVoiceRoute.KINGDOM), KingdomVoiceRoute.fromMask(0b11));
        // 0b1111_0000 yields only WAR_COMMAND at bit 4; bits 5 to 7 map to no route and are
        // dropped.
        assertEquals(List.of(KingdomVoiceRoute.WAR_COMMAND), KingdomVoiceRoute.fromMask(0b1110_0000 | 0b1_0000));
        // COMMAND sits at bit 3, and a null route is never included, even when -1 sets every bit.
        assertTrue(KingdomVoiceRoute.included(0b1000, KingdomVoiceRoute.COMMAND));
        assertFalse(KingdomVoiceRoute.included(0b0111, KingdomVoiceRoute.COMMAND));
        assertFalse(KingdomVoiceRoute.included(-1, null));
    }

    @Test
    void playerStateHelpers() {
        PlayerStateSnapshot a = state(0, 0, 0, -1, 0b101, null);
        PlayerStateSnapshot b = state(3, 4, 12, 2, 0, VoiceFilter.MUFFLED);
        // 3² + 4² + 12² = 9 + 16 + 144 = 169, with no square root taken.
        assertEquals(169.0D, a.distanceSquared(b));
        // A null filter reads back as NONE, and kingdom -1 counts as having no kingdom.
        assertEquals(VoiceFilter.NONE, a.voiceFilter());
        assertFalse(a.hasKingdom());
        assertTrue(b.hasKingdom());
        // Mask 0b101 sets bits 0 and 2, so ALLIED passes while KINGDOM at bit 1 does not.
        assertTrue(a.canUseRoute(KingdomVoiceRoute.ALLIED));
        assertFalse(a.canUseRoute(KingdomVoiceRoute.KINGDOM));
        assertFalse(a.canUseRoute(null));
    }

    /**
     * Only the position, kingdom, route mask and filter vary; the other constructor arguments stay
     * fixed.
     */
    private static PlayerStateSnapshot state(double x, double y, double z, int kingdom, int mask, VoiceFilter filter) {
        return new PlayerStateSnapshot(UUID.randomUUID(), "world", x, y, z, 0f, VoiceMode.NORMAL, 16.0D, "LIVING",
                true, kingdom, 0, 0, mask, filter, 0L);
    }
}
