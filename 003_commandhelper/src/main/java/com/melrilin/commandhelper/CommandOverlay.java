/*
 * Draws a panel of pinned and recent commands at the right edge of the screen and lets the player
 * use those entries while chat is open. The entry list is rebuilt from the history manager on
 * every frame, tick, scroll and click: pinned commands come first, then history, with duplicates
 * removed and an optional case-insensitive search filter. The HUD callback, the end-of-tick
 * handler and the public mouse hooks share static state: scrollIndex, hoveredIndex, chatOpen and
 * the search flags. computeMetrics clamps scrollIndex whenever it runs, and the hover index is
 * recomputed from the cursor before it is drawn or clicked. Until init has run, the key fields are
 * null, so the tick handler skips every key.
 */
package com.melrilin.commandhelper;

import com.melrilin.commandhelper.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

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
import net.minecraft.class_9779;
import org.lwjgl.glfw.GLFW;

/**
 * Renders an overlay that displays the recorded command history on
 * the right side of the screen and allows interacting with entries while the
 * chat is open.
 */
public final class CommandOverlay {
    private static final int MARGIN_RIGHT = 6;
    private static final int MARGIN_TOP = 12;
    private static final int MARGIN_BOTTOM = 80;
    private static final int ENTRY_PADDING = 4;
    private static final int BASE_OVERLAY_WIDTH = 180;
    /**
     * Put in front of a pinned entry's text, followed by a space.
     */
    private static final String PIN_ICON = "\uD83D\uDCCC";
    /**
     * Caps the number of rows even when the screen is tall enough for more.
     */
    private static final int MAX_VISIBLE_ENTRIES = 8;

    /**
     * Index in the built entry list of the first row drawn. adjustScroll and computeMetrics keep
     * it between 0 and entries minus visible rows.
     */
    private static int scrollIndex = 0;
    /**
     * Index into the whole entry list, not a row offset, or -1 when no entry is under the cursor.
     * It is rewritten on every frame and on every click.
     */
    private static int hoveredIndex = -1;
    /**
     * Set only in tickClient, so render and the mouse hooks see the chat state as of the last
     * tick.
     */
    private static boolean chatOpen = false;
    private static boolean overlayVisible = true;
    /**
     * Scales the panel width and the row height in computeMetrics. At 1.0 the panel is 180 wide
     * and a row is the font height plus 4.
     */
    private static float textScale = 1.0F;

    private static class_304 toggleOverlayKey;
    private static class_304 insertLastKey;
    private static class_304 insertSelectedKey;
    private static class_304 searchKey;

    private static boolean searchActive = false;
    private static String searchQuery = "";

    private CommandOverlay() {
    }

    /**
     * Both callbacks and all four key bindings are registered here, with default keys H, Up, Down
     * and F in one category, so this must run once before the overlay can react.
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
     * Needs a client, a player and a history manager. Render and the mouse hooks do nothing until
     * all three exist.
     */
    private static boolean isActive(class_310 client) {
        return client != null && client.field_1724 != null && CommandHistoryPlus.getHistoryManager() != null;
    }

