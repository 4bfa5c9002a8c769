/*
 * Interprets chat input beginning with "/chp" as local commands for the command history and never
 * lets it reach the server once a client exists. The text after the slash is split into at most
 * three words, then the player, then the shared manager from CommandHistoryPlus, are checked
 * before any work. Subcommands are matched by prefix against that text. Matching subcommands call
 * the manager, reset the overlay scroll after changes to the lists, and reply to the player with
 * translated messages. Unknown or incomplete input shows the help message.
 */
package com.melrilin.commandhelper;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Handles client-side {@code /chp} commands used to manage the history, pinned
 * entries, and the instant-send setting.
 */
public final class CommandHistoryCommands {

    /**
     * Only static entry points are offered, so instances are never created.
     */
    private CommandHistoryCommands() {
    }

    /**
     * Processes the given client command string if it targets this mod.
     *
     * @param client the active client instance
     * @param message the raw chat message
     * @return {@code true} if the message was handled and should not be sent to the server
     */
    public static boolean handleClientCommand(class_310 client, String message) {
        // Returning false here tells the caller the message was not consumed.
        if (client == null) {
            return false;
        }

        if (!message.startsWith("/chp")) {
            return false;
        }

        // A limit of 3 keeps everything after the subcommand whole: "/chp pin /give @s stone 64"
        // gives parts "chp", "pin" and "/give @s stone 64". With fewer than three parts the
        // argument is empty.
        String withoutSlash = message.substring(1).trim();
        String[] parts = withoutSlash.split("\\s+", 3);
        String argument = parts.length > 2 ? parts[2] : "";

        class_746 player = client.field_1724;
        // The message is still reported as handled, but nothing is done and no reply is sent.
        if (player == null) {
            return true;
        }

        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return true;
        }

        // Checks use startsWith, so trailing words are ignored: "chp clear now" clears. Any other
        // "/chp..." text, such as "/chpx", falls through to the help reply at the end.
        if (withoutSlash.equals("chp") || withoutSlash.startsWith("chp help")) {
            send(player, new class_2588("command_history_plus.command.help"));
            return true;
        }

        if (withoutSlash.startsWith("chp clear")) {
            manager.clearHistory();
            CommandOverlay.resetScroll();
            send(player, new class_2588("command_history_plus.command.clear"));
            return true;
        }

        if (withoutSlash.startsWith("chp reload")) {
            manager.reload();
            CommandOverlay.resetScroll();
            send(player, new class_2588("command_history_plus.command.reload"));
            return true;
        }

        if (withoutSlash.startsWith("chp pin")) {
            String cmd = argument.trim();
            if (cmd.isEmpty()) {
                send(player, new class_2588("command_history_plus.command.help"));
                return true;
            }
            // Pinned entries are stored with a leading slash, so "tp 0 64 0" and "/tp 0 64 0"
            // refer to the same pin.
            String normalized = normalize(cmd);
            if (manager.isPinned(normalized)) {
                send(player, new class_2588("command_history_plus.command.pin.exists", normalized));
            } else {
                manager.pinCommand(normalized);
                CommandOverlay.resetScroll();
                send(player, new class_2588("command_history_plus.command.pin", normalized));
            }
            return true;
        }

        if (withoutSlash.startsWith("chp unpin")) {
            String cmd = argument.trim();
            if (cmd.isEmpty()) {
                send(player, new class_2588("command_history_plus.command.help"));
                return true;
            }
            String normalized = normalize(cmd);
            if (!manager.isPinned(normalized)) {
                send(player, new class_2588("command_history_plus.command.unpin.missing", normalized));
            } else {
                manager.unpinCommand(normalized);
                CommandOverlay.resetScroll();
                send(player, new class_2588("command_history_plus.command.unpin", normalized));
            }
            return true;
        }

        // No argument or "toggle" flips the current value, "true" or "false" sets it, and any
        // other word shows help without changing the setting.
        if (withoutSlash.startsWith("chp instantsend")) {
            String arg = argument.trim();
            boolean newValue = manager.isInstantSend();
            if (arg.equalsIgnoreCase("true")) {
                newValue = true;
            } else if (arg.equalsIgnoreCase("false")) {
                newValue = false;
            } else if (arg.equalsIgnoreCase("toggle") || arg.isEmpty()) {
                newValue = !newValue;
            } else {
                send(player, new class_2588("command_history_plus.command.help"));
                return true;
            }
            manager.setInstantSend(newValue);
            // The on/off word is nested as its own translated text so it is localized inside the
            // reply.
            send(player, new class_2588("command_history_plus.command.instant_send",
                    new class_2588(newValue ? "command_history_plus.value.on" : "command_history_plus.value.off")));
            return true;
        }

        send(player, new class_2588("command_history_plus.command.help"));
        return true;
    }

    private static void send(class_746 player, class_2561 text) {
        player.method_7353(text, false);
    }

    /**
     * Trims and adds a missing leading slash, for example "  say hi " becomes "/say hi". Text that
     * already starts with "/" is only trimmed.
     */
    private static String normalize(String command) {
        String trimmed = command.trim();
        if (!trimmed.startsWith("/")) {
            return "/" + trimmed;
        }
        return trimmed;
    }
}
