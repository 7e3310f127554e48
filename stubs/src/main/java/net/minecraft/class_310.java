package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for Minecraft's client (MinecraftClient): one instance, whose player, screen, options
 * and text renderer the host sets; tasks given to execute run on the host's client thread.
 */
public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** Scaled window size given to each screen. */
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;

    public volatile class_746 field_1724;
    public volatile class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /**
     * Only sets and initialises the new screen; Minecraft first calls removed on the screen being
     * replaced.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(field_1772, WIDTH, HEIGHT);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Host side: runs the tasks queued so far on the calling thread; tasks queued while these run
     * wait for the next call.
     */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) tasks.poll().run();
    }
}
