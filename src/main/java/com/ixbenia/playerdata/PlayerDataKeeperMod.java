/*
 * Registers a JVM shutdown hook at client initialization that copies player data from the game
 * directory to the shared root, then logs the shared path.
 */
package com.ixbenia.playerdata;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class PlayerDataKeeperMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path shared = PlayerDataKeeperCore.sharedRoot();
        // Shutdown hooks run on normal JVM exit only, not when the process is forcibly killed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> PlayerDataKeeperCore.backup(gameDir, shared), "Poke Isles Player Data Final Backup"));
        PlayerDataKeeperCore.log("Normal-shutdown backup is active. Shared data: " + shared, null);
    }
}
