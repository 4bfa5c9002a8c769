// Stand-in for Fabric Loader, which no registry here serves: only what the parts call.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
