// Stand-in for Minecraft, which no registry here serves: what sets Minecraft 1.21.1 apart in the stand-in game.
package net.minecraft.client.main;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class GameVersion {
    /** Whether the chat screen sends a slash command through the network handler, apart from chat. */
    public static final boolean SENDS_COMMANDS_APART = true;

    private GameVersion() {
    }

    public static void renderHud() {
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(), new class_9779());
    }
}
