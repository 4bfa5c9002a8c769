// Stand-in for Fabric API, which no registry here serves: only what the parts and the stand-in game call.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ClientStopping.class);

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
