// Stand-in for Minecraft, which no registry here serves: a plain stand-in with only what the parts and the stand-in game call.
package net.minecraft;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

/** The play network handler: how 1.19 and later send chat and commands. */
public class class_634 {
    /** Sends a command, given without its slash; one a client dispatcher knows runs here. */
    public void method_45730(String command) {
        if (!ClientCommandManager.executeCommand(command)) {
            System.out.println("[server] /" + command);
        }
    }

    public void method_45729(String message) {
        System.out.println("[server] " + message);
    }
}
