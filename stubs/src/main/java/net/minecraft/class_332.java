package net.minecraft;

/**
 * Stand-in for Minecraft's draw context: prints each text and fill with its position and colour.
 * As in Minecraft 1.21.6 and later, text whose colour has alpha 0 is not drawn.
 */
public final class class_332 {
    /**
     * The shadow flag is ignored here.
     */
    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        printText("text", x, y, color, text);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        print("fill", x1, y1, color, "to " + x2 + "," + y2);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        printText("centred", centerX, y, color, text.getString());
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        printText("centred", centerX, y, color, text);
    }

    private static void printText(String kind, int x, int y, int color, String text) {
        if ((color >>> 24) != 0) {
            print(kind, x, y, color, text);
        }
    }

    private static void print(String kind, int x, int y, int color, String what) {
        System.out.printf("[draw] %s %d,%d #%08X %s%n", kind, x, y, color, what);
    }
}
