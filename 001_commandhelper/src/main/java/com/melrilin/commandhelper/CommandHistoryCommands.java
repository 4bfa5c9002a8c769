/*
 * Defines the client-side /chp command tree and the handlers behind each branch. Each handler
 * fetches the shared CommandHistoryManager from CommandHistoryPlus, reads or changes it, and
 * reports back through the source's sendFeedback. Pin and unpin take the rest of the input as one
 * greedy string and normalize it to a leading slash. They check the current pin state first, so a
 * no-op returns 0 with its own message. Suggestion providers filter the manager's history and
 * pinned snapshots by a case-insensitive prefix, and handlers that change the entries call
 * CommandOverlay.resetScroll afterwards.
 */
package com.melrilin.commandhelper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Registers client-side slash commands for managing the command history.
 */
public final class CommandHistoryCommands {
    /**
     * Private so the class is used only through its static members.
     */
    private CommandHistoryCommands() {
    }

    /**
     * Hooks into ClientCommandRegistrationCallback so the tree is added whenever the client builds
     * its command dispatcher; call once during client setup.
     */
    public static void init() {
        // Bare nodes such as /chp, /chp pin and /chp instantsend with no value fall back to
        // showHelp, so incomplete input prints the help text instead of failing to parse.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("chp")
                        .executes(CommandHistoryCommands::showHelp)
                        .then(ClientCommandManager.literal("clear")
                                .executes(CommandHistoryCommands::clearHistory))
                        .then(ClientCommandManager.literal("reload")
                                .executes(CommandHistoryCommands::reloadData))
                        .then(ClientCommandManager.literal("pin")
                                .executes(CommandHistoryCommands::showHelp)
                                .then(ClientCommandManager.argument("command", StringArgumentType.greedyString())
                                        .suggests(CommandHistoryCommands::suggestAnyCommand)
                                        .executes(CommandHistoryCommands::pinCommand)))
                        .then(ClientCommandManager.literal("unpin")
                                .executes(CommandHistoryCommands::showHelp)
                                .then(ClientCommandManager.argument("command", StringArgumentType.greedyString())
                                        .suggests(CommandHistoryCommands::suggestPinnedCommand)
                                        .executes(CommandHistoryCommands::unpinCommand)))
                        .then(ClientCommandManager.literal("instantsend")
                                .executes(CommandHistoryCommands::showHelp)
                                .then(ClientCommandManager.literal("true")
                                        .executes(ctx -> setInstantSend(ctx, true)))
                                .then(ClientCommandManager.literal("false")
                                        .executes(ctx -> setInstantSend(ctx, false)))
                                .then(ClientCommandManager.literal("toggle")
                                        .executes(CommandHistoryCommands::toggleInstantSend)))
                        .then(ClientCommandManager.literal("help")
                                .executes(CommandHistoryCommands::showHelp))
        ));
    }

    /**
     * Clears only the active profile's history; its pinned entries stay, and the change reaches
     * disk through the manager's debounced save.
     */
    private static int clearHistory(CommandContext<FabricClientCommandSource> context) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        manager.clearHistory();
        CommandOverlay.resetScroll();
        context.getSource().sendFeedback(class_2561.method_43471("command_history_plus.command.clear"));
        return 1;
    }

    private static int reloadData(CommandContext<FabricClientCommandSource> context) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        manager.reload();
        CommandOverlay.resetScroll();
        context.getSource().sendFeedback(class_2561.method_43471("command_history_plus.command.reload"));
        return 1;
    }

    /**
     * Returns 0 without changing anything when the normalized command is already pinned, so
     * Brigadier counts the run as unsuccessful; input 'gamemode creative' is checked and stored as
     * '/gamemode creative'.
     */
    private static int pinCommand(CommandContext<FabricClientCommandSource> context) {
        String raw = context.getArgument("command", String.class);
        String normalized = normalize(raw);
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager.isPinned(normalized)) {
            context.getSource().sendFeedback(class_2561.method_43469("command_history_plus.command.pin.exists", normalized));
            return 0;
        }
        // Pins into the active profile only; other profiles keep their own pinned sets.
        manager.pinCommand(normalized);
        CommandOverlay.resetScroll();
        context.getSource().sendFeedback(class_2561.method_43469("command_history_plus.command.pin", normalized));
        return 1;
    }

    /**
     * Mirrors pinCommand with the same normalization, so 'unpin home' matches a pin stored as
     * '/home', but the match itself is exact and case-sensitive.
     */
    private static int unpinCommand(CommandContext<FabricClientCommandSource> context) {
        String raw = context.getArgument("command", String.class);
        String normalized = normalize(raw);
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (!manager.isPinned(normalized)) {
            context.getSource().sendFeedback(class_2561.method_43469("command_history_plus.command.unpin.missing", normalized));
            return 0;
        }
        manager.unpinCommand(normalized);
        CommandOverlay.resetScroll();
        context.getSource().sendFeedback(class_2561.method_43469("command_history_plus.command.unpin", normalized));
        return 1;
    }

    /**
     * Backs the true and false literals; when the value is already set the manager does nothing,
     * yet feedback is still sent and 1 returned.
     */
    private static int setInstantSend(CommandContext<FabricClientCommandSource> context, boolean value) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        manager.setInstantSend(value);
        context.getSource().sendFeedback(class_2561.method_43469("command_history_plus.command.instant_send", instantSendValue(value)));
        return 1;
    }

    private static int toggleInstantSend(CommandContext<FabricClientCommandSource> context) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        // Read and write are two separate manager calls, each synchronized on its own rather than
        // as a pair.
        boolean newValue = !manager.isInstantSend();
        manager.setInstantSend(newValue);
        context.getSource().sendFeedback(class_2561.method_43469("command_history_plus.command.instant_send", instantSendValue(newValue)));
        return 1;
    }

    /**
     * Picks the on or off key by value and passes it to class_2561.method_43471 for use as the
     * feedback argument.
     */
    private static class_2561 instantSendValue(boolean value) {
        return class_2561.method_43471(value ? "command_history_plus.value.on" : "command_history_plus.value.off");
    }

    /**
     * Trims surrounding whitespace and adds a slash only when missing: '  tp 0 64 0 ' becomes '/tp
     * 0 64 0' and '/home' stays '/home'; input of only spaces becomes '/'.
     */
    private static String normalize(String command) {
        String trimmed = command.trim();
        if (!trimmed.startsWith("/")) {
            return "/" + trimmed;
        }
        return trimmed;
    }

    /**
     * Offers every history and pinned entry that starts with the typed text, ignoring case; with
     * no manager yet it returns an empty suggestion list.
     */
    private static CompletableFuture<Suggestions> suggestAnyCommand(CommandContext<FabricClientCommandSource> context,
                                                                   SuggestionsBuilder builder) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return builder.buildFuture();
        }
        // getRemaining is the text typed so far for the greedy argument, lowercased with
        // Locale.ROOT so matching does not depend on the user's locale.
        String prefix = builder.getRemaining().toLowerCase(Locale.ROOT);
        // LinkedHashSet drops entries that are both in history and pinned, keeping history order
        // (most recent first) ahead of pins that are not in history.
        Set<String> suggestions = new LinkedHashSet<>();
        for (String cmd : manager.getHistory()) {
            if (cmd == null) {
                continue;
            }
            if (cmd.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                suggestions.add(cmd);
            }
        }
        for (String cmd : manager.getPinned()) {
            if (cmd == null) {
                continue;
            }
            if (cmd.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                suggestions.add(cmd);
            }
        }
        for (String suggestion : suggestions) {
            builder.suggest(suggestion);
        }
        return builder.buildFuture();
    }

    /**
     * Same prefix matching as suggestAnyCommand but limited to pinned entries, since only those
     * can be unpinned.
     */
    private static CompletableFuture<Suggestions> suggestPinnedCommand(CommandContext<FabricClientCommandSource> context,
                                                                      SuggestionsBuilder builder) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return builder.buildFuture();
        }
        String prefix = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String cmd : manager.getPinned()) {
            if (cmd == null) {
                continue;
            }
            if (cmd.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                builder.suggest(cmd);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Also serves as the fallback for every incomplete branch and always returns 1.
     */
    private static int showHelp(CommandContext<FabricClientCommandSource> context) {
        context.getSource().sendFeedback(class_2561.method_43471("command_history_plus.command.help"));
        return 1;
    }
}
