/*
 * Keeps a player's game options, keybindings and the files listed in XAERO_DATA_PATHS and
 * XAERO_CLIENT_CONFIG_PATHS in a per-user shared folder, so they carry over between game
 * directories. startup copies from that folder into a game directory. On a first run it instead
 * fills the folder from the game directory or from the best-scoring sibling profile directory.
 * backup copies the game directory's current state back into the folder. Both entry points record
 * the shared root for log and do their work inside runLocked, which lets one operation run at a
 * time. Writes and copies go to a temporary sibling that is then renamed over the target.
 */
package com.ixbenia.playerdata;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Only static members, and the private constructor blocks instances, so all state is the
 * process-wide lock object and the last shared root passed to startup or backup.
 */
public final class PlayerDataKeeperCore {
    /**
     * Guards runLocked inside this JVM. A FileLock is held by the whole JVM, so a second
     * overlapping lock attempt from another thread here would throw instead of waiting.
     */
    private static final Object PROCESS_MUTEX = new Object();
    /**
     * Set by startup and backup before locking, so log writes its file into the folder being
     * worked on. Until then log falls back to sharedRoot(). Volatile so a value set on one thread
     * is seen by log on any other.
     */
    private static volatile Path activeSharedRoot;
    private static final String PLAYER_OPTIONS_FILE = "player-options.txt";
    private static final String KEYBINDINGS_FILE = "keybindings.txt";
    private static final String LOG_FILE = "player-data-keeper.log";
    /**
     * Folder names under each map root in the game directory. migrateIxbeNiaServerAddress copies
     * files from the first into the second.
     */
    private static final String OLD_POKE_ISLES_SERVER = "Multiplayer_old-game-server.example";
    private static final String NEW_POKE_ISLES_SERVER = "Multiplayer_new-game-server.example";
    /**
     * Relative to the shared root. Once this file exists, the server-folder migration is skipped
     * on every later startup.
     */
    private static final String SERVER_MIGRATION_MARKER = "server-migrations/gportal-to-smpserver-net.done";

    /**
     * Each entry is resolved both against the game directory and against xaero-data in the shared
     * root, so the relative layout is the same on both sides.
     */
    private static final List<Path> XAERO_DATA_PATHS = List.of(
            Path.of("xaero", "minimap"),
            Path.of("xaero", "world-map"),
            Path.of("XaeroWaypoints"),
            Path.of("XaeroWorldMap"));

    /**
     * Mixes single files and directories, which is why these paths go through containsData,
     * backupPath and restoreAllFiles, which accept either kind.
     */
    private static final List<Path> XAERO_CLIENT_CONFIG_PATHS = List.of(
            Path.of("config", "xaero", "lib", "client.cfg"),
            Path.of("config", "xaero", "lib", "profiles"),
            Path.of("config", "xaero", "minimap", "client.cfg"),
            Path.of("config", "xaero", "minimap", "profiles"),
            Path.of("config", "xaero", "minimap", "default_radar_categories_client.json"),
            Path.of("config", "xaero", "world-map", "client.cfg"),
            Path.of("config", "xaero", "world-map", "profiles"));

    private PlayerDataKeeperCore() {
    }

