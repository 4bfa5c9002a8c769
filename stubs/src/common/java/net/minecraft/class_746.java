// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

/** The player. */
public class class_746 {
    public final class_634 field_3944 = new class_634();

    /** Sends a chat line (how 1.18.2 sends commands too); a slash command a client dispatcher knows runs here. */
    public void method_3142(String message) {
        if (!message.startsWith("/") || !ClientCommandManager.executeCommand(message.substring(1))) {
            System.out.println("[server] " + message);
        }
    }

    public void method_7353(class_2561 message, boolean actionBar) {
        class_310.method_1551().showChat(message.getString());
    }
}
