/*
 * Unlike Minecraft's screen, rendering draws only the added buttons, each a flat grey fill with a
 * white centred label six pixels down.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's screen: keeps its buttons and draws them as fills with centred labels.
 */
public abstract class class_437 {
    public int field_22789;
    public int field_22790;
    protected final class_2561 field_22785;
    protected class_327 field_22793;
    private final List<class_4185> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    void init(class_327 textRenderer, int width, int height) {
        this.field_22793 = textRenderer;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_4185> T method_37063(T button) {
        children.add(button);
        return button;
    }

    protected void method_37067() {
        children.clear();
    }

    /**
     * Host side: the buttons in the order they were added.
     */
    public List<class_4185> buttons() {
        return List.copyOf(children);
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_4185 button : new ArrayList<>(children)) {
            graphics.method_25294(button.x, button.y, button.x + button.width, button.y + button.height, 0xFF555555);
            graphics.method_27534(field_22793, button.message(), button.x + button.width / 2, button.y + 6, 0xFFFFFFFF);
        }
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
