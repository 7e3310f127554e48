package net.minecraft;

/**
 * Stand-in for Minecraft's game options: only the hidden-HUD flag.
 */
public final class class_315 {
    public volatile boolean field_1842;
}