    /**
     * Acts only while the chat screen is the current screen. With instant send on, the stored
     * command loses its first character before sending, so "/time set day" is sent as "time set
     * day", and chat then closes. Otherwise the command replaces the text in the chat input.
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
                    String command = entry.command.substring(1);
                    player.field_3944.method_45730(command);
                    chatScreen.method_25419();
                }
            } else {
                class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
                field.method_1852(entry.command);
                field.method_1872(false);
            }
        }
    }

    /**
     * Removal shows up on the next rebuild, because entries are never cached.
     */
    private static void handleRightClick(CommandEntry entry) {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager != null) {
            manager.removeCommand(entry.command);
        }
    }

    /**
     * Returns "" when chat is not open. An empty query turns filtering off in buildEntries.
     */
    private static String getChatFieldText(class_310 client) {
        if (client.field_1755 instanceof class_408 chatScreen) {
            class_342 field = ((ChatScreenAccessor) chatScreen).commandhelper$getMessageField();
            return field.method_1882();
        }
        return "";
    }

    /**
     * Opens an empty chat screen when none is showing. It then checks that the new screen really
     * is a chat screen before writing into its input field.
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
        field.method_1872(false);
    }

    /**
     * With 12 entries and 8 visible rows, maxScroll is 4, so a scroll of +1 from index 4 stays at
     * 4 and a scroll of -1 from 0 stays at 0.
     */
    private static void adjustScroll(int delta, int totalEntries, int visibleEntries) {
        int maxScroll = Math.max(0, totalEntries - visibleEntries);
        scrollIndex = class_3532.method_15340(scrollIndex + delta, 0, maxScroll);
    }

    /**
     * Returns an immutable empty list when there is no manager. The set keeps only the first
     * occurrence of each command, so a pinned command never appears again among the history
     * entries.
     */
    private static List<CommandEntry> buildEntries() {
        CommandHistoryManager manager = CommandHistoryPlus.getHistoryManager();
        if (manager == null) {
            return List.of();
        }

        List<CommandEntry> entries = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();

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

        // Filtering runs after the duplicates are removed, so order is kept. For example, the
        // needle "tp" matches "/TP @s" because both sides are lowercased with the root locale.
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
     * Runs at the end of every client tick. The toggle key works whether or not chat is open, but
     * search and the insert keys only work while chat is open.
     */
    private static void tickClient(class_310 client) {
        chatOpen = client.field_1755 instanceof class_408;

        if (toggleOverlayKey != null && toggleOverlayKey.method_1436()) {
            overlayVisible = !overlayVisible;
        }

        // Closing chat clears the search, so reopening chat starts with the full list.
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

        // Each queued press flips search. While search is on, the query follows whatever is typed
        // in the chat input on every tick.
        if (searchKey != null && searchKey.method_1436()) {
            searchActive = !searchActive;
        }

        if (searchActive) {
            searchQuery = getChatFieldText(client);
        } else {
            searchQuery = "";
        }

        List<CommandEntry> entries = buildEntries();
        // If there are no entries, insert presses are not consumed here. They stay queued until
        // entries appear or chat closes.
        if (entries.isEmpty()) {
            return;
        }

        if (insertLastKey != null && insertLastKey.method_1436()) {
            // The first entry is the first pinned command if any are pinned, otherwise the first
            // history command.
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
     * Uses the hovered entry if it is valid. Otherwise it falls back to the top visible row, which
     * is scrollIndex clamped into the list.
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
     * Draw order: background, then the search label above the panel, then the hover highlight and
     * text for each visible row, then the scrollbar.
     */
    private static void render(class_332 context, class_9779 tickCounter) {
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
        // Reset before updateHoveredIndex so that a stale index from an earlier frame cannot be
        // highlighted.
        hoveredIndex = -1;

        context.method_25294(metrics.left(), metrics.top(), metrics.right(), metrics.bottom(), 0x88000000);

        class_327 textRenderer = client.field_1772;
        int visible = metrics.visibleEntries();

        // The label sits one font height plus 2 above the panel top, outside the background.
        if (searchActive && !searchQuery.isEmpty()) {
            String label = class_2561.method_43469("command_history_plus.search.label", searchQuery).getString();
            context.method_51433(textRenderer, label, metrics.left(), metrics.top() - textRenderer.field_2000 - 2, 0xFFFFFFFF, false);
        }

        updateHoveredIndex(metrics, entries);

        for (int i = 0; i < visible; i++) {
            int entryIndex = scrollIndex + i;
            if (entryIndex >= entries.size()) {
                break;
            }

            int entryTop = metrics.contentTop() + i * metrics.entryHeight();
            int entryBottom = entryTop + metrics.entryHeight();

            // Highlighting needs chat open, because hoveredIndex is only set while chat is open.
            boolean hovered = chatOpen && hoveredIndex == entryIndex;
            if (hovered) {
                context.method_25294(metrics.left() + 2, entryTop - 1, metrics.right() - 2, entryBottom, 0x33FFFFFF);
            }

            CommandEntry entry = entries.get(entryIndex);
            int color = entry.pinned ? 0xFFFFD27F : 0xFFFFFFFF;
            String display = entry.pinned ? PIN_ICON + " " + entry.command : entry.command;
            // Text is clipped to the panel width minus the padding on both sides.
            String clipped = textRenderer.method_27523(display, metrics.width() - ENTRY_PADDING * 2);
            context.method_51433(textRenderer, clipped, metrics.left() + ENTRY_PADDING, entryTop + 1, color, false);
        }

        // Example with 20 entries, rows 13 high and 8 visible: contentHeight is 104 and the total
        // is 260, so the ratio is 0.4 and the thumb is round(41.6) = 42. maxScroll is 12, so at
        // scrollIndex 6 the thumb moves half of 62, which puts it at contentTop + 31.
        int totalHeight = entries.size() * metrics.entryHeight();
        if (totalHeight > metrics.contentHeight()) {
            float ratio = metrics.contentHeight() / (float) totalHeight;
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
     * Converts raw cursor pixels to GUI units by dividing by the window scale factor. For example,
     * a raw y of 200 at scale 2 becomes 100.
     */
    private static void updateHoveredIndex(OverlayMetrics metrics, List<CommandEntry> entries) {
        if (!chatOpen) {
            hoveredIndex = -1;
            return;
        }

        class_310 client = class_310.method_1551();
        double scale = client.method_22683().method_4495();
        double mouseX = client.field_1729.method_1603() / scale;
        double mouseY = client.field_1729.method_1604() / scale;

        if (mouseX < metrics.left() || mouseX > metrics.right()) {
            hoveredIndex = -1;
            return;
        }

        // Only the content area counts. The padding bands above and below the rows give -1.
        if (mouseY < metrics.contentTop() || mouseY >= metrics.contentTop() + metrics.contentHeight()) {
            hoveredIndex = -1;
            return;
        }

        // The bottom edge is excluded, so the offset stays below visibleEntries. The min keeps the
        // index inside the list.
        int relativeY = (int) Math.floor(mouseY - metrics.contentTop());
        int entryOffset = relativeY / metrics.entryHeight();
        hoveredIndex = Math.min(scrollIndex + entryOffset, entries.size() - 1);
    }

    /**
     * Example with a scaled screen height of 240 and rows 13 high: maxContentHeight is 240 - 12 -
     * 80 - 8 = 140, which fits 10 rows. That is capped to 8, and with only 5 entries it becomes 5,
     * so contentHeight is 65.
     */
    private static OverlayMetrics computeMetrics(class_310 client, List<CommandEntry> entries) {
        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        int overlayWidth = Math.round(BASE_OVERLAY_WIDTH * textScale);
        int left = screenWidth - overlayWidth - MARGIN_RIGHT;
        int top = MARGIN_TOP;
        int baseFontHeight = client.field_1772.field_2000;
        int entryHeight = Math.round((baseFontHeight + ENTRY_PADDING) * textScale);
        int maxContentHeight = Math.max(entryHeight, screenHeight - MARGIN_TOP - MARGIN_BOTTOM - ENTRY_PADDING * 2);
        int computedVisible = Math.max(1, maxContentHeight / entryHeight);
        int visibleEntries = Math.min(MAX_VISIBLE_ENTRIES, computedVisible);
        visibleEntries = Math.min(visibleEntries, Math.max(1, entries.size()));
        int contentHeight = visibleEntries * entryHeight;

        // Clamping here means that a list which shrank through removal or filtering never leaves
        // the first drawn row past the end.
        scrollIndex = class_3532.method_15340(scrollIndex, 0, Math.max(0, entries.size() - visibleEntries));

        return new OverlayMetrics(left, top, overlayWidth, entryHeight, visibleEntries, contentHeight);
    }

    /**
     * One row of the panel. pinned selects the colour and the icon prefix.
     */
    private record CommandEntry(String command, boolean pinned) {}

    /**
     * Positions are in scaled GUI units. The stored height covers only the rows, while height()
     * adds the top and bottom padding.
     */
    private record OverlayMetrics(int left, int top, int width, int entryHeight, int visibleEntries, int contentHeight) {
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
         * Uses the full panel including padding, with inclusive edges. A click in the padding
         * passes this check, but updateHoveredIndex then gives -1.
         */
        boolean isMouseInside() {
            class_310 client = class_310.method_1551();
            double scale = client.method_22683().method_4495();
            double mouseX = client.field_1729.method_1603() / scale;
            double mouseY = client.field_1729.method_1604() / scale;
            return mouseX >= left && mouseX <= right() && mouseY >= top && mouseY <= bottom();
        }
    }

    /**
     * Sets only the index. The next computeMetrics call clamps it again.
     */
    public static void resetScroll() {
        scrollIndex = 0;
    }

    /**
     * Returns true to claim the scroll only when the cursor is over the panel, and this does not
     * need chat to be open. Each event moves exactly one entry whatever its size, and a positive
     * value moves toward the start of the list.
     */
    public static boolean handleScroll(double vertical) {
        if (vertical == 0.0) {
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

        if (vertical > 0) {
            adjustScroll(-1, entries.size(), metrics.visibleEntries());
        } else if (vertical < 0) {
            adjustScroll(1, entries.size(), metrics.visibleEntries());
        }

        return true;
    }

    /**
     * Only presses count, and only while chat is open. Returning false leaves the event to the
     * game.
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

        // Recomputed here because the value set by render may come from an older cursor position
        // or an older entry list.
        updateHoveredIndex(metrics, entries);
        if (hoveredIndex < 0 || hoveredIndex >= entries.size()) {
            return false;
        }

        CommandEntry entry = entries.get(hoveredIndex);
        // Only the left and right buttons are claimed. Every other button returns false even over
        // an entry.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            handleLeftClick(client, entry);
            return true;
        } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            handleRightClick(entry);
            return true;
        }

        return false;
    }
}
