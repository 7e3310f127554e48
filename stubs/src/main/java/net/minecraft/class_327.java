package net.minecraft;

/**
 * Stand-in for Minecraft's text renderer: nothing is measured, the draw context prints the text.
 */
public final class class_327 {
}
