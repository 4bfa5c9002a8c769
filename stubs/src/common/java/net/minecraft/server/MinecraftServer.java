// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft.server;

import net.minecraft.class_5219;

/** The integrated server of a singleplayer world. */
public class MinecraftServer {
    private final class_5219 saveProperties;

    public MinecraftServer(String levelName) {
        saveProperties = () -> levelName;
    }

    public class_5219 method_27728() {
        return saveProperties;
    }
}
