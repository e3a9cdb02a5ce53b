/*
 * Drives the mod end to end by starting a separate JVM that runs LaunchStandIn on a chosen game
 * folder, with the shared root passed as a system property, and then checks files in both folders.
 * The run helper reads the child's combined console line by line. When the "Game running" line
 * appears it runs a check and closes the child's standard input, so the child quits normally and
 * its shutdown hooks run. The first test covers seeding, the exit backup and a restore into a new
 * folder; the second shows a launch blocking on the shared .lock file.
 */
package com.ixbenia.playerdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod in the launch stand-in, in a child JVM, as the loader and the game would. */
class LaunchTest {
    /**
     * JUnit gives each test method a fresh folder, so the two tests' shared roots never meet.
     */
    @TempDir
    Path temp;

    @Test
    void firstRunSeedsBackupAtExitAndNextLaunchRestores() throws Exception {
        Path game = temp.resolve("game");
        Path shared = temp.resolve("shared");
        Files.createDirectories(game.resolve("xaero/minimap/s"));
        Files.createDirectories(game.resolve("config/defaultoptions"));
        Files.writeString(game.resolve("options.txt"), "version:1\nfov:0.5\nkey_key.jump:key.space\n");
        // A different fov here lets the checks tell which file each saved value came from.
        Files.writeString(game.resolve("config/defaultoptions/options.txt"), "fov:0.1\n");
        Files.writeString(game.resolve("xaero/minimap/s/a.txt"), "a");
        Files.writeString(game.resolve("xaero/minimap/s/b.txt"), "b");

        String console = run(game, shared, () -> {
            // Seeded from the game folder itself: nothing is written back into it.
            assertEquals("fov:0.1\n", Files.readString(game.resolve("config/defaultoptions/options.txt")));
            // The saved copy drops the version line and keeps fov 0.5 from the game's own
            // options.txt.
            assertEquals("fov:0.5\nkey_key.jump:key.space\n", Files.readString(shared.resolve("player-options.txt")));
            assertTrue(Files.exists(shared.resolve("xaero-data/xaero/minimap/s/b.txt")));
            // Changed values and a deleted file during play give the exit backup something new to
            // record, checked after the child quits.
            Files.writeString(game.resolve("options.txt"), "version:1\nfov:0.9\nkey_key.jump:key.j\n");
            Files.delete(game.resolve("xaero/minimap/s/b.txt"));
        });
        assertTrue(console.contains("Created the first complete player-options backup"));
        assertTrue(console.contains("Normal-shutdown backup is active"));
        assertEquals("key_key.jump:key.j\n", Files.readString(shared.resolve("keybindings.txt")));
        // The backup follows local deletions inside a folder that still exists locally.
        assertFalse(Files.exists(shared.resolve("xaero-data/xaero/minimap/s/b.txt")));
        assertTrue(Files.readString(shared.resolve("status.txt")).startsWith("Last successful backup"));
        assertTrue(Files.readString(shared.resolve("player-data-keeper.log")).contains("Normal-shutdown backup is active"));

        Path second = temp.resolve("second");
        Files.createDirectories(second);
        // The expected result keeps version:2 and gui:3 from this file, takes fov 0.9 from the
        // backup and appends the key binding this file lacks.
        Files.writeString(second.resolve("options.txt"), "version:2\nfov:0.1\ngui:3\n");
        run(second, shared, () -> {
            assertTrue(Files.readString(shared.resolve("status.txt")).startsWith("Last startup restore"));
            assertEquals("version:2\nfov:0.9\ngui:3\nkey_key.jump:key.j\n", Files.readString(second.resolve("options.txt")));
            // The second folder had no xaero files, so a.txt can only come from xaero-data.
            assertEquals("a", Files.readString(second.resolve("xaero/minimap/s/a.txt")));
        });
    }

    @Test
    void launchWaitsWhileAnotherInstanceHoldsTheLock() throws Exception {
        Path shared = Files.createDirectories(temp.resolve("shared"));
        Process process;
        // An OS file lock held by this JVM on the shared .lock file.
        try (FileChannel channel = FileChannel.open(shared.resolve(".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            process = start(temp.resolve("game"), shared);
            // With standard input already closed, the child would quit right after "Game running",
            // so still running after two seconds means it is waiting on the lock.
            process.getOutputStream().close();
            assertFalse(process.waitFor(2, TimeUnit.SECONDS));
            assertFalse(Files.exists(shared.resolve("status.txt")));
        }
        // Closing the try block released the lock, so the child can now go on and finish.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertTrue(Files.exists(shared.resolve("status.txt")));
    }

    private static Process start(Path game, Path shared) throws Exception {
        // The same java binary and classpath as the test JVM let the child load the mod, its
        // fabric.mod.json and the loader classes; stderr is merged so the console holds both
        // streams.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dixbenia.playerdata.root=" + shared, "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.launch.LaunchStandIn", "--gameDir", game.toString())
                .redirectErrorStream(true).start();
    }

    /** Starts the game, runs whileRunning once it is up, then quits it and returns the console. */
    private static String run(Path game, Path shared, Action whileRunning) throws Exception {
        Process process = start(game, shared);
        StringBuilder console = new StringBuilder();
        try (BufferedReader output = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
            // readLine returns null only once the child closes its output, which in practice means
            // it has exited.
            for (String line; (line = output.readLine()) != null; ) {
                console.append(line).append('\n');
                if (line.startsWith("Game running")) {
                    try {
                        whileRunning.run();
                    } finally {
                        // Closed in finally so that the child quits even when a check throws;
                        // otherwise the loop would wait forever.
                        process.getOutputStream().close();
                    }
                }
            }
        }
        // The whole console is the failure message, so a crash in the child shows its output.
        assertEquals(0, process.waitFor(), console.toString());
        return console.toString();
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, which the file checks need.
     */
    private interface Action {
        void run() throws Exception;
    }
}
