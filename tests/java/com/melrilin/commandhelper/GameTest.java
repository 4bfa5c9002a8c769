package com.melrilin.commandhelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.io.TempDir;

/**
 * Test support: plays the player's actions in the stand-in game, in a JVM of its own, with the part under test
 * loaded as Fabric would load it, and reads what the game shows.
 */
abstract class GameTest {
    private static final Pattern ROW = Pattern.compile("\\[hud] text \\d+,\\d+ #(\\w+) [^/\\n]*(/.*)");

    @TempDir
    Path gameDir;

    /** Starts the game in a fresh JVM, types the actions in (an action may hold several lines) and returns its output. */
    String play(String... actions) throws IOException, InterruptedException {
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.KnotClient",
                gameDir.toString()).redirectErrorStream(true).start();
        try (OutputStream in = game.getOutputStream()) {
            in.write((String.join("\n", actions) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS) && game.exitValue() == 0, out);
        return out;
    }

    /** Sends a chat line as the player does: opens chat with it and presses enter. */
    static String send(String line) {
        return "chat " + line + "\nenter";
    }

    /** Puts the mouse over the overlay's row (0 is the top one), in window pixels. */
    static String overRow(int row) {
        return "mouse 600 " + (44 + 26 * row);
    }

    /** The rows of each render, top first; a pinned (gold) row reads "pinned /command". */
    static List<List<String>> frames(String out) {
        List<List<String>> frames = new ArrayList<>();
        for (String frame : out.split("> render\n", -1)) {
            List<String> rows = new ArrayList<>();
            Matcher row = ROW.matcher(frame.split("\n> ")[0]);
            while (row.find()) {
                rows.add((row.group(1).equals("FFFFD27F") ? "pinned " : "") + row.group(2));
            }
            frames.add(rows);
        }
        return frames.subList(1, frames.size());
    }

    static List<String> rows(String out) {
        List<List<String>> frames = frames(out);
        return frames.get(frames.size() - 1);
    }

    /** What follows the tag, such as "[chat]", on each line that starts with it. */
    static List<String> shown(String out, String tag) {
        return out.lines().filter(line -> line.startsWith(tag + " ")).map(line -> line.substring(tag.length() + 1)).toList();
    }

    Path config(String path) {
        return gameDir.resolve("config/command_history_plus").resolve(path);
    }

    void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Fills the global profile's history with /c0 (newest) to /cN-1. */
    void seedGlobalHistory(int count) throws IOException {
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            commands.add("\"/c" + i + "\"");
        }
        write(config("profiles/global.json"), "{\"commands\": [" + String.join(", ", commands) + "]}");
    }
}
