/*
 * Holds per-profile command history and pinned lists in memory and writes them as JSON through
 * Gson. Storage is either one main file, or a settings-only main file plus one file per profile.
 * Callers pick the active profile with the setActive methods, and every command, pin and query
 * method then works on that profile. A profile is created on first use and, in separate-file mode,
 * filled from its own file at that moment. Changes only set a dirty flag and timestamp;
 * onClientTick saves once five seconds pass with no change, and onClientStopping saves directly.
 * Every public method other than the constructor and those two hooks is synchronized on the
 * instance.
 */
package com.melrilin.commandhelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of previously sent commands, pinned entries and persists them to disk.
 *
 * Supports per-world (singleplayer), per-server (multiplayer) and global profiles.
 * Profiles keep their own command history and pinned entries.
 */
public final class CommandHistoryManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandHistoryManager.class);
    private static final int DEFAULT_HISTORY_LIMIT = 0; // 0 or negative means "no limit"
    /**
     * Quiet period before a debounced save: the save happens on the first tick at least this many
     * milliseconds after the latest markDirty call.
     */
    private static final long SAVE_DEBOUNCE_MILLIS = 5000L;

    // Fixed profile id for global / default (not in a world or server)
    private static final String GLOBAL_PROFILE_ID = "global";

    /**
     * Main JSON file; in separate-file mode its parent directory also holds the singleplayer,
     * servers and profiles subdirectories.
     */
    private final Path dataFile;
    /**
     * Older data location, moved onto dataFile by migrateLegacyData when dataFile does not exist
     * yet; may be null.
     */
    private final Path legacyFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Profiles known this session keyed by id such as 'global', 'singleplayer:<world>' or
     * 'server:<id>'; insertion order becomes save order, and in separate-file mode only profiles
     * touched since the last load are held and written back.
     */
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    /**
     * After load clears the map, getActiveProfile recreates this profile lazily on its next use.
     */
    private String activeProfileId = GLOBAL_PROFILE_ID;

    private boolean instantSend = false;
    private int historyLimit = DEFAULT_HISTORY_LIMIT;
    /**
     * True means each profile lives in its own file. load overrides it from the file's flag or
     * from the presence of a profiles map, and otherwise keeps the current value.
     */
    private boolean separateProfileFiles = true;

    /**
     * Set by markDirty and cleared only after a debounced save.
     */
    private boolean dirty = false;
    private long lastChangeTimeMillis = 0L;

    /**
     * Migration runs before load so that a legacy file moved onto dataFile is read by the first
     * load; if neither file exists, load writes a default one.
     */
    public CommandHistoryManager(Path dataFile, Path legacyFile) {
        this.dataFile = dataFile;
        this.legacyFile = legacyFile;
        migrateLegacyData();
        load();
    }

    // Active profile selection

    public synchronized void setActiveSingleplayerProfile(String worldFolderName) {
        // A world named 'My World' becomes 'singleplayer:my world'; a null name becomes
        // 'singleplayer:', which resolves to singleplayer/default.json.
        String id = buildProfileId("singleplayer", worldFolderName);
        setActiveProfile(id);
    }

    public synchronized void setActiveServerProfile(String serverId) {
        String id = buildProfileId("server", serverId);
        setActiveProfile(id);
    }

    public synchronized void setActiveGlobalProfile() {
        setActiveProfile(GLOBAL_PROFILE_ID);
    }

    /**
     * Blank ids fall back to global. The profile is created right away, so in separate-file mode
     * its file is read at switch time rather than on the first command.
     */
    private void setActiveProfile(String id) {
        if (id == null || id.isBlank()) {
            id = GLOBAL_PROFILE_ID;
        }
        activeProfileId = id;
        getOrCreateProfile(activeProfileId);
        LOGGER.debug("Switched Command History Plus profile to {}", activeProfileId);
    }

    /**
     * Only the key is lowercased, so keys that differ only in case share one profile; a null key
     * yields an empty key.
     */
    private static String buildProfileId(String kind, String key) {
        String normalizedKey = key == null ? "" : key.toLowerCase(Locale.ROOT);
        return kind + ":" + normalizedKey;
    }

    // Profile access

    private Profile getOrCreateProfile(String id) {
        // A miss inserts an empty profile before loading it, so a missing or unreadable profile
        // file still leaves a usable empty profile in the map.
        Profile existing = profiles.get(id);
        if (existing != null) {
            return existing;
        }
        Profile profile = new Profile();
        profiles.put(id, profile);
        if (separateProfileFiles) {
            loadProfileFromFile(id, profile);
        }
        return profile;
    }

    private Profile getActiveProfile() {
        return getOrCreateProfile(activeProfileId);
    }

    // Public API – commands

    public synchronized void addCommand(String command) {
        // Only non-blank, slash-prefixed commands are recorded, the same rule load applies to
        // stored entries.
        if (command == null || command.isBlank() || !command.startsWith("/")) {
            return;
        }

        Profile profile = getActiveProfile();

        // Don't add duplicate if it's already the most recent command
        if (!profile.history.isEmpty() && command.equals(profile.history.get(0))) {
            // Re-sending the newest entry leaves both the list and the dirty flag unchanged.
            return;
        }

        // remove existing occurrence and move to front
        profile.history.remove(command);
        // Move-to-front keeps each command once: with ['/a', '/b', '/c'], adding '/b' gives ['/b',
        // '/a', '/c'], and trimming then drops from the oldest end.
        profile.history.add(0, command);
        trimHistory(profile);
        markDirty();
    }

    /**
     * Removes the exact string from both history and pinned, and marks dirty only when one of them
     * held it.
     */
    public synchronized void removeCommand(String command) {
        if (command == null) {
            return;
        }

        Profile profile = getActiveProfile();

        boolean removed = profile.history.remove(command);
        boolean unpinned = profile.pinned.remove(command);
        if (removed || unpinned) {
            markDirty();
        }
    }

    public synchronized void clearHistory() {
        Profile profile = getActiveProfile();
        profile.history.clear();
        markDirty();
    }

    // Public API – pinning

    public synchronized void pinCommand(String command) {
        // Unlike addCommand there is no slash check here; the /chp pin handler adds the slash
        // before calling.
        if (command == null || command.isBlank()) {
            return;
        }
        Profile profile = getActiveProfile();
        // LinkedHashSet.add returns false for a duplicate, so pinning twice keeps the original
        // position and does not mark dirty.
        if (profile.pinned.add(command)) {
            markDirty();
        }
    }

    public synchronized void unpinCommand(String command) {
        if (command == null || command.isBlank()) {
            return;
        }
        Profile profile = getActiveProfile();
        if (profile.pinned.remove(command)) {
            markDirty();
        }
    }

    /**
     * Returns the new state, true when the command is now pinned; a newly pinned entry goes to the
     * end of the pinned order.
     */
    public synchronized boolean togglePinned(String command) {
        Profile profile = getActiveProfile();
        if (profile.pinned.contains(command)) {
            profile.pinned.remove(command);
            markDirty();
            return false;
        }
        profile.pinned.add(command);
        markDirty();
        return true;
    }

    public synchronized boolean isPinned(String command) {
        return getActiveProfile().pinned.contains(command);
    }

    // Queries

    public synchronized List<String> getHistory() {
        // Returns a read-only copy, most recent first, so callers can iterate it after the lock is
        // released while the profile keeps changing.
        return Collections.unmodifiableList(new ArrayList<>(getActiveProfile().history));
    }

    public synchronized Set<String> getPinned() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(getActiveProfile().pinned));
    }

    public synchronized boolean isInstantSend() {
        return instantSend;
    }

    public synchronized void setInstantSend(boolean instantSend) {
        // Setting the current value does nothing, so it does not start a save.
        if (this.instantSend == instantSend) {
            return;
        }
        this.instantSend = instantSend;
        markDirty();
    }

    public synchronized int getHistoryLimit() {
        return historyLimit;
    }

    public synchronized void setHistoryLimit(int historyLimit) {
        // Negative values are ignored and 0 turns the limit off; a positive limit is applied at
        // once to every profile currently loaded.
        if (historyLimit < 0) {
            return;
        }
        this.historyLimit = historyLimit;
        for (Profile profile : profiles.values()) {
            trimHistory(profile);
        }
        markDirty();
    }

    /**
     * Drops the oldest entries from the end until the size fits: limit 2 on ['/c', '/b', '/a']
     * leaves ['/c', '/b']. Profiles not yet loaded are trimmed when loadProfileFromFile reads
     * them.
     */
    private void trimHistory(Profile profile) {
        if (historyLimit <= 0) {
            return;
        }
        while (profile.history.size() > historyLimit) {
            profile.history.remove(profile.history.size() - 1);
        }
    }

    /**
     * Rereads from disk; the profile map is cleared, and in separate-file mode each profile is
     * reread from its own file the next time it is accessed.
     */
    public synchronized void reload() {
        load();
    }

    /**
     * Meant to run every client tick; it is cheap when nothing changed, because maybeSaveDebounced
     * returns at once on a clean state.
     */
    public void onClientTick() {
        maybeSaveDebounced();
    }

    /**
     * Saves whatever is in memory, regardless of the dirty flag or the debounce delay.
     */
    public void onClientStopping() {
        save();
    }

    /**
     * Each change restarts the timer, so a burst of changes leads to one save.
     */
    private synchronized void markDirty() {
        dirty = true;
        lastChangeTimeMillis = System.currentTimeMillis();
    }

    private synchronized void maybeSaveDebounced() {
        if (!dirty) {
            return;
        }

        long now = System.currentTimeMillis();
        // With changes at t=0 and t=3000 ms, the save happens on the first tick at or after t=8000
        // ms.
        if ((now - lastChangeTimeMillis) >= SAVE_DEBOUNCE_MILLIS) {
            save();
            dirty = false;
        }
    }

    // Persistence

    private static final class Profile {
        /**
         * Most recent first; index 0 is the newest command.
         */
        final List<String> history = new ArrayList<>();
        /**
         * Keeps pins unique and in the order they were pinned.
         */
        final LinkedHashSet<String> pinned = new LinkedHashSet<>();
    }

    /**
     * Shape of one profile file and of each entry in the unified profiles map; Gson maps the field
     * names to JSON keys.
     */
    private static final class PersistedProfile {
        List<String> commands = new ArrayList<>();
        List<String> pinned = new ArrayList<>();
    }

    private static final class PersistedData {
        // Global profile data (backwards compatible)
        List<String> commands = new ArrayList<>();
        List<String> pinned = new ArrayList<>();
        /**
         * Boxed so that a missing key reads as null, which load can tell apart from an explicit
         * false or 0.
         */
        Boolean instantSend;
        Integer historyLimit;
        // Per-world / per-server profiles (only filled in unified file mode)
        Map<String, PersistedProfile> profiles;
        // Whether each profile is stored in its own file (default true)
        Boolean separateProfileFiles;
    }

    // Per-profile file helpers

    private Path resolveProfileFile(String profileId) {
        // Maps an id to a path beside dataFile: 'server:mc.host:25565' becomes
        // servers/mc.host_25565.json and 'global' becomes profiles/global.json. Returns null when
        // dataFile has no parent, and then the profile is neither read nor written separately.
        Path parent = dataFile.getParent();
        if (parent == null) {
            return null;
        }
        String fileName;
        Path directory;
        if (profileId.startsWith("singleplayer:")) {
            String world = profileId.substring("singleplayer:".length());
            fileName = safeFileNameComponent(world);
            directory = parent.resolve("singleplayer");
        } else if (profileId.startsWith("server:")) {
            String server = profileId.substring("server:".length());
            fileName = safeFileNameComponent(server);
            directory = parent.resolve("servers");
        } else {
            fileName = safeFileNameComponent(profileId);
            directory = parent.resolve("profiles");
        }
        return directory.resolve(fileName + ".json");
    }

    /**
     * Null or empty becomes 'default'; otherwise only '/', '\' and ':' are replaced, each with
     * '_'.
     */
    private static String safeFileNameComponent(String value) {
        if (value == null || value.isEmpty()) {
            return "default";
        }
        // Replace path separators and the drive/port separator
        return value.replace('/', '_').replace('\\', '_').replace(':', '_');
    }

    /**
     * Fills an empty profile just created by getOrCreateProfile, and a missing file leaves it
     * empty. If reading or parsing fails, the file is copied to .bak, the profile stays empty, and
     * the next save writes over the file.
     */
    private void loadProfileFromFile(String profileId, Profile profile) {
        Path file = resolveProfileFile(profileId);
        if (file == null || Files.notExists(file)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            PersistedProfile persisted = gson.fromJson(reader, PersistedProfile.class);
            if (persisted == null) {
                return;
            }
            profile.history.clear();
            profile.pinned.clear();
            if (persisted.commands != null) {
                persisted.commands.stream()
                        .filter(Objects::nonNull)
                        .filter(s -> !s.isBlank())
                        .filter(s -> s.startsWith("/"))
                        .forEach(profile.history::add);
            }
            if (persisted.pinned != null) {
                persisted.pinned.stream()
                        .filter(Objects::nonNull)
                        .filter(s -> !s.isBlank())
                        .filter(s -> s.startsWith("/"))
                        .forEach(profile.pinned::add);
            }
            // Uses the limit in force at this moment; load reapplies its own limit afterwards to
            // the profiles it touched.
            trimHistory(profile);
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load Command History Plus profile {}", profileId, e);
            keepUnreadableFile(file);
        }
    }

    /**
     * Not synchronized itself; it runs from the constructor and from the synchronized reload.
     */
    private void load() {
        if (Files.notExists(dataFile)) {
            try {
                Path parent = dataFile.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // With no main file, defaults are written at once so a file exists for the next
                // start, and nothing else is loaded.
                save(); // create a default file (separate-file mode by default)
            } catch (IOException e) {
                LOGGER.error("Failed to prepare config directory for Command History Plus", e);
            }
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            PersistedData data = gson.fromJson(reader, PersistedData.class);
            // Drops every cached profile before reading; in separate-file mode they come back
            // lazily from their own files.
            profiles.clear();
            if (data != null) {
                // An explicit flag wins; otherwise a non-empty profiles map implies unified mode,
                // and with neither the current mode is kept.
                if (data.separateProfileFiles != null) {
                    separateProfileFiles = data.separateProfileFiles;
                } else if (data.profiles != null && !data.profiles.isEmpty()) {
                    // Presence of unified profiles implies unified mode
                    separateProfileFiles = false;
                }

                // Top-level commands or pinned lists come from an older single-profile file or a
                // unified file without profiles; in separate-file mode they are imported only when
                // non-empty.
                boolean hasGlobalLists = (data.commands != null && !data.commands.isEmpty())
                        || (data.pinned != null && !data.pinned.isEmpty());
                if (!separateProfileFiles || hasGlobalLists) {
                    // Unified mode with a profiles map rebuilds every profile from it. Null
                    // entries and anything without a leading slash are skipped, and the top-level
                    // lists are not read.
                    if (!separateProfileFiles && data.profiles != null && !data.profiles.isEmpty()) {
                        for (Map.Entry<String, PersistedProfile> entry : data.profiles.entrySet()) {
                            String id = entry.getKey();
                            PersistedProfile persistedProfile = entry.getValue();
                            if (persistedProfile == null) {
                                continue;
                            }
                            Profile profile = new Profile();
                            if (persistedProfile.commands != null) {
                                persistedProfile.commands.stream()
                                        .filter(Objects::nonNull)
                                        .filter(s -> !s.isBlank())
                                        .filter(s -> s.startsWith("/"))
                                        .forEach(profile.history::add);
                            }
                            if (persistedProfile.pinned != null) {
                                persistedProfile.pinned.stream()
                                        .filter(Objects::nonNull)
                                        .filter(s -> !s.isBlank())
                                        .filter(s -> s.startsWith("/"))
                                        .forEach(profile.pinned::add);
                            }
                            profiles.put(id, profile);
                        }
                    } else {
                        // Top-level lists (an old data file's, or a unified file's without profiles) are
                        // migrated into the global profile in either mode
                        Profile global = getOrCreateProfile(GLOBAL_PROFILE_ID);
                        // In separate-file mode getOrCreateProfile has just read
                        // profiles/global.json, and clearing lets the top-level lists replace it.
                        // The next save writes the main file with empty top-level lists, so this
                        // import happens once.
                        global.history.clear();
                        global.pinned.clear();
                        if (data.commands != null) {
                            data.commands.stream()
                                    .filter(Objects::nonNull)
                                    .filter(s -> !s.isBlank())
                                    .filter(s -> s.startsWith("/"))
                                    .forEach(global.history::add);
                        }
                        if (data.pinned != null) {
                            data.pinned.stream()
                                    .filter(Objects::nonNull)
                                    .filter(s -> !s.isBlank())
                                    .filter(s -> s.startsWith("/"))
                                    .forEach(global.pinned::add);
                        }
                    }
                }

                // Missing settings fall back to defaults rather than keeping the values held
                // before a reload.
                if (data.instantSend != null) {
                    instantSend = data.instantSend;
                } else {
                    instantSend = false;
                }

                // A negative stored limit is treated like a missing one.
                if (data.historyLimit != null && data.historyLimit >= 0) {
                    historyLimit = data.historyLimit;
                } else {
                    historyLimit = DEFAULT_HISTORY_LIMIT;
                }
            } else {
                profiles.clear();
                instantSend = false;
                historyLimit = DEFAULT_HISTORY_LIMIT;
            }

            // Ensure we always have a global profile for default behavior
            getOrCreateProfile(GLOBAL_PROFILE_ID);

            // Apply trimming according to the limit for all profiles
            for (Profile profile : profiles.values()) {
                // Reapplies the limit just read, since profiles created earlier in this method
                // were trimmed with the previous one.
                trimHistory(profile);
            }
        } catch (IOException | JsonParseException e) {
            // Leaves one empty global profile with default settings; the mode flag keeps its
            // previous value.
            LOGGER.error("Failed to load Command History Plus data, resetting to defaults.", e);
            keepUnreadableFile(dataFile);
            profiles.clear();
            instantSend = false;
            historyLimit = DEFAULT_HISTORY_LIMIT;
            getOrCreateProfile(GLOBAL_PROFILE_ID);
        }
    }

    /**
     * Each write is attempted on its own, so a failure on one file is logged and the remaining
     * profile files are still written.
     */
    public synchronized void save() {
        try {
            Path parent = dataFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to create config directory for Command History Plus", e);
            return;
        }

        PersistedData data = new PersistedData();
        data.instantSend = instantSend;
        data.historyLimit = historyLimit;
        data.separateProfileFiles = separateProfileFiles;

        // Unified mode writes every profile currently in memory as the profiles map and leaves the
        // top-level lists empty.
        if (!separateProfileFiles) {
            // Unified mode: write everything into the main file
            data.profiles = new LinkedHashMap<>();
            for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
                String id = entry.getKey();
                Profile profile = entry.getValue();

                PersistedProfile persistedProfile = new PersistedProfile();
                persistedProfile.commands = new ArrayList<>(profile.history);
                persistedProfile.pinned = new ArrayList<>(profile.pinned);
                data.profiles.put(id, persistedProfile);
            }

            try (BufferedWriter writer = Files.newBufferedWriter(dataFile, StandardCharsets.UTF_8)) {
                gson.toJson(data, writer);
            } catch (IOException e) {
                LOGGER.error("Failed to save Command History Plus data file", e);
            }
            return;
        }

        // Separate-file mode: main file only stores settings; histories are stored per profile
        data.profiles = new LinkedHashMap<>(); // always empty in this mode

        // First, write the main config file (settings only)
        try (BufferedWriter writer = Files.newBufferedWriter(dataFile, StandardCharsets.UTF_8)) {
            // Here the main file carries only the settings and the mode flag, with empty top-level
            // lists and an empty profiles map.
            gson.toJson(data, writer);
        } catch (IOException e) {
            LOGGER.error("Failed to save Command History Plus config file", e);
        }

        // Then, write each profile to its own file
        for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
            // Only profiles in memory are written; files of profiles not touched since the last
            // load keep their contents.
            String id = entry.getKey();
            Profile profile = entry.getValue();

            PersistedProfile persistedProfile = new PersistedProfile();
            persistedProfile.commands = new ArrayList<>(profile.history);
            persistedProfile.pinned = new ArrayList<>(profile.pinned);

            Path file = resolveProfileFile(id);
            if (file == null) {
                continue;
            }
            try {
                Path parent = file.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    gson.toJson(persistedProfile, writer);
                }
            } catch (IOException e) {
                LOGGER.error("Failed to save Command History Plus profile {}", id, e);
            }
        }
    }

    /** Copies a file that failed to load to NAME.bak beside it, as the next save writes over it. */
    private static void keepUnreadableFile(Path file) {
        // REPLACE_EXISTING means only the latest unreadable copy of each file is kept.
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("Failed to keep a copy of unreadable Command History Plus file {}", file, e);
        }
    }

    private void migrateLegacyData() {
        if (legacyFile == null) {
            return;
        }
        // Moves only when dataFile is absent, so existing data there is not replaced by the legacy
        // file.
        if (Files.exists(legacyFile) && Files.notExists(dataFile)) {
            try {
                Path parent = dataFile.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.move(legacyFile, dataFile, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Migrated legacy Command History Plus data to {}", dataFile);
            } catch (IOException e) {
                LOGGER.error("Failed to migrate legacy Command History Plus data", e);
            }
        }
    }
}
