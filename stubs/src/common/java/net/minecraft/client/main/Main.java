// Stand-in for Minecraft, which no registry here serves: the stand-in game. It starts the client with the loaded
// mods, then reads the player's actions from standard input, one a line, and prints what the game would show.
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2588;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's real entry point, which parses its arguments and opens a window, this one
 * ignores its arguments. It creates the client and loads each mod's assets/<id>/lang/en_us.json
 * into the translation map before running the client entrypoints. It then reads actions from
 * standard input until end of input or a line reading "stop". After each non-blank action it fires
 * one end-of-tick event, and at the end it fires the client-stopping event. When the chat is
 * entered, GameVersion.SENDS_COMMANDS_APART picks whether text goes through the player or the
 * network handler.
 */
public final class Main {
    private static final long WINDOW = 1L;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        class_310 client = new class_310();
        for (String modId : FabricLoader.getInstance().getModIds()) {
            try (InputStream in = Main.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
                if (in != null) {
                    class_2588.LANGUAGE.putAll(new Gson().<Map<String, String>>fromJson(
                            new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType()));
                }
            }
        }
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                act(client, line.trim().split(" ", 2));
                // The game moves on a tick between two of the player's actions.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    private static void act(class_310 client, String[] action) throws Exception {
        String argument = action.length > 1 ? action[1] : "";
        class_408 chat = client.field_1755 instanceof class_408 screen ? screen : null;
        switch (action[0]) {
            case "join" -> {
                String[] target = argument.split(" ", 2);
                client.serverEntry = target[0].equals("server") ? new class_642(target[1]) : null;
                client.integratedServer = target[0].equals("world") ? new MinecraftServer(target[1]) : null;
                client.field_1724 = new class_746();
                ClientCommandManager.onJoin();
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.field_1724.field_3944, null, client);
            }
            case "leave" -> {
                if (client.field_1724 != null) {
                    ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.field_1724.field_3944, client);
                }
                client.field_1724 = null;
                client.serverEntry = null;
                client.integratedServer = null;
                client.method_1507(null);
            }
            case "chat" -> client.method_1507(new class_408(argument));
            case "type" -> {
                if (chat != null) {
                    chat.field_2382.method_1852(argument);
                    chat.field_2382.method_1872();
                }
            }
            case "enter" -> {
                if (chat != null) {
                    String text = chat.field_2382.method_1882().trim();
                    if (!text.isEmpty() && client.field_1724 != null) {
                        if (!GameVersion.SENDS_COMMANDS_APART) {
                            client.field_1724.method_3142(text);
                        } else if (text.startsWith("/")) {
                            client.field_1724.field_3944.method_45730(text.substring(1));
                        } else {
                            client.field_1724.field_3944.method_45729(text);
                        }
                    }
                    client.method_1507(null);
                }
            }
            case "suggest" -> {
                String input = argument.startsWith("/") ? argument.substring(1) : argument;
                var dispatcher = ClientCommandManager.dispatcherFor(input);
                if (dispatcher != null) {
                    for (String suggestion : dispatcher.getCompletionSuggestions(input, new FabricClientCommandSource()).getList()) {
                        System.out.println("[suggest] " + suggestion);
                    }
                }
            }
            case "key" -> class_304.method_1420(keyCode(argument));
            case "mouse" -> {
                String[] position = argument.split(" ");
                client.field_1729.method_1600(WINDOW, Double.parseDouble(position[0]), Double.parseDouble(position[1]));
            }
            case "click" -> client.field_1729.method_1601(WINDOW,
                    argument.equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            case "scroll" -> client.field_1729.method_1598(WINDOW, 0, Double.parseDouble(argument));
            case "tick" -> {
                for (int i = argument.isEmpty() ? 1 : Integer.parseInt(argument); i > 0; i--) {
                    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                }
            }
            case "wait" -> Thread.sleep(Long.parseLong(argument));
            case "render" -> {
                GameVersion.renderHud();
                if (chat != null) {
                    System.out.println("[screen] chat: " + chat.field_2382);
                }
            }
            default -> System.out.println("[game] unknown action: " + String.join(" ", action));
        }
    }

    /** A key's name (a letter, a digit, UP, DOWN, LEFT, RIGHT, ESCAPE, ENTER) or its GLFW code. */
    private static int keyCode(String name) {
        return switch (name.toUpperCase()) {
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            default -> name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))
                    ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
    }
}
