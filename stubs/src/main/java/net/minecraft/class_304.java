package net.minecraft;

/**
 * Stand-in for Minecraft's key binding: holds whether the key is down and counts queued presses,
 * which the host sets from its input.
 */
public class class_304 {
    private final String translationKey;
    private volatile boolean pressed;
    private int timesPressed;

    /**
     * Type, code and category are ignored here, where Minecraft keeps them as the default key and
     * category.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
    }

    public boolean method_1434() {
        return pressed;
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /**
     * Host side: holds or lets go the key; going down also queues one press.
     */
    public synchronized void setPressed(boolean down) {
        if (down) timesPressed++;
        pressed = down;
    }

    public String translationKey() {
        return translationKey;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
