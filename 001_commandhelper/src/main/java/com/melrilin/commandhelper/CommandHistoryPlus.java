/*
 * Sets up the client side of the mod: it builds one shared CommandHistoryManager from two paths in
 * the loader's config directory, starts the overlay and the commands, and routes client events to
 * the manager. On each join it picks a history profile: first from serverInfo.field_3761, then
 * from the integrated server's world name, otherwise the global profile. A disconnect switches
 * back to the global profile, and every listener skips its work while the static manager is still
 * null.
 */
package com.melrilin.commandhelper;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHistoryPlus implements ClientModInitializer {
    public static final String MOD_ID = "command_history_plus";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Null until onInitializeClient runs, so callers of getHistoryManager in other classes must
     * handle a null result.
     */
    private static CommandHistoryManager historyManager;

    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        // With a config directory D, the manager file is D/command_history_plus/config.json and
        // the legacy file is D/command_history_plus_data.json, next to the mod's folder rather
        // than inside it.
        Path managerPath = configDir.resolve(MOD_ID).resolve("config.json");
        Path legacyMigrationPath = configDir.resolve(MOD_ID + "_data.json");
        // Assigned before the overlay, commands and listeners are set up, so any callback they
        // register already sees a manager.
        historyManager = new CommandHistoryManager(managerPath, legacyMigrationPath);

        CommandOverlay.init();
        CommandHistoryCommands.init();
        registerProfileListeners();
        registerLifecycleListeners();
    }

    private static void registerProfileListeners() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> updateActiveProfile(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (historyManager != null) {
                historyManager.setActiveGlobalProfile();
            }
        });
    }

    private static void registerLifecycleListeners() {
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (historyManager != null) {
                historyManager.onClientStopping();
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (historyManager != null) {
                historyManager.onClientTick();
            }
        });
    }

    /**
     * The checks run in a fixed order, so a non-null method_1558() result takes precedence over a
     * non-null method_1576() server.
     */
    private static void updateActiveProfile(class_310 client) {
        if (historyManager == null || client == null) {
            return;
        }

        class_642 serverInfo = client.method_1558();
        if (serverInfo != null) {
            String identifier = normalizeServerId(serverInfo.field_3761);
            historyManager.setActiveServerProfile(identifier);
            return;
        }

        MinecraftServer singleplayerServer = client.method_1576();
        if (singleplayerServer != null) {
            // Any exception while reading the world name falls back to the global profile, so the
            // previous profile does not stay active.
            try {
                String worldName = singleplayerServer.method_27728().method_150();
                historyManager.setActiveSingleplayerProfile(worldName);
            } catch (Exception e) {
                LOGGER.warn("Failed to resolve singleplayer world identifier for Command History Plus", e);
                historyManager.setActiveGlobalProfile();
            }
            return;
        }

        historyManager.setActiveGlobalProfile();
    }

    /**
     * Example: "  My Server/Play " is trimmed, lowercased and has slashes and spaces replaced,
     * giving "my_server_play". Null or blank input gives "unknown", so all such servers share one
     * profile.
     */
    private static String normalizeServerId(String address) {
        if (address == null || address.isBlank()) {
            return "unknown";
        }
        return address.trim().toLowerCase().replace('/', '_').replace('\\', '_').replace(' ', '_');
    }

    public static CommandHistoryManager getHistoryManager() {
        return historyManager;
    }
}
