// Stand-in for Fabric API, which no registry here serves: only what the parts and the stand-in game call.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public class FabricClientCommandSource {
    public void sendFeedback(class_2561 message) {
        class_310.method_1551().showChat(message.getString());
    }
}
