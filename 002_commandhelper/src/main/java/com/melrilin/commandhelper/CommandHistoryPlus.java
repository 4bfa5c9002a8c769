/*
 * Client initializer that builds one shared CommandHistoryManager and wires it into the game. It
 * creates the manager from two paths under the config directory, initializes the overlay, then
 * registers the /chp command tree, connection listeners and lifecycle listeners. The command tree
 * does no work of its own: each branch rebuilds a "/chp ..." string and passes it to
 * CommandHistoryCommands.handleClientCommand, so parsing and replies live in one place. On joining
 * a world the manager is switched to a per-server, per-singleplayer-world or global profile, and
 * on disconnect back to the global one. The static manager field is read by every callback and by
 * CommandHistoryCommands through getHistoryManager.
 */
package com.melrilin.commandhelper;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v1.ClientCommandManager;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the client-side mod initializer. Responsible for
 * bootstrapping the {@link CommandHistoryManager}, registering command
 * processors, and attaching to client lifecycle events.
 */
public class CommandHistoryPlus implements ClientModInitializer {

    /**
     * Serves both as the logger name and as the folder and file-name prefix under the config
     * directory.
     */
    public static final String MOD_ID = "command_history_plus";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Assigned once in onInitializeClient; null until then, which is why every reader checks it.
     */
    private static CommandHistoryManager historyManager;

    @Override
    public void onInitializeClient() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        // These resolve to "<config>/command_history_plus/config.json" and
        // "<config>/command_history_plus_data.json". Both are handed to the manager, which decides
        // how each is used.
        Path dataFile = configDir.resolve(MOD_ID).resolve("config.json");
        Path legacyFile = configDir.resolve(MOD_ID + "_data.json");
        historyManager = new CommandHistoryManager(dataFile, legacyFile);

        // The manager is assigned before any listener or command is registered, so callbacks that
        // fire later can find it.
        CommandOverlay.init();
        registerClientCommands();
        registerProfileListeners();
        registerLifecycleListeners();
    }

    private static void registerProfileListeners() {
        // Each join reselects the profile from the current connection, while disconnect always
        // falls back to the global profile.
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
        // Forwards every end-of-tick to the manager; the null check guards a tick arriving while
        // the field is unset.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (historyManager != null) {
                historyManager.onClientTick();
            }
        });
    }

    /**
     * Profiles are chosen in a fixed order: a remote server entry first, then the integrated
     * server's world, then the global profile when neither exists.
     */
    private static void updateActiveProfile(class_310 client) {
        if (historyManager == null || client == null) {
            return;
        }

        class_642 serverInfo = client.method_1558();
        if (serverInfo != null) {
            // The address is turned into a storage key so different spellings of one address map
            // to the same profile.
            String id = normalizeServerId(serverInfo.field_3761);
            historyManager.setActiveServerProfile(id);
            return;
        }

        MinecraftServer integrated = client.method_1576();
        if (integrated != null) {
            // Any exception while reading the world name is logged, and the global profile is used
            // instead of leaving the previous one active.
            try {
                String levelName = integrated.method_27728().method_150();
                historyManager.setActiveSingleplayerProfile(levelName);
            } catch (Exception e) {
                LOGGER.warn("Failed to resolve singleplayer world identifier for Command History Plus", e);
                historyManager.setActiveGlobalProfile();
            }
            return;
        }

        historyManager.setActiveGlobalProfile();
    }

    private static void registerClientCommands() {
        // Each executes handler returns 1 whatever handleClientCommand reports, so the dispatcher
        // treats every matched /chp input as run. The subcommand literals here mirror the prefixes
        // that handleClientCommand checks.
        ClientCommandManager.DISPATCHER.register(
                ClientCommandManager.literal("chp")
                        .executes(ctx -> {
                            CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp");
                            return 1;
                        })
                        .then(ClientCommandManager.literal("help")
                                .executes(ctx -> {
                                    CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp help");
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("clear")
                                .executes(ctx -> {
                                    CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp clear");
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("reload")
                                .executes(ctx -> {
                                    CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp reload");
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("pin")
                                .then(ClientCommandManager.argument("command", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            CommandHistoryManager manager = historyManager;
                                            if (manager != null) {
                                                for (String cmd : manager.getHistory()) {
                                                    builder.suggest(cmd);
                                                }
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // greedyString captures the rest of the input
                                            // including spaces. Rejoined as "/chp pin " plus the
                                            // argument, it is split again with a limit of three,
                                            // so a multi-word command arrives intact.
                                            String arg = StringArgumentType.getString(ctx, "command");
                                            CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp pin " + arg);
                                            return 1;
                                        })
                                )
                        )
                        .then(ClientCommandManager.literal("unpin")
                                .then(ClientCommandManager.argument("command", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // Unpin suggestions list only what is currently
                                            // pinned.
                                            CommandHistoryManager manager = historyManager;
                                            if (manager != null) {
                                                for (String cmd : manager.getPinned()) {
                                                    builder.suggest(cmd);
                                                }
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String arg = StringArgumentType.getString(ctx, "command");
                                            CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp unpin " + arg);
                                            return 1;
                                        })
                                )
                        )
                        .then(ClientCommandManager.literal("instantsend")
                                .executes(ctx -> {
                                    // With no argument the handler sees an empty value and toggles
                                    // the setting.
                                    CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp instantsend");
                                    return 1;
                                })
                                .then(ClientCommandManager.literal("true")
                                        .executes(ctx -> {
                                            CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp instantsend true");
                                            return 1;
                                        })
                                )
                                .then(ClientCommandManager.literal("false")
                                        .executes(ctx -> {
                                            CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp instantsend false");
                                            return 1;
                                        })
                                )
                                .then(ClientCommandManager.literal("toggle")
                                        .executes(ctx -> {
                                            CommandHistoryCommands.handleClientCommand(class_310.method_1551(), "/chp instantsend toggle");
                                            return 1;
                                        })
                                )
                        )
        );
    }

    /**
     * Normalizes an address into a key used for profile storage.
     *
     * @param address the server address reported by Minecraft
     * @return a sanitized identifier suitable for JSON storage
     */
    private static String normalizeServerId(String address) {
        // Null or blank addresses all share the single "unknown" profile key.
        if (address == null || address.isBlank()) {
            return "unknown";
        }

        // Lowercases and replaces slashes, backslashes and spaces with underscores, for example "
        // My Server\Lobby " becomes "my_server_lobby".
        return address.trim()
                .toLowerCase()
                .replace('/', '_')
                .replace('\\', '_')
                .replace(' ', '_');
    }

    /**
     * Returns null if called before onInitializeClient has run.
     */
    public static CommandHistoryManager getHistoryManager() {
        return historyManager;
    }
}
