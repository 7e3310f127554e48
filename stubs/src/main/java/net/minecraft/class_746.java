package net.minecraft;

/**
 * Stand-in for Minecraft's client player: prints the messages it is shown.
 */
public final class class_746 {
    public void method_7353(class_2561 message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
