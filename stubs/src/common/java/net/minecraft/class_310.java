// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** The client. The connection fields are set by the stand-in game when the player joins or leaves. */
public class class_310 {
    private static class_310 instance;
    public final class_327 field_1772 = new class_327();
    public final class_312 field_1729 = new class_312();
    private final class_1041 window = new class_1041();
    public class_746 field_1724;
    public class_437 field_1755;
    public class_642 serverEntry;
    public MinecraftServer integratedServer;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public MinecraftServer method_1576() {
        return integratedServer;
    }

    /** Adds a line to the chat the player sees. */
    public void showChat(String line) {
        System.out.println("[chat] " + line);
    }
}
