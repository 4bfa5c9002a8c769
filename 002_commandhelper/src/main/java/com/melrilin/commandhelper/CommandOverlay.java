/*
 * Draws a scrollable panel of earlier commands near the top right of the HUD, and lets key
 * bindings, the mouse wheel and clicks put those commands into the chat input. Each render, tick
 * and input handler rebuilds the list from the history manager: pinned commands first, then
 * history, optionally filtered by the chat text. Each also recomputes the panel layout, so nothing
 * about the list is cached between calls. The handlers share static state. computeMetrics clamps
 * scrollIndex, render and clicks set hoveredIndex, the tick's insert-selected key reads
 * hoveredIndex, and chatOpen always reflects the latest tick. init must run once to register the
 * callbacks and key bindings before any of this takes effect.
 */
package com.melrilin.commandhelper;

import com.melrilin.commandhelper.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2588;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

/**
 * Every member is static, so the whole client shares one overlay state, and the private
 * constructor prevents instances.
 */
public final class CommandOverlay {
    private static final int MARGIN_RIGHT = 6;
    private static final int MARGIN_TOP = 12;
    /**
     * Only limits how tall the content area may grow; the panel itself is anchored at MARGIN_TOP
     * and grows downward.
     */
    private static final int MARGIN_BOTTOM = 80;
    private static final int ENTRY_PADDING = 4;
    /** Base width for the overlay at default scale (1.0). */
    private static final int BASE_OVERLAY_WIDTH = 180;
    /**
     * Prefixed, with an extra space, to pinned commands when they are drawn, alongside a gold text
     * colour.
     */
    private static final String PIN_ICON = " \u2022";
    /**
     * Caps the rows shown even when the screen has room for more.
     */
    private static final int MAX_VISIBLE_ENTRIES = 8;
    /**
     * Index into the built entry list of the first drawn row; computeMetrics re-clamps it every
     * time so it stays valid after entries are removed or filtered.
     */
    private static int scrollIndex = 0;
    /**
     * Absolute index into the entry list (scroll offset included), or -1 when the mouse is over no
     * row; render resets and recomputes it each frame.
     */
    private static int hoveredIndex = -1;
    /**
     * Refreshed at the start of every tick; render and the mouse handlers use it to enable
     * hovering and clicking only while a class_408 screen is current.
     */
    private static boolean chatOpen = false;

    /**
     * Flipped by the toggle key in tickClient; render, handleScroll and handleMouseButton do
     * nothing while it is false.
     */
    private static boolean overlayVisible = true;

    // Text scale for the overlay
    private static float textScale = 1.0f;

    /**
     * These stay null until init runs, which is why every use in tickClient checks for null first.
     */
    private static class_304 toggleOverlayKey;
    private static class_304 insertLastKey;
    private static class_304 insertSelectedKey;
    private static class_304 searchKey;

    /**
     * Turned on and off by the search key, and forced off whenever chat closes.
     */
    private static boolean searchActive = false;

    /**
     * Mirrors the chat field's whole text each tick while search is active, so typing in chat
     * filters the list live.
     */
    private static String searchQuery = "";

    // Track if mouse position query is supported (some MC/Fabric combos don't offer it)
    private static boolean mousePositionSupported = true;

    private CommandOverlay() {
    }

