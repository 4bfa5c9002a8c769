/*
 * Draws a panel at the top right of the HUD that lists pinned commands and then history, and turns
 * key presses, scrolling and clicks into actions on that list. Each tick, tickClient records
 * whether chat is open, flips visibility and search mode, and copies the chat text into the search
 * query. render, handleScroll and handleMouseButton then read that shared static state. Every
 * caller rebuilds the entry list from the manager through buildEntries instead of caching it.
 * Every computeMetrics call also re-clamps scrollIndex to the current list, so scroll state stays
 * valid even when entries are removed or filtered away.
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
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

public final class CommandOverlay {
    private static final int MARGIN_RIGHT = 6;
    private static final int MARGIN_TOP = 12;
    private static final int MARGIN_BOTTOM = 80;
    private static final int ENTRY_PADDING = 4;
    private static final int BASE_OVERLAY_WIDTH = 180;
    private static final String PIN_ICON = "\uD83D\uDCCC";

    /**
     * Upper bound only: the rows actually shown are the smallest of this, what fits on screen, and
     * the list size.
     */
    private static final int MAX_VISIBLE_ENTRIES = 8;
    /**
     * Index in the entry list of the top visible row; adjustScroll and computeMetrics keep it
     * within 0..size-visible.
     */
    private static int scrollIndex = 0;
    /**
     * Index into the whole entry list, not a row number; -1 means nothing is hovered. It is
     * recomputed on every render and click.
     */
    private static int hoveredIndex = -1;
    /**
     * Written only by tickClient; hover, clicks, search and the insert keys all depend on it.
     */
    private static boolean chatOpen = false;
    private static boolean overlayVisible = true;
    private static float textScale = 1.0f;

    private static class_304 toggleOverlayKey;
    private static class_304 insertLastKey;
    private static class_304 insertSelectedKey;
    private static class_304 searchKey;
    private static boolean searchActive = false;
    private static String searchQuery = "";

    /**
     * Once a NoSuchMethodError occurs this stays false, and from then on every hover and
     * mouse-inside check reports no mouse.
     */
    private static boolean mousePositionSupported = true;

    private CommandOverlay() {
    }

    /**
     * Registers the HUD render and end-tick callbacks and four key bindings under one category,
     * defaulting to H, Up, Down and F. Until this runs the key fields are null, which is why
     * tickClient null-checks each one.
     */
    public static void init() {
        HudRenderCallback.EVENT.register(CommandOverlay::render);
        ClientTickEvents.END_CLIENT_TICK.register(CommandOverlay::tickClient);
        toggleOverlayKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.toggle_overlay",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_H,
                "category.command_history_plus"
        ));
        insertLastKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.insert_last",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UP,
                "category.command_history_plus"
        ));
        insertSelectedKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.insert_selected",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_DOWN,
                "category.command_history_plus"
        ));
        searchKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.command_history_plus.search",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F,
                "category.command_history_plus"
        ));
    }

    /**
     * All three must be non-null before anything is drawn or any input is handled.
     */
    private static boolean isActive(class_310 client) {
        return client != null && client.field_1724 != null && CommandHistoryPlus.getHistoryManager() != null;
    }

    /**
     * Acts only while the current screen is a class_408. In instant-send mode the command goes out
     * at once and the screen closes. Otherwise it replaces the message field's text.
     */
    private static void handleLeftClick(class_310 client, CommandEntry entry) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return;
        }

        if (client.field_1755 instanceof class_408 chatScreen) {
            if (manager.isInstantSend()) {
                class_746 player = client.field_1724;
                if (player != null && player.field_3944 != null) {
                    // Strip the leading slash before sending as a command
                    String command = entry.command.substring(1);
                    // Example: "/time set day" is sent as "time set day".
                    player.field_3944.method_45730(command);
                    chatScreen.method_25419();
                }
            } else {
                class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
                field.method_1852(entry.command);
                field.method_1872();
            }
        }
    }

    /**
     * The removal shows on the next frame, because buildEntries reads from the manager again on
     * every call.
     */
    private static void handleRightClick(CommandEntry entry) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager != null) {
            manager.removeCommand(entry.command);
        }
    }

    private static String getChatFieldText(class_310 client) {
        if (client.field_1755 instanceof class_408 chatScreen) {
            class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
            return field.method_1882();
        }
        return "";
    }

    /**
     * Divides raw cursor coordinates by the window scale factor so they share units with
     * OverlayMetrics. For example, a raw x of 600 at scale 2 becomes 300. On failure, out is left
     * untouched.
     */
    private static boolean getMousePosition(class_310 client, double[] out) {
        if (!mousePositionSupported) {
            return false;
        }

        try {
            double scale = client.method_22683().method_4495();
            double mouseX = client.field_1729.method_1603() / scale;
            double mouseY = client.field_1729.method_1604() / scale;
            out[0] = mouseX;
            out[1] = mouseY;
            return true;
        } catch (NoSuchMethodError e) {
            mousePositionSupported = false;
            return false;
        }
    }

    /**
     * Reuses an open class_408 if there is one. Otherwise it opens a new one with empty text and
     * gives up if that did not become the current screen.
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
     * Example: with 20 entries and 8 visible, maxScroll is 12, so a scroll index of 12 plus 1
     * stays at 12, and 0 minus 1 stays at 0.
     */
    private static void adjustScroll(int delta, int totalEntries, int visibleEntries) {
        int maxScroll = Math.max(0, totalEntries - visibleEntries);
        scrollIndex = class_3532.method_15340(scrollIndex + delta, 0, maxScroll);
    }

    private record CommandEntry(String command, boolean pinned) {
    }

    /**
     * Geometry in scaled screen units. contentHeight covers the rows only, and height() adds
     * ENTRY_PADDING above and below.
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
         * Uses the whole padded box with inclusive edges. This is wider than updateHoveredIndex,
         * which accepts only the content rows and excludes the bottom edge.
         */
        boolean isMouseInside() {
            class_310 client = class_310.method_1551();
            double[] mouse = new double[2];
            if (!getMousePosition(client, mouse)) {
                return false;
            }
            double mouseX = mouse[0];
            double mouseY = mouse[1];
            return mouseX >= left && mouseX <= right() && mouseY >= top && mouseY <= bottom();
        }
    }

    private static List<CommandEntry> buildEntries() {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return List.of();
        }

        List<CommandEntry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();

        for (String pinned : manager.getPinned()) {
            if (seen.add(pinned)) {
                entries.add(new CommandEntry(pinned, true));
            }
        }

        for (String command : manager.getHistory()) {
            if (seen.add(command)) {
                entries.add(new CommandEntry(command, manager.isPinned(command)));
            }
        }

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
     * Only zeroes the index; the next computeMetrics call clamps it to the list anyway.
     */
    public static void resetScroll() {
        scrollIndex = 0;
    }

    /**
     * Positive values move one entry toward the top, negative values one entry down. It returns
     * true only when the mouse is over a shown, non-empty overlay. It does not require chat to be
     * open.
     */
    public static boolean handleScroll(double vertical) {
        if (vertical == 0) {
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

        // Computing metrics first re-clamps scrollIndex against this list before adjustScroll
        // moves it.
        OverlayMetrics metrics = computeMetrics(client, entries);
        if (!metrics.isMouseInside()) {
            return false;
        }

        if (vertical > 0) {
            adjustScroll(-1, entries.size(), metrics.visibleEntries());
        } else if (vertical < 0) {
            adjustScroll(1, entries.size(), metrics.visibleEntries());
        }

        return true;
    }

    /**
     * Handles only presses, and only while chat is open and the overlay is shown. It returns true
     * when a left or right click lands on an entry; other buttons return false.
     */
    public static boolean handleMouseButton(int button, int action, int mods) {
        if (action != GLFW.GLFW_PRESS) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (!isActive(client) || !chatOpen || !overlayVisible) {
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

        // The hover is recomputed against the list just built, not taken from the last frame, so
        // the clicked index matches these entries.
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

        return false;
    }

    private static void tickClient(class_310 client) {
        // Set first, so every check later in this tick uses the current screen.
        chatOpen = client.field_1755 instanceof class_408;

        // The toggle works whether chat is open or not.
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

        // While search is active, the query mirrors the chat field on every tick, so typing in
        // chat filters the list live.
        if (searchKey != null && searchKey.method_1436()) {
            searchActive = !searchActive;
        }
        if (searchActive) {
            searchQuery = getChatFieldText(client);
        } else {
            searchQuery = "";
        }

        // Built after the query is updated, so the insert keys act on this tick's filtered list.
        List<CommandEntry> entries = buildEntries();
        if (entries.isEmpty()) {
            return;
        }

        if (insertLastKey != null && insertLastKey.method_1436()) {
            // Index 0 is the first pinned command if any exist, otherwise the first history entry,
            // or the first match while searching. Inserting replaces the chat text, which in
            // search mode becomes the query on the next tick.
            CommandEntry entry = entries.get(0);
            insertCommandIntoChat(client, entry.command);
        }
        if (insertSelectedKey != null && insertSelectedKey.method_1436()) {
            CommandEntry entry = getSelectedEntry(entries);
            if (entry != null) {
                insertCommandIntoChat(client, entry.command);
            }
        }
    }

    /**
     * Prefers the hovered entry, otherwise the top visible row. Example: with 5 entries and a
     * stale scrollIndex of 7, the clamp picks index 4.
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
     * Draws the background box, the optional search label, up to visibleEntries rows starting at
     * scrollIndex, and a scrollbar when the list is longer than the box.
     */
    private static void render(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (!isActive(client)) {
            return;
        }
        if (!overlayVisible) {
            return;
        }

        List<CommandEntry> entries = buildEntries();
        if (entries.isEmpty()) {
            return;
        }

        OverlayMetrics metrics = computeMetrics(client, entries);
        hoveredIndex = -1;

        context.method_25294(metrics.left(), metrics.top(), metrics.right(), metrics.bottom(), 0x88000000);

        class_327 textRenderer = client.field_1772;
        int visible = metrics.visibleEntries();

        if (searchActive && !searchQuery.isEmpty()) {
            String label = class_2561.method_43469("command_history_plus.search.label", searchQuery).getString();
            // The label sits one font height plus 2 above the background.
            context.method_25303(textRenderer, label, metrics.left(), metrics.top() - textRenderer.field_2000 - 2, 0xFFFFFFFF);
        }

        updateHoveredIndex(metrics, entries);

        for (int i = 0; i < visible; i++) {
            int entryIndex = scrollIndex + i;
            if (entryIndex >= entries.size()) {
                break;
            }

            int entryTop = metrics.contentTop() + i * metrics.entryHeight();
            int entryBottom = entryTop + metrics.entryHeight();
            // updateHoveredIndex already returns -1 when chat is closed, so rows highlight only
            // while chat is open.
            boolean hovered = chatOpen && hoveredIndex == entryIndex;

            if (hovered) {
                context.method_25294(metrics.left() + 2, entryTop - 1, metrics.right() - 2, entryBottom, 0x33FFFFFF);
            }

            CommandEntry entry = entries.get(entryIndex);
            int color = entry.pinned ? 0xFFFFD27F : 0xFFFFFFFF;
            String display = entry.pinned ? PIN_ICON + " " + entry.command : entry.command;
            // Clipped to the panel width minus padding on both sides, so long commands and the pin
            // prefix stay inside the box.
            String clipped = textRenderer.method_27523(display, metrics.width() - ENTRY_PADDING * 2);
            context.method_25303(textRenderer, clipped, metrics.left() + ENTRY_PADDING, entryTop + 1, color);
        }

        // Example with entryHeight 13: 20 entries and 8 visible give a contentHeight of 104 and a
        // total of 260. The ratio is 0.4, so the indicator is round(41.6) = 42 tall. At
        // scrollIndex 6 of maxScroll 12, the travel is 62 and the indicator sits 31 below
        // contentTop.
        int totalHeight = entries.size() * metrics.entryHeight();
        if (totalHeight > metrics.contentHeight()) {
            float ratio = metrics.contentHeight() / (float) totalHeight;
            // At least 8 tall, so very long lists still show a grabbable mark.
            int indicatorHeight = Math.max(8, Math.round(metrics.contentHeight() * ratio));
            int maxScroll = entries.size() - visible;
            int indicatorY;
            if (maxScroll <= 0) {
                indicatorY = metrics.contentTop();
            } else {
                float scrollProgress = scrollIndex / (float) maxScroll;
                int travel = metrics.contentHeight() - indicatorHeight;
                indicatorY = metrics.contentTop() + Math.round(travel * scrollProgress);
            }
            int indicatorX = metrics.right() - 4;
            context.method_25294(indicatorX, indicatorY, indicatorX + 2, indicatorY + indicatorHeight, 0x55FFFFFF);
        }
    }

    /**
     * Maps the mouse's y to a row. Example: with contentTop 16 and entryHeight 13, mouseY 45.5
     * gives relativeY 29 and offset 2. With scrollIndex 3, that makes hoveredIndex 5.
     */
    private static void updateHoveredIndex(OverlayMetrics metrics, List<CommandEntry> entries) {
        if (!chatOpen) {
            hoveredIndex = -1;
            return;
        }

        class_310 client = class_310.method_1551();
        double[] mouse = new double[2];
        if (!getMousePosition(client, mouse)) {
            hoveredIndex = -1;
            return;
        }
        double mouseX = mouse[0];
        double mouseY = mouse[1];

        if (mouseX < metrics.left() || mouseX > metrics.right()) {
            hoveredIndex = -1;
            return;
        }

        if (mouseY < metrics.contentTop() || mouseY >= metrics.contentTop() + metrics.contentHeight()) {
            hoveredIndex = -1;
            return;
        }

        int relativeY = (int) Math.floor(mouseY - metrics.contentTop());
        int entryOffset = relativeY / metrics.entryHeight();
        // The bottom edge is excluded above, so entryOffset stays below visibleEntries. The min keeps
        // the index inside the list.
        hoveredIndex = Math.min(scrollIndex + entryOffset, entries.size() - 1);
    }

    /**
     * Example at textScale 1 on a 480×270 screen: width 180, left 294, top 12. The content space
     * is 270-12-80-8 = 170, so with entryHeight 13 up to 13 rows fit, capped to 8, or to the list
     * size if that is smaller. Also clamps scrollIndex as a side effect.
     */
    private static OverlayMetrics computeMetrics(class_310 client, List<CommandEntry> entries) {
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        int overlayWidth = Math.round(BASE_OVERLAY_WIDTH * textScale);
        int left = screenWidth - overlayWidth - MARGIN_RIGHT;
        int top = MARGIN_TOP;

        int baseFontHeight = client.field_1772.field_2000;
        int entryHeight = Math.round((baseFontHeight + ENTRY_PADDING) * textScale);
        // The max with entryHeight keeps at least one row on screens too short for the margins.
        int maxContentHeight = Math.max(entryHeight, screenHeight - MARGIN_TOP - MARGIN_BOTTOM - ENTRY_PADDING * 2);
        int computedVisible = Math.max(1, maxContentHeight / entryHeight);
        int visibleEntries = Math.min(MAX_VISIBLE_ENTRIES, computedVisible);
        // Shrinks the box to short lists; Math.max(1, ...) keeps one row and avoids a zero height
        // even for an empty list.
        visibleEntries = Math.min(visibleEntries, Math.max(1, entries.size()));
        int contentHeight = visibleEntries * entryHeight;

        scrollIndex = class_3532.method_15340(scrollIndex, 0, Math.max(0, entries.size() - visibleEntries));

        return new OverlayMetrics(left, top, overlayWidth, entryHeight, visibleEntries, contentHeight);
    }
}