    /**
     * Resolution order is the system property, then a per-OS default. For example, on Linux with
     * XDG_DATA_HOME unset and user.home=/home/p, the result is
     * /home/p/.local/share/ixbenia/player-data-keeper.
     */
    public static Path sharedRoot() {
        // A non-blank system property wins outright and is made absolute against the current
        // working directory.
        String override = System.getProperty("ixbenia.playerdata.root");
        if (override != null && !override.isBlank()) {
            return Path.of(override).toAbsolutePath().normalize();
        }

        // Matched by substring on the lower-cased name, so any OS name containing "win" takes the
        // first branch. Every OS that matches neither check gets the XDG layout.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home", ".");
        if (os.contains("win")) {
            // An unset or blank APPDATA falls back to AppData/Roaming under user.home.
            String appData = System.getenv("APPDATA");
            Path base = appData == null || appData.isBlank() ? Path.of(home, "AppData", "Roaming") : Path.of(appData);
            return base.resolve("IxbeNia").resolve("PlayerDataKeeper").toAbsolutePath().normalize();
        }
        if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", "IxbeNia", "PlayerDataKeeper")
                    .toAbsolutePath().normalize();
        }
        String xdgData = System.getenv("XDG_DATA_HOME");
        Path base = xdgData == null || xdgData.isBlank() ? Path.of(home, ".local", "share")
                : Path.of(xdgData);
        return base.resolve("ixbenia").resolve("player-data-keeper").toAbsolutePath().normalize();
    }

    /**
     * The decision on what to restore is made under the shared lock, in this order: option files,
     * each map data path, each client-config path, then the server-folder migration, then the
     * status file. Any exception stops the remaining steps and is only logged by runLocked.
     */
    public static void startup(Path gameDir, Path sharedRoot) {
        activeSharedRoot = sharedRoot;
        runLocked(sharedRoot, "startup restore", () -> {
            // Any one of the two option files or any regular file under xaero-data counts as
            // existing shared data.
            boolean hasSharedData = Files.isRegularFile(
                            sharedRoot.resolve(PLAYER_OPTIONS_FILE), LinkOption.NOFOLLOW_LINKS)
                    || Files.isRegularFile(sharedRoot.resolve(KEYBINDINGS_FILE), LinkOption.NOFOLLOW_LINKS)
                    || containsRegularFiles(sharedRoot.resolve("xaero-data"));
            boolean hasSharedXaeroConfig = containsRegularFiles(sharedRoot.resolve("xaero-client-config"));
            // A sibling profile is searched for only when the shared folder lacks either the data
            // or the client config. When both are present it stays null and no sibling is touched.
            Path bootstrapProfile = hasSharedData && hasSharedXaeroConfig
                    ? null : findBootstrapProfile(gameDir);

            // Both maps are mutable LinkedHashMaps, which the putAll calls below rely on.
            Map<String, String> savedOptions = readOptions(sharedRoot.resolve(PLAYER_OPTIONS_FILE));
            Map<String, String> legacyKeys = readKeybindings(sharedRoot.resolve(KEYBINDINGS_FILE));
            // Empty saved options means a first run: the shared copy is seeded from the sibling
            // profile if one was found, otherwise from this game directory.
            if (savedOptions.isEmpty()) {
                Path optionSource = bootstrapProfile == null ? gameDir : bootstrapProfile;
                savedOptions = readBestLocalOptions(optionSource);
                // Entries from the standalone keybindings file overwrite same-named keys read
                // locally.
                savedOptions.putAll(legacyKeys);
                if (!savedOptions.isEmpty()) {
                    writeOptions(sharedRoot.resolve(PLAYER_OPTIONS_FILE), savedOptions);
                    writeKeybindings(sharedRoot.resolve(KEYBINDINGS_FILE),
                            keybindingsFrom(savedOptions));
                    log("Created the first complete player-options backup (" +
                            savedOptions.size() + " settings)", null);
                    // When the seed came from this game directory with no legacy keys, that
                    // directory already holds these values, so nothing is written back to it.
                    if (bootstrapProfile != null || !legacyKeys.isEmpty()) {
                        restoreOptions(gameDir, savedOptions);
                    }
                }
            } else {
                // keybindings.txt is applied on top, so its key_ values win over the same keys in
                // player-options.txt.
                savedOptions.putAll(legacyKeys);
                restoreOptions(gameDir, savedOptions);
                log("Restored " + savedOptions.size() + " saved player settings", null);
            }

            for (Path relative : XAERO_DATA_PATHS) {
                Path local = safeResolve(gameDir, relative);
                Path shared = safeResolve(sharedRoot.resolve("xaero-data"), relative);
                // If the shared copy has files, it is restored into the game directory, and only
                // files that are missing there or whose backup timestamp is not older are copied.
                // Local files absent from the backup are left alone.
                if (containsRegularFiles(shared)) {
                    int restored = restoreNewerFiles(shared, local);
                    if (restored > 0) {
                        log("Restored " + restored + " Xaero files into " + relative, null);
                    }
                    continue;
                }

                Path bootstrapData = bootstrapProfile == null
                        ? null : safeResolve(bootstrapProfile, relative);
                // The sibling profile is preferred as the seed only if it holds files under this
                // path. Otherwise the game directory's own files seed the backup.
                Path seedSource = containsRegularFiles(bootstrapData) ? bootstrapData : local;
                if (!containsRegularFiles(seedSource)) {
                    continue;
                }

                int seeded = mirrorDirectory(seedSource, shared);
                log("Created the first shared Xaero backup for " + relative +
                        " (" + seeded + " files)", null);
                // Only a seed taken from the sibling profile is copied into the game directory as
                // well. A locally seeded backup already matches the game directory.
                if (bootstrapProfile != null && seedSource.equals(bootstrapData)) {
                    int restored = restoreNewerFiles(shared, local);
                    if (restored > 0) {
                        log("Migrated " + restored + " Xaero files from " +
                                bootstrapProfile.getFileName(), null);
                    }
                }
            }

            for (Path relative : XAERO_CLIENT_CONFIG_PATHS) {
                Path local = safeResolve(gameDir, relative);
                Path shared = safeResolve(sharedRoot.resolve("xaero-client-config"), relative);
                // Unlike the data loop, client settings are restored with restoreAllFiles, which
                // overwrites local files whatever their timestamps.
                if (containsData(shared)) {
                    int restored = restoreAllFiles(shared, local);
                    if (restored > 0) {
                        log("Restored " + restored + " Xaero client-setting files into " +
                                relative, null);
                    }
                    continue;
                }

                Path bootstrapData = bootstrapProfile == null
                        ? null : safeResolve(bootstrapProfile, relative);
                // containsData also accepts a single regular file, since some entries here are
                // individual config files.
                Path seedSource = containsData(bootstrapData) ? bootstrapData : local;
                if (!containsData(seedSource)) {
                    continue;
                }

                int seeded = backupPath(seedSource, shared);
                log("Created the first Xaero client-settings backup for " + relative +
                        " (" + seeded + " files)", null);
                if (bootstrapProfile != null && seedSource.equals(bootstrapData)) {
                    int restored = restoreAllFiles(shared, local);
                    if (restored > 0) {
                        log("Migrated " + restored + " Xaero client-setting files from " +
                                bootstrapProfile.getFileName(), null);
                    }
                }
            }

            // Runs after the data restore, so it works on the map folders as they were just
            // restored into the game directory.
            migrateIxbeNiaServerAddress(gameDir, sharedRoot);
            writeStatus(sharedRoot, "Last startup restore: " + Instant.now());
        });
    }

    /**
     * Copies the game directory into the shared root under the same lock as startup. Exceptions
     * are logged, not thrown.
     */
    public static void backup(Path gameDir, Path sharedRoot) {
        activeSharedRoot = sharedRoot;
        runLocked(sharedRoot, "backup", () -> {
            // An empty result, such as no option files at all, leaves the shared option files
            // untouched instead of blanking them.
            Map<String, String> localOptions = readBestLocalOptions(gameDir);
            if (!localOptions.isEmpty()) {
                writeOptions(sharedRoot.resolve(PLAYER_OPTIONS_FILE), localOptions);
                writeKeybindings(sharedRoot.resolve(KEYBINDINGS_FILE),
                        keybindingsFrom(localOptions));
            }

            int copied = 0;
            for (Path relative : XAERO_DATA_PATHS) {
                Path local = safeResolve(gameDir, relative);
                // Data paths are mirrored, so shared files with no local counterpart are deleted.
                // A missing local directory skips the path and keeps its shared copy.
                if (Files.isDirectory(local, LinkOption.NOFOLLOW_LINKS)) {
                    copied += mirrorDirectory(local, safeResolve(
                            sharedRoot.resolve("xaero-data"), relative));
                }
            }
            int configCopied = 0;
            for (Path relative : XAERO_CLIENT_CONFIG_PATHS) {
                Path local = safeResolve(gameDir, relative);
                // Paths with no local data keep whatever the shared copy already had.
                if (containsData(local)) {
                    configCopied += backupPath(local, safeResolve(
                            sharedRoot.resolve("xaero-client-config"), relative));
                }
            }

            // The counts are files actually copied. Files unchanged by size and timestamp, and
            // files skipped because they were still changing, are not counted.
            writeStatus(sharedRoot, "Last successful backup: " + Instant.now() +
                    System.lineSeparator() + "Player settings: " + localOptions.size() +
                    System.lineSeparator() + "Xaero data files updated: " + copied +
                    System.lineSeparator() + "Xaero client-setting files updated: " +
                    configCopied);
        });
    }

    /**
     * Pushes saved options into up to three local files. options.txt gets everything, the
     * defaultoptions options file gets only non-key_ settings, and the defaultoptions keybindings
     * file gets only key_ entries.
     */
    private static void restoreOptions(Path gameDir, Map<String, String> savedOptions)
            throws IOException {
        Path options = gameDir.resolve("options.txt");
        Path defaultOptions = gameDir.resolve(Path.of("config", "defaultoptions", "options.txt"));
        Path defaultOptionsKeys = gameDir.resolve(
                Path.of("config", "defaultoptions", "keybindings.txt"));

        boolean mainOptionsMerged = false;
        // An existing options.txt is merged line by line, so lines whose keys are not in the saved
        // map keep their place and text.
        if (Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS)) {
            mergeOptions(options, savedOptions);
            mainOptionsMerged = true;
        }
        if (Files.isRegularFile(defaultOptions, LinkOption.NOFOLLOW_LINKS)) {
            // The two defaultoptions files are updated only when they already exist. Neither is
            // ever created here.
            mergeOptions(defaultOptions, settingsWithoutKeybindings(savedOptions));
        }
        if (Files.isRegularFile(defaultOptionsKeys, LinkOption.NOFOLLOW_LINKS)) {
            mergeOptions(defaultOptionsKeys, keybindingsFrom(savedOptions));
        }
        // Without an options.txt, a new one is written from the saved map alone.
        if (!mainOptionsMerged) {
            writeOptions(options, savedOptions);
        }
    }

    /**
     * options.txt alone wins whenever it yields any entry. Only when it is missing or has no
     * key:value lines are the two defaultoptions files combined, with keybindings.txt overriding
     * same keys.
     */
    private static Map<String, String> readBestLocalOptions(Path gameDir) throws IOException {
        Map<String, String> options = readOptions(gameDir.resolve("options.txt"));
        if (!options.isEmpty()) {
            return options;
        }
        options.putAll(readOptions(gameDir.resolve(Path.of(
                "config", "defaultoptions", "options.txt"))));
        options.putAll(readKeybindings(gameDir.resolve(Path.of(
                "config", "defaultoptions", "keybindings.txt"))));
        return options;
    }

    /**
     * Same fallback as readBestLocalOptions, but limited to key_ lines and without combining the
     * two sources.
     */
    private static Map<String, String> readBestLocalKeybindings(Path gameDir) throws IOException {
        Map<String, String> keys = readKeybindings(gameDir.resolve("options.txt"));
        if (!keys.isEmpty()) {
            return keys;
        }
        return readKeybindings(gameDir.resolve(Path.of(
                "config", "defaultoptions", "keybindings.txt")));
    }

    /**
     * A missing file or a non-regular path gives an empty map rather than an error. Insertion
     * order follows the file, so rewriting keeps the original order.
     */
    static Map<String, String> readOptions(Path file) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return result;

        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int separator = line.indexOf(':');
            // Splits at the first colon, so "a:b:c" yields key "a" and value "b:c". Lines with no
            // colon, or one at position 0 such as ":x", are skipped.
            if (separator > 0) {
                String key = line.substring(0, separator);
                // The version line is dropped, so it is never saved or merged into another file.
                if (!key.equals("version")) {
                    result.put(key, line.substring(separator + 1));
                }
            }
        }
        return result;
    }

    /**
     * Selects entries by the key_ prefix only, keeping their order. For example {key_jump:space,
     * fov:70} gives {key_jump:space}.
     */
    private static Map<String, String> keybindingsFrom(Map<String, String> options) {
        Map<String, String> result = new LinkedHashMap<>();
        options.forEach((key, value) -> {
            if (key.startsWith("key_")) {
                result.put(key, value);
            }
        });
        return result;
    }

    /**
     * The complement of keybindingsFrom. The two together split a map with no key lost or shared.
     */
    private static Map<String, String> settingsWithoutKeybindings(Map<String, String> options) {
        Map<String, String> result = new LinkedHashMap<>();
        options.forEach((key, value) -> {
            if (!key.startsWith("key_")) {
                result.put(key, value);
            }
        });
        return result;
    }

    /**
     * This runs at most once per shared root, because the marker is only written after at least
     * one file was copied. With nothing to copy, it checks again on every startup.
     * restoreNewerFiles keeps new-server files that the old folder lacks or that are newer.
     */
    private static void migrateIxbeNiaServerAddress(Path gameDir, Path sharedRoot)
            throws IOException {
        // The marker path is checked through safeResolve like every other path derived from the
        // shared root.
        Path marker = safeResolve(sharedRoot, Path.of(SERVER_MIGRATION_MARKER));
        if (Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        int copied = 0;
        // Only these two map roots are checked. In each, the old folder's files go into the new
        // folder through the same newer-or-missing rule used for restores.
        for (Path xaeroRoot : List.of(Path.of("xaero", "world-map"), Path.of("xaero", "minimap"))) {
            Path root = safeResolve(gameDir, xaeroRoot);
            Path oldServer = safeResolve(root, Path.of(OLD_POKE_ISLES_SERVER));
            if (!containsRegularFiles(oldServer)) {
                continue;
            }
            Path newServer = safeResolve(root, Path.of(NEW_POKE_ISLES_SERVER));
            copied += restoreNewerFiles(oldServer, newServer);
        }
        if (copied > 0) {
            atomicWrite(marker, "Migrated " + Instant.now() + System.lineSeparator() +
                    "From: old-game-server.example" + System.lineSeparator() +
                    "To: new-game-server.example" + System.lineSeparator());
            log("Migrated " + copied + " Xaero files to the new server address: " +
                    "new-game-server.example", null);
        }
    }

    /**
     * Looks for a sibling directory of gameDir, under the same parent, to copy data from on a
     * first run. Returns null when the game directory's own name fails isIxbeNiaName, when it has
     * no parent, or when no sibling qualifies.
     */
    private static Path findBootstrapProfile(Path gameDir) throws IOException {
        Path current = gameDir.toAbsolutePath().normalize();
        Path instances = current.getParent();
        if (instances == null || !isIxbeNiaName(current.getFileName().toString())) {
            return null;
        }

        List<ProfileCandidate> candidates = new ArrayList<>();
        try (Stream<Path> siblings = Files.list(instances)) {
            for (Path sibling : siblings.toList()) {
                Path candidate = sibling.toAbsolutePath().normalize();
                // The game directory itself, symbolic links, plain files and siblings whose names
                // fail isIxbeNiaName are skipped.
                if (candidate.equals(current) || Files.isSymbolicLink(candidate) ||
                        !Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS) ||
                        !isIxbeNiaName(candidate.getFileName().toString())) {
                    continue;
                }
                ProfileCandidate scored = scoreProfile(candidate);
                // A sibling needs at least one tracked file or one key_ line in its options.txt to
                // be a candidate.
                if (scored.xaeroFiles() > 0 || scored.hasKeybinds()) {
                    candidates.add(scored);
                }
            }
        }

        // File count decides first and the newest timestamp breaks ties. For example, 10 files at
        // time 700 beats 10 files at time 500, but 12 files at time 100 beats both.
        ProfileCandidate best = candidates.stream()
                .max(Comparator.comparingLong(ProfileCandidate::xaeroFiles)
                        .thenComparingLong(ProfileCandidate::newestDataTime))
                .orElse(null);
        if (best != null) {
            log("Found previous Poke Isles profile for first-run migration: " +
                    best.path().getFileName(), null);
            return best.path();
        }
        return null;
    }

    /**
     * Case-insensitive: both fragments must appear somewhere in the name, in any order.
     */
    private static boolean isIxbeNiaName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("poke") && lower.contains("isles");
    }

    /**
     * Counts every regular file under the data and client-config paths and keeps the latest
     * modification time in milliseconds. A zero count with a zero time means nothing was found.
     */
    private static ProfileCandidate scoreProfile(Path profile) throws IOException {
        long files = 0;
        long newest = 0;
        for (Path relative : XAERO_DATA_PATHS) {
            Path root = safeResolve(profile, relative);
            for (Path path : regularFiles(root)) {
                files++;
                newest = Math.max(newest, Files.getLastModifiedTime(
                        path, LinkOption.NOFOLLOW_LINKS).toMillis());
            }
        }
        for (Path relative : XAERO_CLIENT_CONFIG_PATHS) {
            Path root = safeResolve(profile, relative);
            for (Path path : regularFiles(root)) {
                files++;
                newest = Math.max(newest, Files.getLastModifiedTime(
                        path, LinkOption.NOFOLLOW_LINKS).toMillis());
            }
        }
        Path options = profile.resolve("options.txt");
        // options.txt adds to the newest time only when it holds key_ lines. A file with plain
        // settings alone does not affect the score.
        boolean hasKeybinds = !readKeybindings(options).isEmpty();
        if (hasKeybinds) {
            newest = Math.max(newest, Files.getLastModifiedTime(
                    options, LinkOption.NOFOLLOW_LINKS).toMillis());
        }
        return new ProfileCandidate(profile, files, newest, hasKeybinds);
    }

    /**
     * Keeps only lines that start with key_ and have their first colon after index 4. So "key_:x"
     * is dropped while "key_a:x" is kept as key_a.
     */
    static Map<String, String> readKeybindings(Path file) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return result;

        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int separator = line.indexOf(':');
            if (separator > 4 && line.startsWith("key_")) {
                result.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        return result;
    }

    static void mergeKeybindings(Path target, Map<String, String> savedKeys) throws IOException {
        mergeOptions(target, savedKeys);
    }

    /**
     * Rewrites target so each line whose key is in savedOptions takes the saved value and every
     * other line stays as is. Saved keys not found are appended in map order. For example, lines
     * a:1 and b:2 merged with {b:5, c:7} become a:1, b:5, c:7.
     */
    static void mergeOptions(Path target, Map<String, String> savedOptions) throws IOException {
        // target must exist. A missing file makes readAllLines throw, which is why callers check
        // isRegularFile first.
        List<String> original = Files.readAllLines(target, StandardCharsets.UTF_8);
        List<String> merged = new ArrayList<>(original.size() + savedOptions.size());
        Set<String> found = new HashSet<>();

        for (String line : original) {
            int separator = line.indexOf(':');
            if (separator > 0) {
                String key = line.substring(0, separator);
                String saved = savedOptions.get(key);
                if (saved != null) {
                    merged.add(key + ':' + saved);
                    // Tracks matched keys so they are not appended a second time below. A key
                    // repeated in the file is replaced on every occurrence.
                    found.add(key);
                    continue;
                }
            }
            merged.add(line);
        }

        savedOptions.forEach((key, value) -> {
            if (!found.contains(key)) {
                merged.add(key + ':' + value);
            }
        });
        // Line endings are rewritten with the platform separator, and a trailing separator is
        // always added.
        atomicWrite(target, String.join(System.lineSeparator(), merged) + System.lineSeparator());
    }

    private static void writeKeybindings(Path target, Map<String, String> keys) throws IOException {
        writeOptions(target, keys);
    }

    /**
     * Writes the map in iteration order, one key:value per line, replacing the whole file. An
     * empty map produces an empty file.
     */
    private static void writeOptions(Path target, Map<String, String> options)
            throws IOException {
        StringBuilder content = new StringBuilder();
        options.forEach((key, value) -> content.append(key).append(':').append(value)
                .append(System.lineSeparator()));
        atomicWrite(target, content.toString());
    }

    /**
     * Writes the full content to a uniquely named temporary sibling and then renames it over
     * target, so readers see either the old file or the complete new one.
     */
    private static void atomicWrite(Path target, String content) throws IOException {
        // Normalising first makes getParent non-null for a relative target such as a bare file
        // name.
        Files.createDirectories(target.toAbsolutePath().normalize().getParent());
        Path temporary = temporarySibling(target);
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            atomicReplace(temporary, target);
        } finally {
            // Cleans up the temporary file when the write or the rename fails. After a successful
            // rename there is nothing left to delete.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Makes targetRoot match sourceRoot. Changed files are copied, then target files with no
     * source counterpart are deleted and emptied directories removed. Returns the number of files
     * copied.
     */
    private static int mirrorDirectory(Path sourceRoot, Path targetRoot)
            throws IOException {
        Path source = sourceRoot.toAbsolutePath().normalize();
        Path target = targetRoot.toAbsolutePath().normalize();
        Files.createDirectories(target);
        Set<Path> sourceFiles = new HashSet<>();
        // A one-element array, because the anonymous visitor can only capture effectively final
        // locals.
        int[] copied = {0};

        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                // Symbolically linked directories are not followed or copied. Any earlier target
                // copy under them is then deleted by the stale pass below.
                if (Files.isSymbolicLink(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // safeResolve keeps every created directory inside target. A relative path leading
                // outside it throws.
                Files.createDirectories(safeResolve(target, source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                if (!attrs.isRegularFile() || Files.isSymbolicLink(file)) {
                    return FileVisitResult.CONTINUE;
                }
                Path relative = source.relativize(file);
                sourceFiles.add(relative);
                Path destination = safeResolve(target, relative);
                // The relative path is recorded before copying, so a file skipped as still
                // changing keeps its older target copy instead of being treated as stale.
                // Unchanged files are detected by size and timestamp, which works because copies
                // keep the source timestamp.
                if (!sameFileState(file, destination) && copyStableFile(file, destination)) {
                    copied[0]++;
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Any regular file under target whose relative path was not seen in the source walk is
        // deleted.
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            List<Path> stale;
            try (Stream<Path> stream = Files.walk(target)) {
                stale = stream.filter(path -> Files.isRegularFile(
                                path, LinkOption.NOFOLLOW_LINKS))
                        .filter(path -> !sourceFiles.contains(target.relativize(path)))
                        .toList();
            }
            for (Path file : stale) {
                Files.deleteIfExists(file);
            }
            // Runs after the deletions so directories emptied by them are removed too.
            removeEmptyDirectories(target);
        }
        return copied[0];
    }

    /**
     * Backs up a client-config entry that may be a single file or a directory. A single file is
     * copied only when size or timestamp differ. A missing source returns 0 and leaves target
     * untouched.
     */
    private static int backupPath(Path source, Path target) throws IOException {
        if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            if (!sameFileState(source, target) && copyStableFile(source, target)) {
                return 1;
            }
            return 0;
        }
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            return mirrorDirectory(source, target);
        }
        return 0;
    }

    /**
     * Copies every regular file from source over target without comparing timestamps. Unlike
     * mirrorDirectory, target files with no source counterpart are kept.
     */
    private static int restoreAllFiles(Path source, Path target) throws IOException {
        if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            // A single file is always copied, even when target is already identical.
            return copyStableFile(source, target) ? 1 : 0;
        }
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            return 0;
        }
        Path normalizedSource = source.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        Files.createDirectories(normalizedTarget);
        int copied = 0;
        for (Path file : regularFiles(normalizedSource)) {
            Path destination = safeResolve(normalizedTarget,
                    normalizedSource.relativize(file));
            if (copyStableFile(file, destination)) {
                copied++;
            }
        }
        return copied;
    }

    /**
     * Copies from source into target only the files shouldRestore picks, and never deletes
     * anything in target. Returns how many files were copied.
     */
    private static int restoreNewerFiles(Path sourceRoot, Path targetRoot)
            throws IOException {
        Path source = sourceRoot.toAbsolutePath().normalize();
        Path target = targetRoot.toAbsolutePath().normalize();
        Files.createDirectories(target);
        int[] copied = {0};

        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                if (Files.isSymbolicLink(dir)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Files.createDirectories(safeResolve(target, source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                if (!attrs.isRegularFile() || Files.isSymbolicLink(file)) {
                    return FileVisitResult.CONTINUE;
                }
                Path destination = safeResolve(target, source.relativize(file));
                if (shouldRestore(file, destination) && copyStableFile(file, destination)) {
                    copied[0]++;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return copied[0];
    }

    /**
     * A missing local file is always restored. An identical size and timestamp is skipped.
     * Otherwise the backup wins when its time is equal or later: backup 100 vs local 90 restores,
     * backup 90 vs local 100 keeps local, equal times with different sizes restores.
     */
    private static boolean shouldRestore(Path backup, Path local) throws IOException {
        if (!Files.isRegularFile(local, LinkOption.NOFOLLOW_LINKS)) return true;
        long backupSize = Files.size(backup);
        long localSize = Files.size(local);
        FileTime backupTime = Files.getLastModifiedTime(backup, LinkOption.NOFOLLOW_LINKS);
        FileTime localTime = Files.getLastModifiedTime(local, LinkOption.NOFOLLOW_LINKS);
        if (backupSize == localSize && backupTime.equals(localTime)) {
            return false;
        }
        return backupTime.compareTo(localTime) >= 0;
    }

    /**
     * Not the same when second is missing or not a regular file. Otherwise both size and
     * modification time must match. Content is not compared.
     */
    private static boolean sameFileState(Path first, Path second) throws IOException {
        return Files.isRegularFile(second, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(first) == Files.size(second) &&
                Files.getLastModifiedTime(first, LinkOption.NOFOLLOW_LINKS)
                        .equals(Files.getLastModifiedTime(second, LinkOption.NOFOLLOW_LINKS));
    }

    /**
     * Copies through a temporary sibling, keeping the source attributes, including its
     * modification time, which the size-and-time checks elsewhere rely on. Returns false and logs
     * when the source changed during both attempts.
     */
    private static boolean copyStableFile(Path source, Path destination) throws IOException {
        Files.createDirectories(destination.getParent());
        // Two attempts at most. If the source size or timestamp changed while it was being copied,
        // the partial copy is discarded and the copy repeated.
        for (int attempt = 0; attempt < 2; attempt++) {
            long sizeBefore = Files.size(source);
            FileTime timeBefore = Files.getLastModifiedTime(source, LinkOption.NOFOLLOW_LINKS);
            Path temporary = temporarySibling(destination);
            try {
                Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                long sizeAfter = Files.size(source);
                FileTime timeAfter = Files.getLastModifiedTime(source, LinkOption.NOFOLLOW_LINKS);
                // Continue still runs the finally block, so the temporary copy from this attempt
                // is deleted before the retry.
                if (sizeBefore != sizeAfter || !timeBefore.equals(timeAfter)) {
                    continue;
                }
                // Only a copy taken while the source stayed unchanged is moved into place.
                atomicReplace(temporary, destination);
                return true;
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        log("Skipped a Xaero file that was still changing: " + source, null);
        return false;
    }

    /**
     * Tries an atomic replace first. If the file system refuses atomic moves, it falls back to a
     * plain replacing move.
     */
    private static void atomicReplace(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A random UUID suffix keeps concurrent or leftover temporary files from colliding with each
     * other or with target.
     */
    private static Path temporarySibling(Path target) {
        return target.resolveSibling(target.getFileName() + ".tmp-" + UUID.randomUUID());
    }

    /**
     * True when root is a real directory with at least one regular file anywhere beneath it. Null,
     * a missing path or a plain file give false.
     */
    private static boolean containsRegularFiles(Path root) throws IOException {
        if (root == null || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            return stream.anyMatch(path -> Files.isRegularFile(
                    path, LinkOption.NOFOLLOW_LINKS));
        }
    }

    /**
     * Like containsRegularFiles, but a path that is itself a regular file also counts.
     */
    private static boolean containsData(Path path) throws IOException {
        return path != null && (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
                containsRegularFiles(path));
    }

    /**
     * Returns a single file as a one-element list, a directory as every regular non-link file
     * beneath it, and anything else, including null, as an empty list.
     */
    private static List<Path> regularFiles(Path root) throws IOException {
        if (root == null) return List.of();
        if (Files.isRegularFile(root, LinkOption.NOFOLLOW_LINKS)) {
            return List.of(root);
        }
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                    .filter(file -> !Files.isSymbolicLink(file))
                    .toList();
        }
    }

    private static void removeEmptyDirectories(Path root) throws IOException {
        List<Path> directories;
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse path order puts /r/a/b before /r/a, so a child is removed before its parent
            // is checked, and a chain of empty directories is cleared in one pass.
            directories = stream.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.reverseOrder())
                    .toList();
        }
        for (Path directory : directories) {
            // The root itself is kept even when empty.
            if (directory.equals(root)) continue;
            try (Stream<Path> children = Files.list(directory)) {
                if (children.findAny().isEmpty()) {
                    Files.deleteIfExists(directory);
                }
            }
        }
    }

    /**
     * Resolves relative under root and rejects results that normalise to outside it. For example,
     * root /g with ../x gives /x, which does not start with /g, so it throws.
     */
    private static Path safeResolve(Path root, Path relative) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path resolved = normalizedRoot.resolve(relative).normalize();
        if (!resolved.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("Path escapes data root: " + relative);
        }
        return resolved;
    }

    /**
     * Holds the in-process mutex and then an exclusive FileLock on .lock in the shared root, so
     * startup and backup never overlap, including across separate processes sharing the folder.
     * Every exception is caught and logged, so callers never see a failure.
     */
    private static void runLocked(Path sharedRoot, String operation, IoTask task) {
        synchronized (PROCESS_MUTEX) {
            try {
                Files.createDirectories(sharedRoot);
                Path lockPath = sharedRoot.resolve(".lock");
                // Both resources are closed when the task returns or throws, which releases the
                // file lock before the mutex.
                try (FileChannel channel = FileChannel.open(lockPath,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                     FileLock ignored = channel.lock()) {
                    task.run();
                }
            } catch (Exception error) {
                log("Could not complete " + operation, error);
            }
        }
    }

    /**
     * Replaces status.txt atomically, so it always holds only the latest operation's summary.
     */
    private static void writeStatus(Path sharedRoot, String text) throws IOException {
        atomicWrite(sharedRoot.resolve("status.txt"), text + System.lineSeparator());
    }

    /**
     * Prints to the console, with a stack trace when an error is given, and appends a timestamped
     * line to the log file in the active shared root. Failures writing that file are swallowed, so
     * logging never throws an IOException.
     */
    public static void log(String message, Throwable error) {
        String line = "[Poke Isles Player Data Keeper] " + message;
        System.out.println(line);
        if (error != null) {
            error.printStackTrace(System.err);
        }
        try {
            // Before any startup or backup call this uses the default root from sharedRoot(), not
            // the one a caller may later pass.
            Path root = activeSharedRoot == null ? sharedRoot() : activeSharedRoot;
            Files.createDirectories(root);
            String detail = Instant.now() + " " + message + (error == null ? "" :
                    " - " + error.getClass().getSimpleName() + ": " + error.getMessage())
                    + System.lineSeparator();
            Files.writeString(root.resolve(LOG_FILE), detail, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The console still has the original error.
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which runLocked catches and logs.
     */
    @FunctionalInterface
    private interface IoTask {
        void run() throws Exception;
    }

    /**
     * One scored sibling profile: its path, the number of tracked files found, the latest
     * modification time among them in milliseconds, and whether its options.txt holds key_ lines.
     */
    private record ProfileCandidate(Path path, long xaeroFiles, long newestDataTime,
                                    boolean hasKeybinds) {
    }
}
