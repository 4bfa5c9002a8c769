// Stand-in for Fabric API, which no registry here serves: only what the parts and the stand-in game call.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(Join.class);
    public static final Event<Disconnect> DISCONNECT = new Event<>(Disconnect.class);

    private ClientPlayConnectionEvents() {
    }

    /** The packet sender is never used by the parts, so it is a plain Object here. */
    @FunctionalInterface
    public interface Join {
        void onPlayReady(class_634 handler, Object sender, class_310 client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
