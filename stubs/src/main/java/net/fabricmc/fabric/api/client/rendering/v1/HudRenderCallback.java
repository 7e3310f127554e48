package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

/**
 * Stand-in for Fabric API's HUD callback: the host calls it for each frame drawn. The tick
 * counter is not modelled and is passed as a plain Object.
 */
@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>();

    void onHudRender(class_332 drawContext, Object tickCounter);
}