    /**
     * Registers the HUD draw and end-of-tick callbacks, then four key bindings defaulting to H,
     * Up, Down and F, all in one category.
     */
    public static void init() {
        HudRenderCallback.EVENT.register(CommandOverlay::render);
        ClientTickEvents.END_CLIENT_TICK.register(CommandOverlay::tickClient);

        toggleOverlayKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.toggle_overlay",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_H,
                "category.command_history_plus"));

        insertLastKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.insert_last",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UP,
                "category.command_history_plus"));
        insertSelectedKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.insert_selected",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_DOWN,
                "category.command_history_plus"));
        searchKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.search",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F,
                "category.command_history_plus"));
    }

    /**
     * The overlay only works when there is a client, its field_1724 is set, and the history
     * manager exists.
     */
    private static boolean isActive(class_310 client) {
        return client != null && client.field_1724 != null && CommandHistoryPlus.getHistoryManager() != null;
    }

    private static void handleLeftClick(class_310 client, CommandEntry entry) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return;
        }

        // Clicks only act when the current screen is a class_408.
        if (client.field_1755 instanceof class_408 chatScreen) {
            // In instant-send mode the command goes straight to the player's method_3142 and the
            // chat field is left untouched.
            if (manager.isInstantSend()) {
                class_746 player = client.field_1724;
                if (player != null) {
                    player.method_3142(entry.command);
                }
            } else {
                // Otherwise the field's text is replaced by the command, followed by a call to
                // method_1872 on the field.
                class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
                field.method_1852(entry.command);
                field.method_1872();
            }
        }
    }

    /**
     * Removal is by command string, so the entry disappears from whatever lists the manager keeps
     * under that text.
     */
    private static void handleRightClick(CommandEntry entry) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager != null) {
            manager.removeCommand(entry.command);
        }
    }

    /**
     * Returns an empty string when no chat screen is open; tickClient stores this as the search
     * query, which disables filtering.
     */
    private static String getChatFieldText(class_310 client) {
        if (client.field_1755 instanceof class_408 chatScreen) {
            class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
            return field.method_1882();
        }
        return "";
    }

    /**
     * Safely get the mouse position, returning it as a pair of [x, y] in scaled coordinates.
     * Returns false if the position cannot be determined (e.g., on some MC versions).
     * 
     * Uses try-catch because the window and mouse methods used here may be
     * missing on some Minecraft/Fabric combinations.
     */
    private static boolean getMousePosition(class_310 client, double[] out) {
        // Once a failure has been recorded, every later call returns false without retrying, so
        // hover, wheel scrolling and clicks stop responding for the rest of the session.
        if (!mousePositionSupported) {
            return false;
        }
        try {
            // Convert raw window coordinates to scaled GUI coordinates
            double scale = client.method_22683().method_4495();
            double mouseX = client.field_1729.method_1603() / scale;
            double mouseY = client.field_1729.method_1604() / scale;
            out[0] = mouseX;
            out[1] = mouseY;
            return true;
        } catch (NoSuchMethodError e) {
            // This Minecraft version doesn't support the mouse position API we need
            mousePositionSupported = false;
            return false;
        }
    }

    /**
     * Reuses the open chat screen, or opens a new one with empty text; if the new screen did not
     * become current, the command is dropped.
     */
    private static void insertCommandIntoChat(class_310 client, String command) {
        class_408 chatScreen;
        if (client.field_1755 instanceof class_408 existing) {
            chatScreen = existing;
        } else {
            client.method_1507(new class_408(""));
            if (!(client.field_1755 instanceof class_408 created)) {
                return;
            }
            chatScreen = created;
        }

        class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
        field.method_1852(command);
        field.method_1872();
    }

    /**
     * Example: with 20 entries and 8 visible, maxScroll is 12, so scrolling past either end is
     * bounded to 0..12.
     */
    private static void adjustScroll(int delta, int totalEntries, int visibleEntries) {
        int maxScroll = Math.max(0, totalEntries - visibleEntries);
        scrollIndex = class_3532.method_15340(scrollIndex + delta, 0, maxScroll);
    }

    /**
     * Returns an empty list when the manager is missing, and callers treat empty as nothing to
     * draw or handle.
     */
    private static List<CommandEntry> buildEntries() {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return List.of();
        }

        List<CommandEntry> entries = new ArrayList<>();
        // Deduplicates by exact command text: a history command that is also pinned was already
        // added in the pinned pass, so it is skipped and keeps its pinned position.
        Set<String> seen = new LinkedHashSet<>();

        // First, add pinned commands
        for (String pinned : manager.getPinned()) {
            if (seen.add(pinned)) {
                entries.add(new CommandEntry(pinned, true));
            }
        }

        // Then add regular history
        for (String command : manager.getHistory()) {
            if (seen.add(command)) {
                entries.add(new CommandEntry(command, manager.isPinned(command)));
            }
        }

        // Filtering is a case-insensitive substring match using Locale.ROOT, applied after
        // deduplication so the pinned-first order survives.
        if (searchActive && !searchQuery.isEmpty()) {
            String needle = searchQuery.toLowerCase(Locale.ROOT);
            List<CommandEntry> filtered = new ArrayList<>();
            for (CommandEntry entry : entries) {
                if (entry.command.toLowerCase(Locale.ROOT).contains(needle)) {
                    filtered.add(entry);
                }
            }
            return filtered;
        }

        return entries;
    }

    /**
     * Must run every tick so chatOpen, the search state and key presses stay in step with the
     * screen being shown.
     */
    private static void tickClient(class_310 client) {
        chatOpen = client.field_1755 instanceof class_408;

        // Toggle overlay visibility (default H)
        if (toggleOverlayKey != null && toggleOverlayKey.method_1436()) {
            overlayVisible = !overlayVisible;
        }

        if (!chatOpen) {
            searchActive = false;
            searchQuery = "";
            // Presses made while chat is closed are dropped, so they don't fire once chat opens.
            for (class_304 key : new class_304[] {searchKey, insertLastKey, insertSelectedKey}) {
                while (key != null && key.method_1436()) {
                }
            }
            return;
        }

        // The search toggle is checked before the entries are built, so a press takes effect on
        // this same tick.
        if (searchKey != null && searchKey.method_1436()) {
            searchActive = !searchActive;
        }
        if (searchActive) {
            searchQuery = getChatFieldText(client);
        } else {
            searchQuery = "";
        }

        // With no entries, presses of the two insert keys stay queued and are read on a later
        // tick.
        List<CommandEntry> entries = buildEntries();
        if (entries.isEmpty()) {
            return;
        }

        // Index 0 is the first pinned command when any exist, otherwise the first history command.
        if (insertLastKey != null && insertLastKey.method_1436()) {
            CommandEntry entry = entries.get(0);
            insertCommandIntoChat(client, entry.command);
        }

        // hoveredIndex comes from the most recent render or click, so the row under the mouse wins
        // over the scroll position.
        if (insertSelectedKey != null && insertSelectedKey.method_1436()) {
            CommandEntry entry = getSelectedEntry(entries);
            if (entry != null) {
                insertCommandIntoChat(client, entry.command);
            }
        }
    }

    /**
     * With no hovered row, falls back to the top visible row, scrollIndex bounded to the list
     * size.
     */
    private static CommandEntry getSelectedEntry(List<CommandEntry> entries) {
        if (entries.isEmpty()) {
            return null;
        }
        if (hoveredIndex >= 0 && hoveredIndex < entries.size()) {
            return entries.get(hoveredIndex);
        }
        int index = class_3532.method_15340(scrollIndex, 0, entries.size() - 1);
        return entries.get(index);
    }

    /**
     * Each frame recomputes the layout, hover and scroll clamp before drawing, so draw positions
     * and click handling use the same geometry.
     */
    private static void render(class_4587 matrices, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (!isActive(client)) {
            return;
        }

        // Hide overlay if toggled off (default H)
        if (!overlayVisible) {
            return;
        }

        List<CommandEntry> entries = buildEntries();
        if (entries.isEmpty()) {
            return;
        }

        OverlayMetrics metrics = computeMetrics(client, entries);
        // Cleared before updateHoveredIndex so a stale row is never highlighted when the mouse
        // leaves or chat closes.
        hoveredIndex = -1;

        class_332.method_25294(matrices, metrics.left(), metrics.top(), metrics.right(), metrics.bottom(), 0x88000000);

        class_327 textRenderer = client.field_1772;

        int visible = metrics.visibleEntries();
        // The search label is drawn above the panel, field_2000 + 2 pixels over its top edge, and
        // only while there is a non-empty query.
        if (searchActive && !searchQuery.isEmpty()) {
            String label = new class_2588("command_history_plus.search.label", searchQuery).method_10851();
            textRenderer.method_1720(matrices, label, metrics.left(), metrics.top() - textRenderer.field_2000 - 2, 0xFFFFFFFF);
        }

        updateHoveredIndex(metrics, entries);

        // Draws at most visibleEntries rows starting at scrollIndex, stopping early if the list
        // runs out.
        for (int i = 0; i < visible; i++) {
            int entryIndex = scrollIndex + i;
            if (entryIndex >= entries.size()) {
                break;
            }

            int entryTop = metrics.contentTop() + i * metrics.entryHeight();
            int entryBottom = entryTop + metrics.entryHeight();
            boolean hovered = chatOpen && hoveredIndex == entryIndex;

            if (hovered) {
                class_332.method_25294(matrices, metrics.left() + 2, entryTop - 1, metrics.right() - 2, entryBottom, 0x33FFFFFF);
            }

            CommandEntry entry = entries.get(entryIndex);
            int color = entry.pinned ? 0xFFFFD27F : 0xFFFFFFFF;
            String display = entry.pinned ? PIN_ICON + " " + entry.command : entry.command;
            // Text is clipped to the panel width minus padding on both sides, so long commands
            // never overflow the background.
            String clipped = textRenderer.method_27523(display, metrics.width() - ENTRY_PADDING * 2);
            textRenderer.method_1720(matrices, clipped, metrics.left() + ENTRY_PADDING, entryTop + 1, color);
        }

        // Example: 20 entries at entryHeight 13 give 260 against a 104-pixel content area, so
        // ratio is 0.4 and the bar is 42 tall. With maxScroll 12 and scrollIndex 6, progress is
        // 0.5 and the bar sits 31 pixels below contentTop, half of the 62-pixel travel.
        int totalHeight = entries.size() * metrics.entryHeight();
        if (totalHeight > metrics.contentHeight()) {
            float ratio = metrics.contentHeight() / (float) totalHeight;
            int indicatorHeight = Math.max(8, Math.round(metrics.contentHeight() * ratio));
            int maxScroll = entries.size() - visible;
            int indicatorY;
            // Guards the division below when every entry already fits.
            if (maxScroll <= 0) {
                indicatorY = metrics.contentTop();
            } else {
                float scrollProgress = scrollIndex / (float) maxScroll;
                int travel = metrics.contentHeight() - indicatorHeight;
                indicatorY = metrics.contentTop() + Math.round(travel * scrollProgress);
            }
            int indicatorX = metrics.right() - 4;
            class_332.method_25294(matrices, indicatorX, indicatorY, indicatorX + 2, indicatorY + indicatorHeight, 0x55FFFFFF);
        }
    }

    /**
     * Example: contentTop 16 and mouseY 45.7 give relativeY 29, which is row 2 at entryHeight 13;
     * with scrollIndex 3, hoveredIndex becomes 5.
     */
    private static void updateHoveredIndex(OverlayMetrics metrics, List<CommandEntry> entries) {
        if (!chatOpen) {
            hoveredIndex = -1;
            return;
        }
        class_310 client = class_310.method_1551();
        
        // Use safe mouse position query (may not be available on all MC versions)
        double[] mouse = new double[2];
        if (!getMousePosition(client, mouse)) {
            hoveredIndex = -1;
            return;
        }

        double mouseX = mouse[0];
        double mouseY = mouse[1];

        // The horizontal check includes the scroll indicator column, but the vertical check
        // excludes the top and bottom padding, so the padding never counts as a row.
        if (mouseX < metrics.left() || mouseX > metrics.right()) {
            hoveredIndex = -1;
            return;
        }
        if (mouseY < metrics.contentTop() || mouseY >= metrics.contentTop() + metrics.contentHeight()) {
            hoveredIndex = -1;
            return;
        }

        // The bottom edge is excluded above, so entryOffset stays below visibleEntries; the Math.min
        // keeps the index inside the list.
        int relativeY = (int) Math.floor(mouseY - metrics.contentTop());
        int entryOffset = relativeY / metrics.entryHeight();
        hoveredIndex = Math.min(scrollIndex + entryOffset, entries.size() - 1);
    }
    
    /**
     * Example: screen 320x240, textScale 1.0 and field_2000 of 9 give entryHeight 13 and left 134.
     * maxContentHeight is 140, which fits 10 rows, capped to 8; with 5 entries this drops to 5 and
     * contentHeight becomes 65.
     */
    private static OverlayMetrics computeMetrics(class_310 client, List<CommandEntry> entries) {
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        int overlayWidth = Math.round(BASE_OVERLAY_WIDTH * textScale);
        int left = screenWidth - overlayWidth - MARGIN_RIGHT;
        int top = MARGIN_TOP;
        int entryHeight = Math.round((client.field_1772.field_2000 + ENTRY_PADDING) * textScale);
        int maxContentHeight = Math.max(entryHeight, screenHeight - MARGIN_TOP - MARGIN_BOTTOM - ENTRY_PADDING * 2);
        // Ensure at least 1 entry is visible
        int computedVisible = Math.max(1, maxContentHeight / entryHeight);
        int visibleEntries = Math.min(MAX_VISIBLE_ENTRIES, computedVisible);
        visibleEntries = Math.min(visibleEntries, Math.max(1, entries.size()));
        int contentHeight = visibleEntries * entryHeight;
        // Side effect: scrollIndex is clamped here, so every caller that computes metrics also
        // keeps the scroll position in range.
        scrollIndex = class_3532.method_15340(scrollIndex, 0, Math.max(0, entries.size() - visibleEntries));
        return new OverlayMetrics(left, top, overlayWidth, entryHeight, visibleEntries, contentHeight);
    }

    private record CommandEntry(String command, boolean pinned) {
    }

    /**
     * Holds one computed layout; the derived edges add ENTRY_PADDING above and below the rows.
     */
    private record OverlayMetrics(int left, int top, int width, int entryHeight, int visibleEntries,
                                  int contentHeight) {
        int right() {
            return left + width;
        }

        int height() {
            return contentHeight + ENTRY_PADDING * 2;
        }

        int contentTop() {
            return top + ENTRY_PADDING;
        }

        int bottom() {
            return top + height();
        }
        
        /**
         * Covers the whole panel including its padding, unlike updateHoveredIndex, so a click in
         * the padding passes this check but matches no row.
         */
        boolean isMouseInside() {
            class_310 client = class_310.method_1551();
            double[] mouse = new double[2];
            if (!CommandOverlay.getMousePosition(client, mouse)) {
                return false;
            }
            double mouseX = mouse[0];
            double mouseY = mouse[1];
            return mouseX >= left && mouseX <= right() && mouseY >= top && mouseY <= bottom();
        }
    }

    /**
     * Sets the list back to its first row; the next computeMetrics call keeps it in range.
     */
    public static void resetScroll() {
        scrollIndex = 0;
    }

    /**
     * Returns true only when the wheel moved over the visible panel, so the caller can consume the
     * event; elsewhere, the event is left alone.
     */
    public static boolean handleScroll(double vertical) {
        if (vertical == 0.0D) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (!isActive(client) || !overlayVisible) {
            return false;
        }

        List<CommandEntry> entries = buildEntries();
        if (entries.isEmpty()) {
            return false;
        }

        OverlayMetrics metrics = computeMetrics(client, entries);
        if (!metrics.isMouseInside()) {
            return false;
        }

        // Positive values move toward the start of the list by one row per event, and negative
        // values move toward the end.
        if (vertical > 0.0D) {
            adjustScroll(-1, entries.size(), metrics.visibleEntries());
        } else if (vertical < 0.0D) {
            adjustScroll(1, entries.size(), metrics.visibleEntries());
        }

        return true;
    }

    /**
     * Reacts only to presses while chat is open and the mouse is over a row: left inserts or sends
     * the command, right removes it.
     */
    public static boolean handleMouseButton(int button, int action, int mods) {
        if (action != GLFW.GLFW_PRESS) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (!isActive(client) || !overlayVisible) {
            return false;
        }

        // Mouse buttons only work in chat screen context
        if (!chatOpen) {
            return false;
        }

        List<CommandEntry> entries = buildEntries();
        if (entries.isEmpty()) {
            return false;
        }

        OverlayMetrics metrics = computeMetrics(client, entries);
        if (!metrics.isMouseInside()) {
            return false;
        }

        // Recomputed here rather than reusing the render's value, so the click uses the current
        // mouse position and layout.
        updateHoveredIndex(metrics, entries);

        if (hoveredIndex < 0 || hoveredIndex >= entries.size()) {
            return false;
        }

        CommandEntry entry = entries.get(hoveredIndex);

        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            handleLeftClick(client, entry);
            return true;
        }

        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            handleRightClick(entry);
            return true;
        }

        // Any other button leaves the event unhandled.
        return false;
    }
}
