// Stand-in for Fabric API, which no registry here serves: only what the parts and the stand-in game call.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

import net.minecraft.class_310;

public final class ClientCommandManager {
    /** The dispatcher of the current connection, filled by ClientCommandRegistrationCallback on join. */
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static void onJoin() {
        activeDispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, null);
    }

    /** The client dispatcher that knows the command (without its slash): v1's, or this connection's. */
    public static CommandDispatcher<FabricClientCommandSource> dispatcherFor(String command) {
        for (CommandDispatcher<FabricClientCommandSource> dispatcher
                : Arrays.asList(net.fabricmc.fabric.api.client.command.v1.ClientCommandManager.DISPATCHER, activeDispatcher)) {
            if (dispatcher != null && dispatcher.knows(command)) {
                return dispatcher;
            }
        }
        return null;
    }

    /** Runs the command locally when a client dispatcher knows it; false sends it on to the server. */
    public static boolean executeCommand(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = dispatcherFor(command);
        if (dispatcher == null) {
            return false;
        }
        try {
            dispatcher.execute(command, new FabricClientCommandSource());
        } catch (CommandSyntaxException e) {
            class_310.method_1551().showChat(e.getMessage());
        }
        return true;
    }
}
