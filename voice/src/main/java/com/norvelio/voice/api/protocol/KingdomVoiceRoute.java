/*
 * Voice routes as single bits of an int mask; included tests one route, and fromMask expands a
 * mask into its routes.
 */
package com.norvelio.voice.api.protocol;

import java.util.ArrayList;
import java.util.List;

public enum KingdomVoiceRoute {
    PROXIMITY(0b00000001),
    KINGDOM(0b00000010),
    ALLIED(0b00000100),
    COMMAND(0b00001000),
    WAR_COMMAND(0b00010000);

    private final int bit;

    KingdomVoiceRoute(int bit) {
        this.bit = bit;
    }

    public int bit() {
        return bit;
    }

    public static boolean included(int mask, KingdomVoiceRoute route) {
        return route != null && (mask & route.bit) != 0;
    }

    /**
     * Keeps declaration order and ignores unknown bits, so mask 0b00101 gives [PROXIMITY, ALLIED];
     * the returned list is unmodifiable.
     */
    public static List<KingdomVoiceRoute> fromMask(int mask) {
        List<KingdomVoiceRoute> result = new ArrayList<>();
        for (KingdomVoiceRoute route : values()) {
            if (included(mask, route)) {
                result.add(route);
            }
        }
        return List.copyOf(result);
    }
}
