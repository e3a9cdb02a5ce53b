/*
 * Calls PlayerDataKeeperCore.startup, backup and sharedRoot directly on temporary folders, with no
 * child JVM, and checks the files afterwards. Each test builds a game folder and a shared folder,
 * sometimes with set modification times. Together they pin down how saved options merge with local
 * ones, when backed-up xaero files replace local ones, and how a first run picks a sibling
 * instance folder. They also cover a one-time server-data migration, how the shared root is
 * chosen, and that a failing step is logged rather than thrown.
 */
package com.ixbenia.playerdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerDataKeeperCoreTest {
    /**
     * Fixed modification times for newer-versus-older checks; only their order matters.
     */
    private static final FileTime OLDER = FileTime.fromMillis(1_600_000_000_000L);
    private static final FileTime NEWER = FileTime.fromMillis(1_700_000_000_000L);

    @TempDir
    Path temp;

    /**
     * Creates parent folders so a deep path can be written in one call, and returns the path so
     * callers can set its time or keep it.
     */
    private static Path write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private static void write(Path file, String content, FileTime time) throws Exception {
        Files.setLastModifiedTime(write(file, content), time);
    }

    @Test
    void restoreMergesSavedOptionsWithLegacyKeybindingsOverriding() throws Exception {
        Path game = temp.resolve("game");
        Path shared = temp.resolve("shared");
        // ":nokey" has an empty key, and lastServer's value itself holds a colon.
        write(shared.resolve("player-options.txt"), "version:9\nfov:1\nlastServer:a:b\nkey_key.jump:x\n:nokey\n");
        write(shared.resolve("keybindings.txt"), "key_key.jump:y\nkey_:z\nfov:2\n");
        // The last line has no trailing newline; the expected output ends every line with one.
        write(game.resolve("options.txt"), "version:5\n# kept\nfov:0\nother:3");
        write(game.resolve("config/defaultoptions/options.txt"), "fov:0\n");
        write(game.resolve("config/defaultoptions/keybindings.txt"), "key_key.jump:w\n");

        PlayerDataKeeperCore.startup(game, shared);

        // Traced: version 5 and the comment stay local, fov becomes 1 from the saved file, other:3
        // stays, lastServer:a:b is appended whole, and jump takes y from keybindings.txt over x.
        // "key_:z", ":nokey" and keybindings' fov:2 are all dropped.
        assertEquals("version:5\n# kept\nfov:1\nother:3\nlastServer:a:b\nkey_key.jump:y\n",
                Files.readString(game.resolve("options.txt")));
        // The defaults file is rewritten with the saved non-key settings, without version.
        assertEquals("fov:1\nlastServer:a:b\n", Files.readString(game.resolve("config/defaultoptions/options.txt")));
        assertEquals("key_key.jump:y\n", Files.readString(game.resolve("config/defaultoptions/keybindings.txt")));
    }

    @Test
    void xaeroDataRestoresOnlyWhereBackupIsAsNewButSettingsAlways() throws Exception {
        Path game = temp.resolve("game");
        Path shared = temp.resolve("shared");
        Path map = Path.of("xaero/world-map/s");
        Path cfg = Path.of("config/xaero/minimap/client.cfg");
        // older.txt: the local copy is newer, so the expected result keeps it.
        write(shared.resolve("xaero-data").resolve(map).resolve("older.txt"), "backup", OLDER);
        write(game.resolve(map).resolve("older.txt"), "local", NEWER);
        // Equal times: the backup wins even though the local content differs in length.
        write(shared.resolve("xaero-data").resolve(map).resolve("same-time.txt"), "backup", NEWER);
        write(game.resolve(map).resolve("same-time.txt"), "local!!", NEWER);
        write(shared.resolve("xaero-data").resolve(map).resolve("missing.txt"), "backup", OLDER);
        // Client config is expected to be restored even though the saved copy is older.
        write(shared.resolve("xaero-client-config").resolve(cfg), "saved", OLDER);
        write(game.resolve(cfg), "local", NEWER);

        PlayerDataKeeperCore.startup(game, shared);

        assertEquals("local", Files.readString(game.resolve(map).resolve("older.txt")));
        assertEquals("backup", Files.readString(game.resolve(map).resolve("same-time.txt")));
        assertEquals("backup", Files.readString(game.resolve(map).resolve("missing.txt")));
        assertEquals("saved", Files.readString(game.resolve(cfg)));
    }

    @Test
    void backupKeepsSavedDataWhereLocalIsEmptyOrMissing() throws Exception {
        Path game = temp.resolve("game");
        Path shared = temp.resolve("shared");
        write(shared.resolve("player-options.txt"), "fov:1\n");
        // There is no local XaeroWaypoints folder, so the saved waypoint must survive the backup.
        write(shared.resolve("xaero-data/XaeroWaypoints/w.txt"), "kept");
        // The local xaero/minimap/s folder exists without this file, so the backup drops it.
        write(shared.resolve("xaero-data/xaero/minimap/s/gone.txt"), "deleted locally");
        // An empty local options file must not wipe the saved one.
        write(game.resolve("options.txt"), "");
        write(game.resolve("xaero/minimap/s/a.txt"), "a");
        write(game.resolve("config/xaero/lib/client.cfg"), "cfg");

        PlayerDataKeeperCore.backup(game, shared);

        assertEquals("fov:1\n", Files.readString(shared.resolve("player-options.txt")));
        assertTrue(Files.exists(shared.resolve("xaero-data/XaeroWaypoints/w.txt")));
        assertFalse(Files.exists(shared.resolve("xaero-data/xaero/minimap/s/gone.txt")));
        assertEquals("a", Files.readString(shared.resolve("xaero-data/xaero/minimap/s/a.txt")));
        assertEquals("cfg", Files.readString(shared.resolve("xaero-client-config/config/xaero/lib/client.cfg")));
        // The status report counts the empty local options as zero player settings.
        assertTrue(Files.readString(shared.resolve("status.txt")).contains("Player settings: 0"));
    }

    @Test
    void firstRunTakesTheSiblingProfileWithMostXaeroFiles() throws Exception {
        Path instances = temp.resolve("instances");
        // The game folder has no data of its own, so startup looks among its siblings.
        Path game = Files.createDirectories(instances.resolve("Poke Isles 2"));
        Path shared = temp.resolve("shared");
        // Three xaero files, in minimap, XaeroWorldMap and config/xaero, all with older times.
        Path most = instances.resolve("poke-isles-old");
        write(most.resolve("options.txt"), "fov:3\nkey_key.jump:m\n", OLDER);
        write(most.resolve("xaero/minimap/s/1.txt"), "1", OLDER);
        write(most.resolve("XaeroWorldMap/2.txt"), "2", OLDER);
        write(most.resolve("config/xaero/lib/client.cfg"), "most", OLDER);
        // Newer times but only one xaero file.
        Path newer = instances.resolve("PokeIsles-newer");
        write(newer.resolve("options.txt"), "key_key.jump:n\n", NEWER);
        write(newer.resolve("xaero/minimap/s/n.txt"), "n", NEWER);
        // Five xaero files, but the test expects this folder to be passed over despite the higher
        // count.
        Path unrelated = instances.resolve("other");
        for (int i = 0; i < 5; i++) {
            write(unrelated.resolve("xaero/minimap/s/" + i), "x");
        }

        PlayerDataKeeperCore.startup(game, shared);

        assertEquals("fov:3\nkey_key.jump:m\n", Files.readString(game.resolve("options.txt")));
        assertEquals("1", Files.readString(game.resolve("xaero/minimap/s/1.txt")));
        assertEquals("most", Files.readString(game.resolve("config/xaero/lib/client.cfg")));
        // XaeroWorldMap data from the chosen sibling goes into the shared xaero-data backup.
        assertEquals("2", Files.readString(shared.resolve("xaero-data/XaeroWorldMap/2.txt")));
        assertFalse(Files.exists(game.resolve("xaero/minimap/s/n.txt")));
    }

    @Test
    void serverMigrationRunsOnceAndOnlyMarksWhenItCopied() throws Exception {
        Path game = Files.createDirectories(temp.resolve("game"));
        Path shared = temp.resolve("shared");
        Path marker = shared.resolve("server-migrations/gportal-to-smpserver-net.done");
        Path migrated = game.resolve("xaero/minimap/Multiplayer_new-game-server.example/r.txt");

        // With no old-server folder there is nothing to copy, so no marker is written.
        PlayerDataKeeperCore.startup(game, shared);
        assertFalse(Files.exists(marker));

        write(game.resolve("xaero/minimap/Multiplayer_old-game-server.example/r.txt"), "region");
        // The old server's s.txt is older than the new server's, so the local copy must stay.
        write(game.resolve("xaero/minimap/Multiplayer_old-game-server.example/s.txt"), "old", OLDER);
        Path played = game.resolve("xaero/minimap/Multiplayer_new-game-server.example/s.txt");
        write(played, "played", NEWER);
        Path newOnly = write(game.resolve("xaero/minimap/Multiplayer_new-game-server.example/t.txt"), "t");
        PlayerDataKeeperCore.startup(game, shared);
        assertEquals("region", Files.readString(migrated));
        assertEquals("played", Files.readString(played));
        assertTrue(Files.exists(newOnly));
        // The marker appears only after a run that copied something.
        assertTrue(Files.exists(marker));

        // Once marked, a later startup must not copy the deleted file back.
        Files.delete(migrated);
        PlayerDataKeeperCore.startup(game, shared);
        assertFalse(Files.exists(migrated));
    }

    @Test
    void sharedRootTakesThePropertyThenThePerOsDefault() {
        String root = System.getProperty("ixbenia.playerdata.root");
        String os = System.getProperty("os.name");
        String home = System.getProperty("user.home");
        try {
            // The a/.. segment checks that the property path is normalized.
            System.setProperty("ixbenia.playerdata.root", temp.resolve("a/../shared").toString());
            assertEquals(temp.resolve("shared"), PlayerDataKeeperCore.sharedRoot());

            // A blank property is expected to be ignored, falling back to the per-OS folder under
            // user.home.
            System.setProperty("ixbenia.playerdata.root", " ");
            System.setProperty("user.home", temp.toString());
            System.setProperty("os.name", "Mac OS X");
            assertEquals(temp.resolve("Library/Application Support/IxbeNia/PlayerDataKeeper"),
                    PlayerDataKeeperCore.sharedRoot());
            // Skipped when XDG_DATA_HOME is set, since the environment can't be changed from
            // inside the JVM.
            if (System.getenv("XDG_DATA_HOME") == null) {
                System.setProperty("os.name", "Linux");
                assertEquals(temp.resolve(".local/share/ixbenia/player-data-keeper"),
                        PlayerDataKeeperCore.sharedRoot());
            }
        } finally {
            // System properties are JVM-wide, so they are put back for any later test.
            restore("ixbenia.playerdata.root", root);
            restore("os.name", os);
            restore("user.home", home);
        }
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was absent is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    void failingStepIsLoggedNotThrown() throws Exception {
        Path game = temp.resolve("game");
        Path shared = temp.resolve("shared");
        write(game.resolve("XaeroWaypoints/w.txt"), "w");
        // A plain file where the backup folder belongs makes the restore fail. The test expects it
        // to be logged, with no exception and no status.txt.
        write(shared.resolve("xaero-data"), "a file where the backup folder belongs");

        PlayerDataKeeperCore.startup(game, shared);

        assertTrue(Files.readString(shared.resolve("player-data-keeper.log"))
                .contains("Could not complete startup restore"));
        assertFalse(Files.exists(shared.resolve("status.txt")));
    }
}
