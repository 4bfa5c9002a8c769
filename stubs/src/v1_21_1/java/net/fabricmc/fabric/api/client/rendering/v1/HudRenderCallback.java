// Stand-in for Fabric API, which no registry here serves: the HUD callback in Minecraft 1.21.1's shape.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(HudRenderCallback.class);

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
